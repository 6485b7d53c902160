/*
 * Shows a full-screen overlay that runs a caller-supplied Source on a background thread and then
 * displays either the resulting bitmap in a zoomable view or an error text, with share and print
 * actions for that bitmap. open() makes the panel visible with a slide-in and calls build(), which
 * bumps a generation counter, clears the stored result, shows a spinner and starts a thread. The
 * thread posts its answer to the main looper, where the answer is dropped unless its generation
 * still matches; close() also bumps the counter, so late answers are ignored. share() sends a
 * cached copy of the result's PNG through a FileProvider URI, and print() hands the bitmap to
 * PictureAdapter, which fits it onto one PDF page.
 */
package com.pelnebex.shelflens;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Planogram view, a full-screen panel.
 *
 * <p>The source is built on its own thread and the screen sits on a spinner in the
 * meantime. Share and print reuse the last result.
 */
final class PlanogramScreen extends LinearLayout {

    private static final String TAG = "PlanogramScreen";

    /** Where the bitmap comes from. Called off the UI thread. */
    interface Source {
        /**
         * Runs on the "planogram" thread. A thrown exception's message becomes the on-screen error
         * text, and a null return is treated as a failure with no message, so the screen shows the
         * fixed fallback text.
         */
        Planogram.Result build() throws Exception;
    }

    // Posts the result back. By the time the source answers, the screen may be shut or rebuilt.
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Source source;
    /**
     * Run by open() right after the open flag is set, and by close() only once the fade-out has
     * ended, so isOpen() is already false when it runs on close.
     */
    private final Runnable changed;

    private final LinearLayout bar;
    private final TextView subtitle;
    private final FrameLayout content;
    private final LinearLayout actions;
    private final View print;
    private final View share;

    /**
     * Tracks the requested state rather than visibility: close() clears it at once, while the
     * panel stays visible until its fade-out finishes.
     */
    private boolean open;

    /** Build generation, so an answer from a rebuilt screen is thrown away. */
    private int generation;

    /** Result of the last successful build, null while there are none. */
    private Planogram.Result result;

    /**
     * onBack is only invoked on the back tap; the panel does not close itself. The panel starts
     * GONE and needs open() to appear.
     */
    PlanogramScreen(Context context, Source source, Runnable onBack, Runnable changed) {
        super(context);
        this.source = source;
        this.changed = changed;

        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFEFDFA);
        // So that the taps on the screen do not fall through to the views underneath.
        setClickable(true);
        setVisibility(GONE);

        bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        View back = Ui.iconButton(context, Icons.of(Icons.Kind.BACK, 0xFF2C2A28), 48, 0x22000000);
        back.setContentDescription("Назад к камере");
        back.setOnClickListener(v -> onBack.run());
        bar.addView(back, new LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setPadding(Ui.dp(context, 6), 0, 0, 0);
        TextView h1 = Ui.heading(context, 24, 0xFF2C2A28);
        h1.setText("Планограмма");
        subtitle = Ui.text(context, 13, 0xFF857E79, false);
        titles.addView(h1);
        titles.addView(subtitle);
        bar.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        addView(bar);

        content = new FrameLayout(context);
        content.setBackgroundColor(0xFFF3F1EF);
        // Zero height with weight 1 gives the content area all the height left between the header
        // and the action row.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setBackgroundColor(0xFFFFFFFF);
        actions.setElevation(Ui.dp(context, 8));

        print = withIcon(Ui.secondaryButton(context, "Распечатать"), Icons.Kind.PRINT, 0xFF8F3D42);
        print.setOnClickListener(v -> print());
        share = withIcon(Ui.primaryButton(context, "Поделиться"), Icons.Kind.SHARE, 0xFFFFFFFF);
        share.setOnClickListener(v -> share());

        LayoutParams printParams = new LayoutParams(0, Ui.dp(context, 52), 1);
        printParams.setMargins(0, 0, Ui.dp(context, 6), 0);
        LayoutParams shareParams = new LayoutParams(0, Ui.dp(context, 52), 1);
        shareParams.setMargins(Ui.dp(context, 6), 0, 0, 0);
        actions.addView(print, printParams);
        actions.addView(share, shareParams);
        addView(actions);

        // Applies default paddings until real insets arrive; with top 0 the header's top padding
        // is the 28dp floor.
        insets(0, 0);
    }

