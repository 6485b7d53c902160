package com.pelnebex.shelflens;

import com.pelnebex.shelflens.stubs.WineServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric on a shelf video, with the stand-in recognition server, and
 * saves the screen under target/start/:
 * {@code mvn test -Dtest=StartExample -Dvideo=shelf.y4m [-Ddebug=true] [-Dpassword=wrong]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartExample {

    @Test
    public void start() throws Exception {
        File video = new File(System.getProperty("video", "shelf.y4m"));
        WineServer server = WineServer.start(0, "secret");
        Host.serve(server, System.getProperty("password", "secret"));
        long ms = Host.place(video);
        ActivityController<MainActivity> app = Host.launch(Boolean.getBoolean("debug"));
        Host.play(app.get(), ms, 10);
        File out = new File("target/start");
        Host.save(app.get(), new File(out, "main.png"));
        app.pause().stop().destroy();
        Host.keep("recognition", out);
        System.out.println("screen and recognition runs: " + out.getAbsolutePath());
        server.stop();
    }
}
