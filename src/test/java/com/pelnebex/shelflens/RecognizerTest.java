/*
 * Tests of Recognizer against a LocalServer. start writes the API password and the /match address
 * into the base folder, builds an engine with the given bottles, and starts a recognizer that
 * reports messages into told. log reads the current run's answers.jsonl, or returns an empty list
 * while that file does not yet exist. stop shuts down both the recognizer and the server after
 * every test.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {

    /**
     * Shared empty body, which LocalServer sends as a response with no body.
     */
    private static final byte[] NONE = new byte[0];

    private final File base = Host.base();
    private final Catalog catalog = new Catalog();
    private final List<String> told = new CopyOnWriteArrayList<>();
    private Recognizer recognizer;
    private LocalServer server;
    private long engine;

    /** A recognizer over an engine with the given bottles, posting to the server's /match. */
    private Recognizer start(String bottles, LocalServer server) throws Exception {
        this.server = server;
        Files.writeString(new File(base, "api_password.txt").toPath(), "secret\n");
        Files.writeString(new File(base, "api_url.txt").toPath(), server.url("/match"));
        engine = Engines.withBottles(bottles, new MotionTrack());
        recognizer = Recognizer.create(base, engine, catalog, told::add);
        recognizer.start();
        return recognizer;
    }

    /** The lines of the run's answers.jsonl. */
    private List<String> log() throws Exception {
        File file = new File(recognizer.folder(), "answers.jsonl");
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    private static LocalServer.Reply json(String body) {
        return new LocalServer.Reply(200, body.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        recognizer.stop();
        server.close();
    }

    @Test
    public void aRefusedPasswordTurnsRecognitionOffAndIsToldOnce() throws Exception {
        start("xx", new LocalServer((path, n) -> new LocalServer.Reply(401, NONE)));
        // Both bottles are sent and refused, and only then is the message expected.
        assertTrue(Engines.await(() -> server.requests.size() == 2 && !told.isEmpty()));
        // The pause leaves time for any second message, which the exact equality on told then
        // rules out.
        Thread.sleep(300);
        assertEquals(List.of("Сервер распознавания не принял пароль API, распознавание выключено"), told);
        assertTrue(server.requests.get(0).endsWith("Basic ZXZhbHVhdG9yOnNlY3JldA=="));
        // A bottle found after that is not queued.
        for (int frame = 3; frame < 6; frame++) {
            Engines.push(engine, frame, "xxx");
        }
        assertTrue(Native.recognitionTable(engine).contains("{\"id\":3,\"state\":\"eligible\""));
    }

    @Test
    public void aRetryableStatusIsRetried() throws Exception {
        // n is the 1-based request count, so only the first request gets 503 and the retry
        // receives an empty candidate list.
        start("x", new LocalServer((path, n) -> n == 1 ? new LocalServer.Reply(503, NONE)
                : json("{\"candidates\":[]}")));
        assertTrue(Engines.await(() -> server.requests.size() == 2));
        assertTrue(Engines.await(() -> logHas("\"status\":200")));
    }

    @Test
    public void anotherClientErrorIsNotRetried() throws Exception {
        start("x", new LocalServer((path, n) -> new LocalServer.Reply(404, NONE)));
        // After a 404 is logged, a 1.5 s wait must show no second request and no message.
        assertTrue(Engines.await(() -> logHas("\"status\":404")));
        Thread.sleep(1500);
        assertEquals(1, server.requests.size());
        assertTrue(told.isEmpty());
    }

    @Test
    public void anAnswerUnderTheThresholdAcceptsNoWine() throws Exception {
        // A score of 0.79 is below acceptance, so no line says "accepted" and bottle 1 has no slug
        // or info. The wine's details still reach the catalog.
        start("x", new LocalServer((path, n) -> json("{\"candidates\":[{\"slug\":\"pinot\",\"score\":0.79,"
                + "\"wine\":{\"name\":\"Пино\",\"producer\":\"Дом\",\"rating\":4.0}}]}")));
        assertTrue(Engines.await(() -> logHas("\"status\":200")));
        assertTrue(log().get(0).contains("\"slug\":\"pinot\""));
        assertFalse(logHas("accepted"));
        assertNull(recognizer.slug(1));
        assertNull(recognizer.info(1));
        assertNotNull(catalog.get("pinot"));
    }

    @Test
    public void pruneKeepsTheFiveNewestStampedRuns() throws Exception {
        File runs = new File(base, "recognition");
        // Seven stamped run folders plus one unstamped folder, which pruning must leave alone.
        for (int day = 1; day <= 7; day++) {
            assertTrue(new File(runs, "2020010" + day + "_120000").mkdirs());
        }
        assertTrue(new File(runs, "notes").mkdirs());
        start("", new LocalServer((path, n) -> new LocalServer.Reply(500, NONE)));
        // Sorted order puts the newest four old runs first, then the new run, whose stamp sorts
        // after them, and then "notes", since digits sort before letters.
        String[] expected = {"20200104_120000", "20200105_120000", "20200106_120000",
                "20200107_120000", recognizer.folder().getName(), "notes"};
        // Polls until the listing is down to the expected six entries before comparing names.
        assertTrue(Engines.await(() -> runs.list().length == expected.length));
        String[] left = runs.list();
        Arrays.sort(left);
        assertArrayEquals(expected, left);
    }

    /**
     * Any error while reading counts as not found, so a poll simply retries later.
     */
    private boolean logHas(String text) {
        try {
            return log().stream().anyMatch(line -> line.contains(text));
        } catch (Exception e) {
            return false;
        }
    }
}