    /**
     * Insets of the system bars. The planogram is an overlay with its own header and footer,
     * so without this the title is drawn under the status bar and the buttons end up under
     * the navigation bar.
     */
    void insets(int top, int bottom) {
        Context context = getContext();
        // The header's top padding is the larger of 28dp and the status bar inset plus 8dp. For
        // example, a 24dp inset gives max(28, 32) = 32dp, while a 0 inset keeps 28dp.
        bar.setPadding(Ui.dp(context, 4), Math.max(Ui.dp(context, 28), top + Ui.dp(context, 8)),
                Ui.dp(context, 16), Ui.dp(context, 10));
        // The bottom inset is added on top of the fixed 14dp, so the buttons sit above the
        // navigation bar.
        actions.setPadding(Ui.dp(context, 16), Ui.dp(context, 12), Ui.dp(context, 16),
                Ui.dp(context, 14) + bottom);
    }

    private static TextView withIcon(TextView view, Icons.Kind kind, int color) {
        Context context = view.getContext();
        Drawable icon = Icons.of(kind, color);
        // Bounds must be set here because setCompoundDrawables uses the drawable's current bounds
        // as they are, unlike the intrinsic-bounds variant.
        icon.setBounds(0, 0, Ui.dp(context, 20), Ui.dp(context, 20));
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(Ui.dp(context, 8));
        return view;
    }

    boolean isOpen() {
        return open;
    }

    /** Opens the screen and starts building. Call on the UI thread. */
    void open() {
        open = true;
        // Runs before the panel becomes visible, so a listener already sees isOpen() as true.
        changed.run();
        setVisibility(VISIBLE);
        setAlpha(0f);
        setTranslationX(Ui.dp(getContext(), 40));
        animate().alpha(1f).translationX(0).setDuration(200).start();
        // Each open starts a fresh build, which discards any result from an earlier opening.
        build();
    }

    /** Closes the screen. The build thread, if it is still running, will simply be thrown away. */
    void close() {
        open = false;
        // Invalidates any answer still pending from the build thread, because its captured
        // generation no longer matches.
        generation++;
        animate().alpha(0f).translationX(Ui.dp(getContext(), 40)).setDuration(180)
                .withEndAction(() -> {
                    setVisibility(GONE);
                    // Dropping the zoom view on close lets the next open start from an empty
                    // content area.
                    content.removeAllViews();
                    changed.run();
                })
                .start();
    }

