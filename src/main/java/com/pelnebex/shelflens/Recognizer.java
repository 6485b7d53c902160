package com.pelnebex.shelflens;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Отправляет кропы бутылок на сервер распознавания и показывает ответ над бутылкой.
 *
 * Кропы забираются из нативной части: она нарезает их и выбирает кадр получше, а тут
 * только отправляем на сервер пулом в четыре потока.
 *
 * Пароль берется из api_password.txt, рядом в recognition/ пишется журнал с ответами.
 * Необязательный api_url.txt рядом с ним заменяет адрес сервера.
 */
final class Recognizer {

    private static final String TAG = "Recognizer";

    /** Сколько последних прогонов оставлять на диске. */
    private static final int KEPT_RUNS = 5;

    /** Ниже этого сервер вряд ли распознал и на экран такой ответ лучше не выносить. */
    private static final double MIN_SCORE = 0.8;
    private static final String API = "https://api.wine-match.example/v1/match?k=5";
    private static final String USER = "evaluator";

    private final long handle;
    private final Catalog catalog;

    /** Сообщение пользователю, когда сервер не принял пароль; может быть {@code null}. */
    private final Consumer<String> problem;

    private final String auth;
    private final String api;
    private final File folder;
    private FileWriter log;
    private final ExecutorService requests = Executors.newFixedThreadPool(4);

    /** Надпись над бутылкой по её номеру, нет записи, когда пока нечего показать. */
    private final Map<Integer, String> wines = new ConcurrentHashMap<>();

    /** Все кропы бутылки по порядку, чтобы ими листать. */
    private final Map<Integer, List<Sent>> sent = new ConcurrentHashMap<>();

    /** Slug принятого вина по номеру бутылки. */
    private final Map<Integer, String> slugs = new ConcurrentHashMap<>();

    private final Object gate = new Object();
    private volatile boolean running;
    private final AtomicBoolean denied = new AtomicBoolean();
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicInteger sentCount = new AtomicInteger();
    private final AtomicInteger answeredCount = new AtomicInteger();
    private Thread poller;

    /** Один посланный кроп: файл на диске, как был выбран кадр и что ответил сервер. */
    static final class Sent {
        final File file;
        final int frame;
        final int height;
        /**
         * Shown in the crop list until this crop's request finishes.
         */
        volatile String answer = "waiting for the answer";
        volatile String chosen = "";

        Sent(File file, int frame, int height) {
            this.file = file;
            this.frame = frame;
            this.height = height;
        }
    }

