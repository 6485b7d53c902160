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
 * {@code mvn test -Dtest=StartExample -Dvideo=shelf.y4m [-Ddebug=true] [-Dpassword=wrong]
 * [-Dopen=list|planogram]}; with open, the found wines or the planogram too, once the video ends.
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
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            Host.open(app.get(), open.equals("list") ? "Найденные вина" : "Планограмма");
            Host.save(app.get(), new File(out, open + ".png"));
        }
        app.pause().stop().destroy();
        Host.keep("recognition", out);
        Host.keep("planograms", out);
        System.out.println("screen and recognition runs: " + out.getAbsolutePath());
        server.stop();
    }
}
