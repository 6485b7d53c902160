/*
 * Small factories for views built in code: sans-serif and serif text, three button styles, a round
 * icon button, a pill chip, and rounded or outlined shapes. The buttons share one rounded shape
 * per state, combined through a StateListDrawable. The colours come from two wine tones plus greys
 * for disabled states.
 */
package com.pelnebex.shelflens;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Small view factories shared by the screens, which are all built in code. */
final class Ui {

    private static final int WINE = 0xFF8F3D42;
    private static final int WINE_DARK = 0xFF6B2A2F;

    private Ui() {
    }

    /**
     * Rounds dp to pixels: at density 1.5, 1 dp is 1.5 and rounds to 2 px; at density 2.0, 12 dp
     * is 24 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** The machine's serif family. */
    static Typeface serif(Context context, boolean bold) {
        // The context is not used; the family comes from the platform's serif typeface.
        return Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static TextView heading(Context context, int size, int color) {
        TextView view = text(context, size, color, true);
        view.setTypeface(serif(context, true));
        return view;
    }

    static TextView text(Context context, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        // The size is taken in sp, the unit TextView.setTextSize(float) uses.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /** Filled wine button with white text. */
    static TextView primaryButton(Context context, String label) {
        int radius = dp(context, 12);
        // Wine when normal, dark wine while pressed, grey when disabled.
        return button(context, label, 0xFFFFFFFF, states(round(WINE, radius),
                round(WINE_DARK, radius), round(0xFFD7D4D2, radius)));
    }

    /** Outlined button with wine text. */
    static TextView secondaryButton(Context context, String label) {
        int stroke = dp(context, 1);
        int radius = dp(context, 12);
        return button(context, label, WINE, states(outline(0xFFFFFFFF, WINE, stroke, radius),
                outline(0xFFF9F1F1, WINE, stroke, radius), outline(0xFFFFFFFF, 0xFFD7D4D2, stroke, radius)));
    }

    /** Plain wine text that darkens while pressed. */
    static TextView linkButton(Context context, String label) {
        TextView view = button(context, label, WINE, null);
        // A ColorStateList uses the first row that matches, so the empty default row must come
        // last.
        view.setTextColor(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{0xFFAEA9A5, WINE_DARK, WINE}));
        view.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        return view;
    }

    private static TextView button(Context context, String label, int color, Drawable background) {
        TextView view = text(context, 15, color, true);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        view.setBackground(background);
        return view;
    }

    private static StateListDrawable states(Drawable normal, Drawable pressed, Drawable disabled) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable also uses the first matching state, so the disabled and pressed states
        // go before the empty set, which matches everything.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    /** A round touch target with the icon centred in it and a ripple of the given colour. */
    static View iconButton(Context context, Drawable icon, int sizeDp, int rippleColor) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        // With no content layer, the rounded shape serves only as the ripple's mask. Its radius
        // equals the whole size, so on a square button of that size the ripple is clipped to a
        // circle.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null,
                round(0xFFFFFFFF, dp(context, sizeDp))));
        ImageView image = new ImageView(context);
        image.setImageDrawable(icon);
        // The icon fills half the button; integer division gives 24 dp for 48 and 23 for 47.
        int inner = dp(context, sizeDp / 2);
        button.addView(image, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
        return button;
    }

    /** A small rounded label; a text colour of -1 is white. */
    static TextView chip(Context context, String label, int background, int textColor) {
        TextView view = text(context, 12, textColor, true);
        view.setText(label);
        view.setSingleLine(true);
        view.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        // A 999 dp radius is larger than any chip's height, so the ends come out fully round.
        view.setBackground(round(background, dp(context, 999)));
        return view;
    }

    static GradientDrawable round(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * The stroke is drawn over the fill of the same rounded shape.
     */
    static GradientDrawable outline(int fill, int stroke, int strokeWidth, int radius) {
        GradientDrawable shape = round(fill, radius);
        shape.setStroke(strokeWidth, stroke);
        return shape;
    }

    /** White rounded card with a shadow. */
    static void card(View view) {
        Context context = view.getContext();
        view.setBackground(round(0xFFFFFFFF, dp(context, 16)));
        // The elevation gives the shadow only because the background is set first and supplies the
        // outline.
        view.setElevation(dp(context, 2));
    }
}
