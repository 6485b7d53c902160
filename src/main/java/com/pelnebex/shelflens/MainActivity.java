/*
 * Builds the whole main screen in code and tears it down again. onCreate starts the native engine,
 * opens the shelf video, sizes the preview to the frame, and starts playback once the preview's
 * surface exists. It then lays the engine's boxes over the video, starts recognition, and adds the
 * list and planogram panels, which hold the video while either is open. If the engine or the video
 * fails to open, it shows only a message and returns early, leaving later fields null. onDestroy
 * stops every part that was handed the engine handle before it frees that handle.
 */
package com.pelnebex.shelflens;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The main screen: the shelf video from the app's base directory with the engine's boxes over
 * it, and the buttons to the found wines and the planogram.
 */
public final class MainActivity extends Activity {

    /**
     * Native engine handle; zero means creation failed, and onDestroy skips the native calls in
     * that case.
     */
    private long handle;
    private VideoSource video;
    private Recognizer recognizer;
    private Faces faces;
    private OverlayView overlay;
    private WineList list;
    private PlanogramScreen planogram;
    private TextView message;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        boolean debug = getIntent().getBooleanExtra("debug", false);
        File base = getExternalFilesDir(null);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // The message view is added to the root exactly once on each path: on either early
        // failure, or after the buttons on success, so the list and planogram panels lie above it.
        message = Ui.text(this, 14, 0xFFFFFFFF, false);
        message.setBackground(Ui.round(0xB32C2A28, Ui.dp(this, 12)));
        message.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        message.setVisibility(View.GONE);
        // The root is set before the engine starts so the failure messages below have a window to
        // appear in.
        setContentView(root);

        // Engine threads are capped at four: eight cores give 4, two cores give 2.
        handle = Native.create(new File(base, "shelflens.model").getPath(),
                Math.min(4, Runtime.getRuntime().availableProcessors()), true, true);
        // Returning here leaves video, overlay, recognizer, list and planogram null, which
        // onBackPressed and onDestroy check for.
        if (handle == 0) {
            root.addView(message, messageParams());
            say("Не удалось запустить распознавание бутылок");
            return;
        }
        MotionTrack motion = new MotionTrack();
        File shelf = new File(base, "shelf.mp4");
        try {
            // A failure here returns with a live handle, which onDestroy still interrupts and
            // destroys.
            video = new VideoSource(shelf, handle, motion);
        } catch (IOException e) {
            root.addView(message, messageParams());
            say("Не удалось открыть видео полки " + shelf.getPath() + ": " + e.getMessage());
            return;
        }
        Native.begin(handle, video.width, video.height);

        Catalog catalog = new Catalog();
        faces = new Faces(base, catalog);
        // Recognizer.create can return null, as the check further down allows; its messages are
        // posted to the UI thread because say changes views.
        recognizer = Recognizer.create(base, handle, catalog, text -> runOnUiThread(() -> say(text)));

        // The preview and the overlay both fit the whole frame into the screen, centred.
        TextureView preview = new TextureView(this);
        // The preview starts at 0x0 and gets its size from the layout listener. A 1000x1000 root
        // with a 1280x720 video gives scale min(0.78125, 1.389) = 0.78125, so 1000x563.
        root.addView(preview, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        root.addOnLayoutChangeListener((view, left, top, right, bottom, l, t, r, b) -> {
            float scale = Math.min((float) (right - left) / video.width,
                    (float) (bottom - top) / video.height);
            int width = Math.round(video.width * scale);
            int height = Math.round(video.height * scale);
            // Layout params are only replaced when the size differs, so the relayout this causes
            // does not repeat forever. They are posted because they change during a layout pass.
            if (preview.getWidth() != width || preview.getHeight() != height) {
                preview.post(() -> preview.setLayoutParams(
                        new FrameLayout.LayoutParams(width, height, Gravity.CENTER)));
            }
        });
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                try {
                    // Playback starts only once a surface exists; the callback ends the engine's
                    // run when the video finishes.
                    video.start(new Surface(texture), () -> Native.end(handle));
                } catch (IOException e) {
                    say("Не удалось воспроизвести видео: " + e.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });

        overlay = new OverlayView(this);
        root.addView(overlay);
        // The overlay reads the shown frame from the video so the boxes match the picture on
        // screen.
        overlay.start(handle, video.width, video.height, false, motion, video::shownFrame,
                recognizer, debug);
        if (recognizer != null) {
            recognizer.start();
        }

        // This reads the list and planogram fields when it runs, after both are assigned below. It
        // holds the video while either panel is open.
        Runnable changed = () -> video.hold(list.isOpen() || planogram.isOpen());
        list = new WineList(this, handle, catalog, faces, debug, () -> list.close(), changed);
        File planograms = new File(base, "planograms");
        // The planogram is built from a supplier each time the screen asks, so it reflects the
        // catalogue at that moment.
        planogram = new PlanogramScreen(this,
                () -> Planogram.build(this, handle, faces, catalog, planograms, debug),
                () -> planogram.close(), changed);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setBackground(Ui.round(0xF2FEFDFA, Ui.dp(this, 28)));
        buttons.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        View openList = Ui.iconButton(this, Icons.of(Icons.Kind.LIST, 0xFF8F3D42), 48, 0x338F3D42);
        // The content descriptions are the only way to find these icon-only buttons; Host.open
        // taps them by these texts.
        openList.setContentDescription("Найденные вина");
        openList.setOnClickListener(view -> list.open());
        View openPlanogram = Ui.iconButton(this, Icons.of(Icons.Kind.PLANOGRAM, 0xFF8F3D42), 48,
                0x338F3D42);
        openPlanogram.setContentDescription("Планограмма");
        openPlanogram.setOnClickListener(view -> planogram.open());
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        buttons.addView(openList, button);
        buttons.addView(openPlanogram, button);
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        // This margin is only the start. The insets listener replaces it with one that adds the
        // top and right system insets.
        corner.setMargins(0, Ui.dp(this, 12), Ui.dp(this, 12), 0);
        root.addView(buttons, corner);
        root.addView(message, messageParams());
        root.addView(list);
        root.addView(planogram);

        // Panels and overlay get the top and bottom insets. The insets are returned unconsumed, so
        // other listeners still see them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            list.insets(top, bottom);
            planogram.insets(top, bottom);
            overlay.insets(top, bottom);
            int margin = Ui.dp(this, 12);
            corner.setMargins(0, top + margin, insets.getSystemWindowInsetRight() + margin, 0);
            buttons.setLayoutParams(corner);
            return insets;
        });
    }

    private FrameLayout.LayoutParams messageParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 48));
        return params;
    }

    /** Shows a line to the user over the video. */
    private void say(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the list first, then the planogram, and leaves the activity only when
        // neither is open.
        if (list != null && list.isOpen()) {
            list.close();
        } else if (planogram != null && planogram.isOpen()) {
            planogram.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The overlay, video, recognizer, list and faces are stopped before the native handle is
        // interrupted and destroyed, because the first three were handed that handle.
        if (overlay != null) {
            overlay.stop();
        }
        if (video != null) {
            video.stop();
        }
        if (recognizer != null) {
            recognizer.stop();
        }
        if (list != null) {
            list.stop();
        }
        if (faces != null) {
            faces.stop();
        }
        if (handle != 0) {
            Native.interrupt(handle);
            Native.destroy(handle);
        }
        super.onDestroy();
    }
}
