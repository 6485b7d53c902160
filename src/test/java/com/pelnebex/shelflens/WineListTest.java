/*
 * Tests WineList over an engine of six bottles. Four of them are answered, and two crops are
 * taken, after which bottle 5 is answered with the retry outcome. The list is opened in a bare
 * activity, and its texts are compared in order against SHOWN and then under a rating filter and
 * its reset. A LocalServer refuses all face pictures, so rows show no picture.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WineListTest {

    /**
     * The expected order: wines with more bottles first, slug-only wines by their slug, then the
     * two queued-bottle statuses.
     */
    private static final List<String> SHOWN = List.of("Альфа", "Бета", "гамма",
            "Снимок отправлен, ждём ответ сервера", "Выбираем самый чёткий снимок");

    @Test
    public void winesGroupMostFirstThenTheQueuedBottlesAndAFilterHidesTheRest() throws Exception {
        // Bottles 1..4: beta, alpha, alpha, gamma; 5 goes out and is to be sent again; 6 is out.
        long engine = Engines.withBottles("xxxxxx", new MotionTrack());
        Engines.answer(engine, "beta", "alpha", "alpha", "гамма");
        Native.takeCrop(engine);
        Native.takeCrop(engine);
        // Arguments: bottle 5, frame 2, box height 50, empty slug and name, outcome 1 (retry),
        // which returns the bottle to waiting.
        Native.answer(engine, 5, 2, 50, "", "", 1);
        Catalog catalog = new Catalog();
        // Only alpha and beta get catalog entries, so the third wine shows its slug as its name
        // and has no rating.
        catalog.put("alpha", new JSONObject().put("name", "Альфа").put("kind", "Красное").put("rating", 4.5));
        catalog.put("beta", new JSONObject().put("name", "Бета").put("kind", "Белое").put("rating", 3.2));

        try (LocalServer server = new LocalServer((path, n) -> new LocalServer.Reply(404, new byte[0]))) {
            Files.writeString(new File(Host.base(), "faces_url.txt").toPath(), server.url("/{slug}.png"));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WineList list = new WineList(activity, engine, catalog, new Faces(Host.base(), catalog), false,
                    () -> { }, () -> { });
            activity.setContentView(list);
            list.open();
            assertTrue(Engines.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return Fixtures.texts(list).contains("Альфа");
            }));
            List<String> shown = Fixtures.texts(list);
            // Alpha's two bottles put it ahead of beta and gamma, which have one each.
            assertEquals(SHOWN, shown.stream().filter(SHOWN::contains).toList());
            assertTrue(shown.contains("2 шт. на полке"));

            // Only rated wines pass a rating filter, and no unrecognised bottle passes any.
            Fixtures.filter(list, "Рейтинг", "от 4 ★");
            // Only alpha's 4.5 clears the 4-star filter; beta's 3.2 fails and gamma has no rating
            // at all.
            assertEquals(List.of("Альфа"), Fixtures.texts(list).stream().filter(SHOWN::contains).toList());
            Fixtures.text(list, "Сбросить").performClick();
            assertEquals(SHOWN, Fixtures.texts(list).stream().filter(SHOWN::contains).toList());
            list.stop();
        }
    }
}
