/*
 * Tests of Planogram and PlanogramScreen. The private blocks method is reached by reflection and
 * fed hand-built facings. build runs over an engine with answered bottles while a LocalServer
 * refuses every face picture with 404. The screen is opened over an engine with no bottles to
 * check the empty case.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanogramTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File out = new File(Host.base(), "planograms");
    private final Catalog catalog = new Catalog();

    /**
     * Facing JSON with width 1 and bottle 0, so only the position, height and slug differ between
     * facings.
     */
    private static String facing(double x, double height, String slug) {
        return "{\"x\":" + x + ",\"width\":1,\"height\":" + height + ",\"bottle\":0,\"slug\":\"" + slug + "\"}";
    }

    @SuppressWarnings("unchecked")
    @Test
    public void onlyNeighbouringFacingsOfOneWineWithinTheGapJoin() throws Exception {
        // The first three "a" facings are 0.2 apart (for example 1.2 - (0 + 1)), which joins them.
        // The next "a" is 3.8 - 3.4 = 0.4 away and stands alone. "b" differs from "a", the two
        // empty slugs do not join each other, and the last "b" has blanks between it and the
        // first, giving sizes 3, 1, 1, 1, 1, 1.
        JSONArray line = new JSONArray("[" + String.join(",",
                facing(0, 2.0, "a"), facing(1.2, 2.4, "a"), facing(2.4, 2.2, "a"),  // gaps 0.2
                facing(3.8, 2, "a"),                                                  // gap 0.4
                facing(4.9, 2, "b"), facing(6, 2, ""), facing(7.1, 2, ""), facing(8.2, 2, "b")) + "]");
        Method blocks = Planogram.class.getDeclaredMethod("blocks", JSONArray.class);
        blocks.setAccessible(true);
        List<List<JSONObject>> found = (List<List<JSONObject>>) blocks.invoke(null, line);
        assertEquals(List.of(3, 1, 1, 1, 1, 1), found.stream().map(List::size).toList());
        // The block's facings share its span evenly and take the median height.
        for (int f = 0; f < 3; f++) {
            JSONObject cell = found.get(0).get(f);
            assertEquals(f * 3.4 / 3, cell.getDouble("x"), 1e-9);
            assertEquals(3.4 / 3, cell.getDouble("width"), 1e-9);
            assertEquals(2.2, cell.getDouble("height"), 1e-9);
        }
        // The input facing keeps its x of 1.2, so blocks returns adjusted cells rather than
        // changing the line's own objects.
        assertEquals(1.2, line.getJSONObject(1).getDouble("x"), 1e-9);
    }

    @Test
    public void buildCountsTheFacingsAndSavesThePictureWithTheWines() throws Exception {
        long engine = Engines.withBottles("xx.x", new MotionTrack());
        Engines.answer(engine, "a", "a");
        catalog.put("a", new JSONObject().put("name", "Альфа").put("rating", 4.2));
        // Every face-picture request gets a 404, so the build proceeds without any pictures.
        try (LocalServer server = new LocalServer((path, n) -> new LocalServer.Reply(404, new byte[0]))) {
            Files.writeString(new File(Host.base(), "faces_url.txt").toPath(), server.url("/{slug}.png"));
            Planogram.Result result = Planogram.build(context, engine, new Faces(Host.base(), catalog),
                    catalog, out, true);
            assertEquals(List.of(1, 3, 2, 3),
                    List.of(result.shelves, result.facings, result.known, result.blanks));
            assertTrue(result.png.exists());
            JSONObject json = new JSONObject(Files.readString(
                    new File(out, result.png.getName().replace(".png", ".json")).toPath()));
            assertEquals(3, json.getJSONArray("shelves").getJSONObject(0).getJSONArray("facings").length());
            assertEquals(4.2, json.getJSONObject("wines").getJSONObject("a").getDouble("rating"), 1e-9);
        }
    }

    @Test
    public void anEmptyLineIsToldOnTheScreenAndNothingIsSaved() throws Exception {
        long engine = Engines.withBottles("", new MotionTrack());
        PlanogramScreen screen = new PlanogramScreen(context,
                () -> Planogram.build(context, engine, new Faces(Host.base(), catalog), catalog, out, false),
                () -> { }, () -> { });
        screen.open();
        // Each poll idles the main looper so the screen's posted updates apply before its texts
        // are read.
        assertTrue(Engines.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return Fixtures.texts(screen).contains("На полке пока не найдено ни одной бутылки");
        }));
        assertTrue(Fixtures.texts(screen).contains("Не получилось"));
        // A failed build must neither create the output folder nor show a zoomable picture.
        assertFalse(out.exists());
        assertNull(Host.find(screen, ZoomView.class));
    }
}
