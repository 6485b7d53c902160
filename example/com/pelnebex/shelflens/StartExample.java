package com.pelnebex.shelflens;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric on a shelf video and saves the screen:
 * {@code mvn test -Dtest=StartExample -Dvideo=shelf.y4m [-Ddebug=true]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartExample {

    @Test
    public void start() throws Exception {
        File video = new File(System.getProperty("video", "shelf.y4m"));
        boolean debug = Boolean.getBoolean("debug");
        long ms = Host.place(video);
        ActivityController<MainActivity> app = Host.launch(debug);
        Host.play(app.get(), ms, 10);
        File png = new File("target/start/main.png");
        Host.save(app.get(), png);
        System.out.println("screen: " + png.getAbsolutePath());
        app.pause().stop().destroy();
    }
}