    private void build() {
        Context context = getContext();
        // The generation captured for this run. The posted callback compares it with the field, so
        // only the newest build can update the screen.
        final int build = ++generation;
        result = null;
        // The result is cleared and the buttons disabled first, so share and print cannot act on a
        // previous bitmap while the new one is being built.
        ready(false);

        subtitle.setText("Строим по текущей карте полки…");
        content.removeAllViews();

        LinearLayout waiting = new LinearLayout(context);
        waiting.setOrientation(VERTICAL);
        waiting.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFF8F3D42));
        waiting.addView(spinner, new LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)));
        TextView wait = Ui.text(context, 14, 0xFF857E79, false);
        wait.setText("Загружаем изображения вин");
        wait.setPadding(0, Ui.dp(context, 12), 0, 0);
        waiting.addView(wait);
        content.addView(waiting, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Every build starts a new thread, and older threads are not stopped: they run to the end
        // and their posts are then ignored.
        Thread thread = new Thread(() -> {
            Planogram.Result built = null;
            String failed = null;
            try {
                built = source.build();
            } catch (Exception e) {
                Log.w(TAG, "cannot build", e);
                failed = e.getMessage();
            }
            // Copied into final locals for the lambda. The name shadows the field, which is why
            // the field is written through this.result further down.
            final Planogram.Result result = built;
            final String error = failed;
            // UI changes must happen on the main thread, so the answer is posted back through the
            // main-looper handler.
            main.post(() -> {
                // Example: open (generation 1), close (2), open (3). When the first thread answers
                // with build 1, it does not equal 3, so the answer is dropped.
                if (build != generation) {
                    return; // The screen was closed or rebuilt meanwhile.
                }
                content.removeAllViews();
                // On failure ready(true) is never reached, so share and print stay disabled.
                if (result == null) {
                    subtitle.setText("Не получилось");
                    TextView stub = Ui.text(context, 15, 0xFF857E79, false);
                    stub.setGravity(Gravity.CENTER);
                    stub.setPadding(Ui.dp(context, 32), 0, Ui.dp(context, 32), 0);
                    stub.setText(error == null ? "Планограмма не построена" : error);
                    content.addView(stub, new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    return;
                }
                // Share and print read the result only through this field, and it is set only
                // here, after a successful build.
                this.result = result;
                subtitle.setText(String.format(new Locale("ru"),
                        "Полок: %d · фейсингов: %d · распознано: %d",
                        result.shelves, result.facings, result.known));

                ZoomView zoom = new ZoomView(context, result.picture);
                content.addView(zoom, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                TextView hint = Ui.chip(context,
                        "Двумя пальцами — приблизить, двойное касание — весь план", 0xCC2C2A28, -1);
                FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                hintParams.bottomMargin = Ui.dp(context, 14);
                content.addView(hint, hintParams);
                // The hint fades out over 600 ms after a 3.5 s delay. It then stays in the layout
                // at zero alpha until the content is cleared.
                hint.animate().alpha(0f).setStartDelay(3500).setDuration(600).start();

                // Enabled last, once the field holds the result the buttons act on.
                ready(true);
            });
        }, "planogram");
        thread.start();
    }

    /** Share and print only make sense with an actual bitmap in hand. */
    private void ready(boolean has) {
        // Both buttons are toggled together. A disabled button is dimmed to 0.45 alpha in addition
        // to being disabled.
        for (View button : new View[]{print, share}) {
            button.setEnabled(has);
            button.setAlpha(has ? 1f : 0.45f);
        }
    }

    private void share() {
        // Returns quietly while no build has succeeded; the button is also disabled during that
        // time.
        if (result == null) {
            return;
        }
        Context context = getContext();
        try {
            // The PNG is copied into the cache and handed over by URI.
            File dir = new File(context.getCacheDir(), "planograms");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The copy keeps the PNG's file name, and REPLACE_EXISTING overwrites an earlier copy
            // with the same name instead of failing.
            File copy = new File(dir, result.png.getName());
            Files.copy(result.png.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // The authority is the package name plus ".files". getUriForFile throws if the file is
            // outside the provider's configured paths; that exception lands in the catch below and
            // is only logged.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", copy);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Планограмма полки");
            // Lets the app chosen in the chooser read the content URI without any file permission
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Поделиться планограммой"));
        } catch (Exception e) {
            // Any failure here is only logged, and the user sees nothing.
            Log.w(TAG, "cannot share", e);
        }
    }

    private void print() {
        if (result == null) {
            return;
        }
        Context context = getContext();
        PrintManager printer = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        Bitmap picture = result.picture;
        // Lay out as landscape when the shelf is wider.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(picture.getWidth() > picture.getHeight()
                        ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                        : PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        printer.print("Планограмма", new PictureAdapter(context, picture), attributes);
    }

    /** Puts the bitmap onto a single PDF page and prints it. */
    private static final class PictureAdapter extends PrintDocumentAdapter {
        private final Context context;
        private final Bitmap picture;
        /**
         * Set on each onLayout and read by onWrite; the print framework calls onLayout before
         * onWrite.
         */
        private PrintAttributes attributes;

        PictureAdapter(Context context, Bitmap picture) {
            this.context = context;
            this.picture = picture;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            // Stored even when the layout is cancelled, so a later write still uses the latest
            // attributes.
            attributes = newAttributes;
            if (signal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // Always reports a single page. The flag tells the framework whether the layout
            // changed; on the first layout oldAttributes is null, equals returns false, and the
            // flag is true.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("planogram.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1)
                            .build(),
                    !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal signal, WriteResultCallback callback) {
            // The page size and content margins come from the attributes saved by onLayout.
            PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
            try {
                // Only page 0 is drawn, whatever range is requested, and the callback below
                // reports all pages as written.
                PdfDocument.Page page = pdf.startPage(0);
                Canvas canvas = page.getCanvas();
                RectF area = new RectF(page.getInfo().getContentRect());
                // Fit the bitmap without stretching it.
                float scale = Math.min(area.width() / picture.getWidth(),
                        area.height() / picture.getHeight());
                float width = picture.getWidth() * scale;
                float height = picture.getHeight() * scale;
                RectF target = new RectF(area.centerX() - width / 2, area.centerY() - height / 2,
                        area.centerX() + width / 2, area.centerY() + height / 2);
                // A null source rectangle draws the whole bitmap, and the filter flag smooths it
                // while it is scaled.
                canvas.drawBitmap(picture, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
                pdf.finishPage(page);
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    pdf.writeTo(out);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                // The message passed on may be null if the exception has none.
                callback.onWriteFailed(e.getMessage());
            } finally {
                // Runs whether the write succeeded or failed, so the PDF document is closed in
                // both cases.
                pdf.close();
            }
        }
    }
}