    /**
     * {@code null}, когда файла с паролем нет или его не прочесть, тогда распознавание
     * просто не включается.
     */
    static Recognizer create(File dir, long handle, Catalog catalog, Consumer<String> problem) {
        File pass = new File(dir, "api_password.txt");
        if (!pass.exists()) {
            return null;
        }
        String password;
        String api = API;
        File url = new File(dir, "api_url.txt");
        try {
            // trim drops the trailing newline that a text file usually ends with.
            password = new String(Files.readAllBytes(pass.toPath()), StandardCharsets.UTF_8).trim();
            if (url.exists()) {
                api = new String(Files.readAllBytes(url.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read the password", e);
            return null;
        }
        // Locale.ROOT keeps the stamp in ASCII digits, so prune's pattern matches it.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        return new Recognizer(handle, password, api, new File(dir, "recognition/" + time), catalog, problem);
    }

    private Recognizer(long handle, String pass, String api, File folder, Catalog catalog,
                       Consumer<String> problem) {
        this.handle = handle;
        this.catalog = catalog;
        this.problem = problem;
        // NO_WRAP keeps line breaks out of the header value.
        this.auth = "Basic "
            + Base64.encodeToString((USER + ":" + pass).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        this.api = api;
        this.folder = folder;
    }

    void start() {
        // Своя папка на каждый прогон, названная по времени создания.
        folder.mkdirs();
        try {
            // Opened in append mode. If opening fails, log stays null and write() drops entries.
            log = new FileWriter(new File(folder, "answers.jsonl"), true);
        } catch (IOException e) {
            Log.e(TAG, "cannot open the log", e);
        }
        running = true;

        Native.setRecognition(handle, true);
        poller = new Thread(() -> {
            // Оставляем только последние прогоны.
            prune(folder.getParentFile(), KEPT_RUNS);

            long lastTable = 0;
            long lastSummary = 0;
            while (true) {
                long now = System.currentTimeMillis();
                byte[] crop;
                // The dumps, the summary and takeCrop share gate with stop() and with the answer
                // hand-off. Once running is false, nothing more is taken from or given to the
                // native side.
                synchronized (gate) {
                    if (!running) {
                        return;
                    }
                    // Both timestamps start at 0, so the first pass dumps the table and logs the
                    // summary right away. After that it is every 5 s and every 2 s.
                    if (now - lastTable > 5000) {
                        dumpTable();
                        lastTable = now;
                    }
                    if (now - lastSummary > 2000) {
                        // Сводка очереди нативной части вместе со своими счетчиками отправок.
                        int[] s = Native.summary(handle);
                        // Per this log text, s[0] is the total, s[1] the recognised count and s[2]
                        // the number waiting.
                        Log.i(TAG, "queue: " + s[2] + " waiting, " + s[1] + " of " + s[0]
                            + " recognised; sent " + sentCount.get()
                            + ", answered " + answeredCount.get() + ", errors " + errors.get());
                        lastSummary = now;
                    }
                    crop = Native.takeCrop(handle);
                }
                if (crop == null) {
                    try {
                        // When no crop is ready, the native queue is polled again after 40 ms.
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                try {
                    requests.submit(() -> send(crop));
                } catch (RejectedExecutionException e) {
                    return;
                }
            }
        }, "recognition");
        poller.start();
    }

    void stop() {
        // Под тем же gate, что и опрос, чтобы последний дамп таблицы не шел вперемешку с ним.
        synchronized (gate) {
            dumpTable();
            running = false;
        }
        Native.setRecognition(handle, false);
        // shutdownNow interrupts send threads that are sleeping between retries. Those threads
        // return without writing a log line.
        requests.shutdownNow();
        if (poller != null) {
            poller.interrupt();
        }
        // Same monitor as write(), so the log is not closed in the middle of a line.
        synchronized (this) {
            try {
                if (log != null) {
                    log.close();
                }
            } catch (IOException ignored) {
            }
            log = null;
        }
    }

    /** Сохраняет таблицу распознавания в table.json папки прогона. */
    private void dumpTable() {
        String t = Native.recognitionTable(handle);
        if (t == null) {
            return;
        }
        try (FileWriter w = new FileWriter(new File(folder, "table.json"))) {
            w.write(t);
        } catch (IOException e) {
            Log.w(TAG, "cannot keep the table", e);
        }
    }

    /** Надпись над бутылкой, {@code null}, когда бутылка не опознана. */
    String wine(int entry) {
        return wines.get(entry);
    }

    List<Sent> sent(int entry) {
        List<Sent> l = sent.get(entry);
        // A copy, so the caller can iterate while pool threads keep adding crops.
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    /** Slug принятого для бутылки вина, {@code null}, когда она еще не опознана. */
    String slug(int entry) {
        return slugs.get(entry);
    }

    /** Карточка принятого для бутылки вина из каталога. */
    Catalog.Wine info(int entry) {
        return catalog.get(slugs.get(entry));
    }

    File folder() {
        return folder;
    }

    /** Число ошибок сервера и имя папки журнала для строки состояния. */
    String stats() {
        return "server errors " + errors.get() + "  log " + folder.getName();
    }

    private void send(byte[] crop) {
        // Crops still queued after stop() are dropped without a request.
        if (!running) {
            return;
        }
        // Заголовок из 20 байт: номер бутылки, номер кадра, высота рамки, резкость*10
        // и из скольких кадров выбирали.
        ByteBuffer hdr = ByteBuffer.wrap(crop, 0, 20).order(ByteOrder.LITTLE_ENDIAN);
        int entry = hdr.getInt();
        int frame = hdr.getInt();
        int boxHeight = hdr.getInt();
        double sharpness = hdr.getInt() / 10.0;
        int chosenOf = hdr.getInt();
        byte[] png = Arrays.copyOfRange(crop, 20, crop.length);

        // Имя файла несет номер бутылки, кадра и высоту рамки.
        String cropName = "b" + entry + "_f" + frame + "_h" + boxHeight + ".png";
        try (FileOutputStream o = new FileOutputStream(new File(folder, cropName))) {
            o.write(png);
        } catch (IOException e) {
            Log.w(TAG, "cannot keep the crop", e);
        }
        Sent slot = new Sent(new File(folder, cropName), frame, boxHeight);
        slot.chosen = String.format(Locale.ROOT, "резкость %.0f, лучшая из %d", sharpness, chosenOf);
        // Several pool threads can add crops for the same bottle, so the list is synchronized.
        sent.computeIfAbsent(entry, e -> Collections.synchronizedList(new ArrayList<>())).add(slot);
        sentCount.incrementAndGet();
        long t0 = System.currentTimeMillis();
        String body = "";
        int status = -1;
        long[] backoff = {1000, 2000, 4000};
        for (int attempt = 0; ; attempt++) {
            long retryAfter = 0;
            HttpURLConnection c = null;
            try {
                c = post(png);
                status = c.getResponseCode();
                // Retry-After is read in seconds. When it is absent or not an integer it comes
                // back as 0, so the backoff step alone decides the wait.
                retryAfter = 1000L * c.getHeaderFieldInt("Retry-After", 0);
                // From 400 upward the body sits in the error stream. read() turns a null stream
                // into an empty string.
                body = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            } catch (IOException e) {
                body = e.toString();
                status = -1;
            } finally {
                // A failed read also disconnects, which closes its stream.
                if (c != null) {
                    c.disconnect();
                }
            }
            // Four attempts at most: the first plus one after each backoff step. The loop also
            // ends on a non-retryable status or once stop() has cleared running.
            if (!retryable(status) || attempt == backoff.length || !running) {
                break;
            }
            try {
                // Ждем не меньше, чем просит Retry-After, но не дольше 30 секунд.
                Thread.sleep(Math.min(30_000, Math.max(backoff[attempt], retryAfter)));
            } catch (InterruptedException e) {
                return;
            }
        }
        long ms = System.currentTimeMillis() - t0;

        // Only 200 counts as an answer. Any other status, including other 2xx codes, is counted in
        // errors.
        boolean ok = status == 200;
        String name = "";
        String slug = "";
        JSONArray candidates = new JSONArray();
        if (ok) {
            try {
                JSONArray answers = new JSONObject(body).getJSONArray("candidates");
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject x = answers.getJSONObject(i);
                    JSONObject w = x.getJSONObject("wine");
                    JSONObject cand = new JSONObject()
                        .put("slug", x.getString("slug"))
                        .put("score", x.getDouble("score"))
                        .put("name", w.optString("name"))
                        .put("producer", w.optString("producer"))
                        .put("image_url", w.optString("image_url"));
                    candidates.put(cand);
                    // В каталог кладем только первого кандидата.
                    if (i == 0) {
                        // The first candidate goes into the catalog even when its score is below
                        // the threshold.
                        catalog.put(x.getString("slug"), w);
                    }
                }
                // Only the first candidate is checked against MIN_SCORE. Below it, slug and name
                // stay empty, and that empty slug is what goes to the native side.
                if (answers.length() > 0 && answers.getJSONObject(0).getDouble("score") >= MIN_SCORE) {
                    JSONObject first = answers.getJSONObject(0);
                    slug = first.getString("slug");
                    JSONObject w = first.getJSONObject("wine");
                    name = w.optString("name") + (w.isNull("producer") ? "" : " (" + w.optString("producer") + ")");
                }
            } catch (Exception e) {
                ok = false;
                body = "unreadable answer: " + e;
            }
        }
        JSONObject head = candidates.optJSONObject(0);
        if (!ok) {
            errors.incrementAndGet();
        } else {
            answeredCount.incrementAndGet();
        }
        // A first candidate under the threshold is still shown by its own name, with a note that
        // it fell below the threshold.
        slot.answer = ok
            ? (head == null
                ? "no candidates"
                : (slug.isEmpty() ? head.optString("name") : name)
                    + String.format(Locale.ROOT, "  score %.3f", head.optDouble("score"))
                    + (slug.isEmpty() ? ", below the threshold" : ""))
            : "no answer (HTTP " + status + ")";

        // 401 и 403 значат, что пароль не принят: распознавание выключается целиком.
        boolean unauthorized = status == 401 || status == 403;
        // Под gate, чтобы после stop() ответ в нативную часть уже не уходил.
        String accepted;
        synchronized (gate) {
            if (!running) {
                return;
            }
            if (unauthorized) {
                Native.setRecognition(handle, false);
            }
            // Когда решение по бутылке принято, возвращает slug, название и уверенность
            // через табуляцию.
            accepted = Native.answer(handle, entry, frame, boxHeight, slug, name,
                ok ? 0 : retryable(status) ? 1 : 2);
        }
        // Several pool threads can get 401 or 403 at once. compareAndSet makes the log line and
        // the message to the user happen only once.
        if (unauthorized && denied.compareAndSet(false, true)) {
            Log.e(TAG, "the server refused the password (HTTP " + status + "): recognition off");
            if (problem != null) {
                problem.accept("Сервер распознавания не принял пароль API, распознавание выключено");
            }
        }
        try {
            JSONObject entryJson = new JSONObject().put("bottle", entry).put("frame", frame)
                .put("box_height", boxHeight).put("sharpness", sharpness)
                .put("chosen_of", chosenOf)
                .put("crop", cropName).put("status", status).put("ms", ms)
                .put("candidates", candidates);
            if (!ok) {
                // The error text in the log is cut to its first 300 characters.
                entryJson.put("error", body == null ? "" : body.substring(0, Math.min(300, body.length())));
            }
            write(entryJson);
            if (accepted != null) {
                // The accepted string splits into slug, name and certainty. Anything other than
                // "sure" adds " ?" to the label over the bottle.
                String[] f = accepted.split("\t");
                wines.put(entry, f[1] + ("sure".equals(f[2]) ? "" : " ?"));
                slugs.put(entry, f[0]);
                // Отдельная строка журнала о принятом по бутылке решении.
                write(new JSONObject().put("bottle", entry).put("accepted", f[0])
                    .put("name", f[1]).put("sure", "sure".equals(f[2])));
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot log", e);
        }
    }

    /**
     * Держит последние {@code keep} прогонов, более старые удаляются целиком.
     *
     * Трогает только папки, названные меткой времени.
     */
    private static void prune(File root, int keep) {
        // Only names shaped like the run-folder stamp match. Other folders under recognition/ are
        // never deleted.
        File[] runs = root.listFiles(f -> f.isDirectory() && f.getName().matches("\\d{8}_\\d{6}"));
        if (runs == null || runs.length <= keep) {
            return;
        }
        // Метка начинается с года, месяца и дня, так что порядок по имени
        // совпадает с порядком по времени.
        Arrays.sort(runs);
        // With 7 runs and keep 5, the two oldest are deleted.
        for (int i = 0; i < runs.length - keep; i++) {
            delete(runs[i]);
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory.
     */
    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        if (!f.delete()) {
            Log.w(TAG, "cannot delete " + f);
        }
    }

    /** Пишет одну строку JSON в журнал ответов. */
    private synchronized void write(JSONObject entry) throws IOException {
        if (log == null) {
            return;
        }
        log.write(entry.toString() + "\n");
        log.flush();
    }

    private HttpURLConnection post(byte[] png) throws IOException {
        // The nanoTime suffix makes it unlikely that the boundary text also appears in the PNG
        // bytes.
        String boundary = "shelflens" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        // Потолок ожидания ответа, с запасом на медленный сервер.
        c.setReadTimeout(120000);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", auth);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        byte[] head = ("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"image\"; filename=\"crop.png\"\r\n"
            + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Фиксированный размер, иначе HttpURLConnection не знает длину заранее и шлет тело кусками.
        c.setFixedLengthStreamingMode(head.length + png.length + tail.length);
        try (OutputStream os = c.getOutputStream()) {
            os.write(head);
            os.write(png);
            os.write(tail);
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
        return c;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, and this buffer is never empty, so the loop stops only
        // there.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Повторяем сетевые сбои (-1), 408, 429 и ответы 5xx; прочие ответы не повторяем.
     */
    private static boolean retryable(int status) {
        return status == -1 || status == 408 || status == 429 || status >= 500;
    }
}
