/*
 * Robolectric tests of MainActivity on a 960 x 540 dp landscape screen, built on the Host and
 * Fixtures helpers. launchWithServer starts a WineServer, registers it with Host, places a
 * generated three-second shelf video and launches the activity. runAndOpen builds on it by playing
 * to the end and opening a panel by its button text. After each test, close tears down whatever
 * was created, so a test that launches without a server still gets cleaned up.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnebex.shelflens.stubs.WineServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MainActivityTest {

    private WineServer server;
    private ActivityController<MainActivity> app;

    /** The app on a three-second shelf video, with the stand-in server. */
    private MainActivity launchWithServer() throws Exception {
        server = WineServer.start(0, "secret");
        Host.serve(server, "secret");
        Host.place(Fixtures.video("shelf3", "--seconds", "3"));
        app = Host.launch(false);
        return app.get();
    }

    /** Plays the video to its end, then opens the panel by the main screen's button. */
    private <T extends View> T runAndOpen(String button, Class<T> panel) throws Exception {
        MainActivity main = launchWithServer();
        // 3000 ms is the length of the three-second video placed above, so playback reaches its
        // last frame before the panel is opened.
        Host.play(main, 3000, 10);
        Host.open(main, button);
        return Host.find(main.getWindow().getDecorView(), panel);
    }

    @After
    public void close() {
        // Either field can still be null, for example when a test launches without
        // launchWithServer or fails before launching.
        if (app != null) {
            app.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theEngineSeesTheFramesAndTheOverlayBoxesTheBottles() throws Exception {
        File video = Fixtures.video("shelf3", "--seconds", "3");
        long ms = Host.place(video);
        app = Host.launch(false);
        Host.play(app.get(), ms, 10);
        Bitmap screen = Host.draw(app.get());

        // The whole bottles on a row through the lower shelf's glass in the last frame.
        byte[] luma = Fixtures.lastLuma(video, 480, 270);
        int row = 194;
        List<int[]> runs = new ArrayList<>();
        // A run opens at the first dark pixel after a light one and closes at the first light
        // pixel after a dark one, storing that x as its end.
        for (int x = 1; x < 480; x++) {
            boolean dark = (luma[row * 480 + x] & 0xFF) < 70;
            if (dark && (luma[row * 480 + x - 1] & 0xFF) >= 70) {
                runs.add(new int[]{x, x});
            } else if (!dark && (luma[row * 480 + x - 1] & 0xFF) < 70) {
                runs.get(runs.size() - 1)[1] = x;
            }
        }
        // A run still dark at the right edge never closes and keeps end == start, so it is dropped
        // rather than checked.
        runs.removeIf(run -> run[1] == run[0]);
        assertTrue(runs.size() >= 5);
        // The frame is fitted whole and centred, so the smaller ratio is the scale and the other
        // axis gets equal margins. For a 960 x 540 screen the scale is 2 and both margins are 0,
        // so edge 100 on row 194 lands at (200, 388).
        float scale = Math.min(screen.getWidth() / 480f, screen.getHeight() / 270f);
        float left = (screen.getWidth() - 480 * scale) / 2, top = (screen.getHeight() - 270 * scale) / 2;
        for (int[] run : runs) {
            for (int edge : run) {
                int x = Math.round(left + edge * scale), y = Math.round(top + row * scale);
                boolean boxed = false;
                // The ±4 px window absorbs rounding and the exact place of the box's stroke.
                for (int dx = -4; dx <= 4; dx++) {
                    boxed |= Fixtures.green(screen.getPixel(x + dx, y));
                }
                assertTrue("no box edge at frame x " + edge, boxed);
            }
        }
    }

    @Test
    public void recognitionAcceptsTheKnownLabelsAndStarsThem() throws Exception {
        Host.play(launchWithServer(), 3000, 10);
        Bitmap screen = Host.draw(app.get());

        // Playback must have made exactly one run folder, holding the recognition table and an
        // answers log.
        File[] runs = new File(Host.base(), "recognition").listFiles();
        assertEquals(1, runs.length);
        assertTrue(new File(runs[0], "table.json").exists());
        Set<String> accepted = new TreeSet<>();
        int answered = 0;
        // Each log line either names an accepted slug or records a server answer, whose status
        // must be 200 and whose crop file must exist in the run folder.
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
        // Counts star-gold pixels: red above 220, green within 25 of 0xB6 and blue below 90. For
        // example, 0xFFF0B040 passes with red 240, green 176 (6 off) and blue 64.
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
        // With the video file removed before launch, the activity must show an error text instead
        // of failing.
        new File(Host.base(), "shelf.mp4").delete();
        app = Host.launch(false);
        TextView message = Host.find(app.get().getWindow().getDecorView(), TextView.class);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("Не удалось открыть видео полки"));
    }

    @Test
    public void theListShowsTheRecognisedWinesAndAFilterNarrowsIt() throws Exception {
        WineList list = runAndOpen("Найденные вина", WineList.class);
        MainActivity main = app.get();
        List<String> shown = Fixtures.texts(list);
        // The five count lines sum to 4 + 4 + 4 + 2 + 2 = 16 recognised bottles. The other 18 - 16
        // = 2 bottles are the two unrecognised rows checked below.
        assertTrue(shown.contains("Бутылок на полке: 18 · распознано: 16"));
        List<String> wines = List.of("Золотой берег Шардоне", "Красная гора Каберне", "Морской бриз Рислинг",
                "Зелёная долина Алиготе", "Фиолетовый холм Саперави");
        List<String> counts = List.of("4 шт. на полке", "4 шт. на полке", "4 шт. на полке",
                "2 шт. на полке", "2 шт. на полке");
        assertEquals(wines, shown.stream().filter(wines::contains).toList());
        assertEquals(counts, shown.stream().filter(text -> text.endsWith("шт. на полке")).toList());
        assertEquals(2, shown.stream().filter("Не удалось распознать"::equals).count());

        // The type filter keeps only the two red wines, and unrecognised bottles pass no filter.
        Fixtures.filter(list, "Тип", "Красное");
        shown = Fixtures.texts(list);
        assertEquals(List.of("Красная гора Каберне", "Фиолетовый холм Саперави"),
                shown.stream().filter(wines::contains).toList());
        assertFalse(shown.contains("Не удалось распознать"));

        ((View) Fixtures.text(list, "Красная гора Каберне").getParent().getParent()).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.base() + "/wine/krasnaya-gora-cabernet", page.getDataString());

        // Back closes the list. Idling the main looper for 500 ms lets the posted closing work
        // finish before the state and visibility are checked.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(list.isOpen());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void thePlanogramIsBuiltSavedAndShared() throws Exception {
        PlanogramScreen screen = runAndOpen("Планограмма", PlanogramScreen.class);
        MainActivity main = app.get();
        assertTrue(Fixtures.texts(screen).contains("Полок: 2 · фейсингов: 18 · распознано: 16"));
        File[] saved = new File(Host.base(), "planograms").listFiles();
        // Sorting puts ".json" before ".png" because 'j' < 'p', so saved[0] is the plan and
        // saved[1] its picture with the same stamp.
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().matches("planogram_\\d{8}_\\d{6}\\.json"));
        assertTrue(saved[1].getName().equals(saved[0].getName().replace(".json", ".png")));
        JSONObject plan = new JSONObject(Files.readString(saved[0].toPath()));
        // Both shelves of the video: its labels in turn, the sixth unknown.
        List<String> row = List.of("krasnaya-gora-cabernet", "zolotoy-bereg-chardonnay", "morskoy-briz-riesling",
                "zelenaya-dolina-aligote", "fioletovy-holm-saperavi", "", "krasnaya-gora-cabernet",
                "zolotoy-bereg-chardonnay", "morskoy-briz-riesling");
        JSONArray shelves = plan.getJSONArray("shelves");
        assertEquals(2, shelves.length());
        for (int s = 0; s < 2; s++) {
            JSONArray facings = shelves.getJSONObject(s).getJSONArray("facings");
            List<String> slugs = new ArrayList<>();
            for (int f = 0; f < facings.length(); f++) {
                slugs.add(facings.getJSONObject(f).getString("slug"));
            }
            assertEquals(row, slugs);
        }
        assertEquals(5, plan.getJSONObject("wines").length());

        // Sharing must wrap an ACTION_SEND of the PNG in a chooser, with a content URI under the
        // app's file authority whose file has been copied into the cache's planograms folder.
        Fixtures.text(screen, "Поделиться").performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pelnebex.shelflens.files/planograms/" + saved[1].getName(), uri.toString());
        assertTrue(new File(main.getCacheDir(), "planograms/" + saved[1].getName()).exists());
    }
}
