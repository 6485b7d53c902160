package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.pelnebex.shelflens.stubs.WineServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MainActivityTest {

    @Test
    public void theEngineSeesTheFramesAndTheOverlayBoxesTheBottles() throws Exception {
        File video = Videos.make("start", "--seconds", "3");
        long ms = Host.place(video);
        ActivityController<MainActivity> app = Host.launch(false);
        Host.play(app.get(), ms, 10);
        Bitmap screen = Host.draw(app.get());

        // The whole bottles on a row through the lower shelf's glass in the last frame.
        byte[] luma = Videos.lastLuma(video, 480, 270);
        int row = 194;
        List<int[]> runs = new ArrayList<>();
        for (int x = 1; x < 480; x++) {
            boolean dark = (luma[row * 480 + x] & 0xFF) < 70;
            if (dark && (luma[row * 480 + x - 1] & 0xFF) >= 70) {
                runs.add(new int[]{x, x});
            } else if (!dark && (luma[row * 480 + x - 1] & 0xFF) < 70) {
                runs.get(runs.size() - 1)[1] = x;
            }
        }
        runs.removeIf(run -> run[1] == run[0]);
        assertTrue(runs.size() >= 5);
        float scale = Math.min(screen.getWidth() / 480f, screen.getHeight() / 270f);
        float left = (screen.getWidth() - 480 * scale) / 2, top = (screen.getHeight() - 270 * scale) / 2;
        for (int[] run : runs) {
            for (int edge : run) {
                int x = Math.round(left + edge * scale), y = Math.round(top + row * scale);
                boolean boxed = false;
                for (int dx = -4; dx <= 4; dx++) {
                    boxed |= Videos.green(screen.getPixel(x + dx, y));
                }
                assertTrue("no box edge at frame x " + edge, boxed);
            }
        }
        app.pause().stop().destroy();
    }

    @Test
    public void recognitionAcceptsTheKnownLabelsAndStarsThem() throws Exception {
        WineServer server = WineServer.start(0, "secret");
        Host.serve(server, "secret");
        long ms = Host.place(Videos.make("recognition", "--seconds", "3"));
        ActivityController<MainActivity> app = Host.launch(false);
        Host.play(app.get(), ms, 10);
        Bitmap screen = Host.draw(app.get());
        app.pause().stop().destroy();
        server.stop();

        File[] runs = new File(Host.base(), "recognition").listFiles();
        assertEquals(1, runs.length);
        assertTrue(new File(runs[0], "table.json").exists());
        Set<String> accepted = new TreeSet<>();
        int answered = 0;
        for (String line : Files.readAllLines(new File(runs[0], "answers.jsonl").toPath())) {
            JSONObject entry = new JSONObject(line);
            if (entry.has("accepted")) {
                accepted.add(entry.getString("accepted"));
            } else {
                assertEquals(200, entry.getInt("status"));
                assertTrue(new File(runs[0], entry.getString("crop")).exists());
                answered++;
            }
        }
        assertTrue(answered >= 6);
        assertEquals(Set.of("fioletovy-holm-saperavi", "krasnaya-gora-cabernet", "morskoy-briz-riesling",
                "zelenaya-dolina-aligote", "zolotoy-bereg-chardonnay"), accepted);
        int gold = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int pixel = screen.getPixel(x, y);
                gold += (pixel >> 16 & 0xFF) > 220 && Math.abs((pixel >> 8 & 0xFF) - 0xB6) < 25
                        && (pixel & 0xFF) < 90 ? 1 : 0;
            }
        }
        assertTrue("no rating stars", gold > 50);
    }

    @Test
    public void aMissingVideoIsToldNotCrashed() {
        new File(Host.base(), "shelf.mp4").delete();
        ActivityController<MainActivity> app = Host.launch(false);
        TextView message = Host.find(app.get().getWindow().getDecorView(), TextView.class);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("Не удалось открыть видео полки"));
        app.pause().stop().destroy();
    }
}
