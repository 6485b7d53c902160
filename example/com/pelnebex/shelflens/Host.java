package com.pelnebex.shelflens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pelnebex.shelflens.stubs.VideoDevice;
import com.pelnebex.shelflens.stubs.WineServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a run under Robolectric: the video in place, the launch, the clock, the screen. */
public final class Host {

    private Host() {
    }

    /** The app's base directory. */
    public static File base() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Points the app's recognition and label photos at the stand-in server. */
    public static void serve(WineServer server, String password) throws IOException {
        Files.writeString(new File(base(), "api_password.txt").toPath(), password);
        Files.writeString(new File(base(), "api_url.txt").toPath(), server.base() + "/v1/match?k=5");
        Files.writeString(new File(base(), "faces_url.txt").toPath(), server.base() + "/img/{slug}.png");
    }

    /** Puts the .y4m where the app opens its shelf video; returns the video's length in ms. */
    public static long place(File y4m) throws IOException {
        File shelf = new File(base(), "shelf.mp4");
        Files.copy(y4m.toPath(), shelf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return VideoDevice.load(shelf);
    }

    /** Launches the app and hands the preview its surface, as the system does once it is shown. */
    public static ActivityController<MainActivity> launch(boolean debug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("debug", debug);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextureView preview = find(app.get().getWindow().getDecorView(), TextureView.class);
        if (preview != null) {
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                    preview.getWidth(), preview.getHeight());
        }
        return app;
    }

    /**
     * Steps the clock a frame at a time and draws the window, for the given time and two seconds
     * past it, so that the video ends and the last answers come in.
     */
    public static void play(Activity app, long ms, int fps) throws InterruptedException {
        step(app, (int) ((ms + 2000) * fps / 1000), 1000 / fps, 40);
    }

    /**
     * Steps the clock and draws the window, each step also waiting a little in real time, as the
     * decoder, the engine, the recognition and the panels' builds run on their own threads.
     */
    private static void step(Activity app, int steps, long clockMs, long waitMs) throws InterruptedException {
        for (int step = 0; step < steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
            draw(app);
            Thread.sleep(waitMs);
        }
    }

    /** Taps the main screen's button with the given description and lets the screen fill in. */
    public static void open(Activity app, String description) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        step(app, 30, 100, 50);
    }

    public static Bitmap draw(Activity app) {
        View window = app.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        // What the window leaves clear (the video, which the player draws nowhere here) shows black.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF000000);
        new Canvas(picture).drawBitmap(drawn, 0, 0, null);
        return picture;
    }

    public static void save(Activity app, File png) throws IOException {
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            draw(app).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Copies a folder of the app's base directory, which Robolectric deletes after the run. */
    public static void keep(String folder, File into) throws IOException {
        Path from = new File(base(), folder).toPath();
        if (!Files.exists(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = into.toPath().resolve(folder).resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
