/*
 * Shows a full-screen panel listing the wines found on the current shelf, plus the suitable
 * bottles that have no matched wine yet. While the panel is open, a single worker thread reads the
 * native planogram and recognition table every two seconds. It groups facings by slug into wine
 * entries and collects unmatched suitable bottles with their crops, then hands the result to the
 * main thread. The main thread re-renders the cards only when a signature of that result changes.
 * Filter chips for rating, type, sugar and region narrow the wine cards. open() starts the polling
 * loop, close() cancels pending main-thread callbacks, and stop() also shuts the worker down.
 */
package com.pelnebex.shelflens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The «найденные вина» sheet — a live picture of the current shelf: recognised wines
 *  with their rating and properties, and the bottles that are not recognised yet. */
final class WineList extends LinearLayout {

    /**
     * Delay between passes; the next pass is posted only after the previous result reaches the
     * main thread, so a new pass starts only after the last one finished.
     */
    private static final long REFRESH_MS = 2000;

    private final Faces faces;
    private final boolean debug;
    /**
     * Native session handle passed to every Native call here: planogram, recognitionTable and
     * thumbnail.
     */
    private final long handle;
    private final Catalog catalog;
    /**
     * Carries both the result hand-off and the delayed refresh loop, which is why clearing all its
     * callbacks in close() and stop() halts the loop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background passes run one after another and never in parallel.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Bottle crops by bottle id, as of the last applied pass. They are replaced wholesale on each
     * apply, so ids that left the shelf drop out. bottleCard reads them, and the worker reuses
     * them instead of fetching a thumbnail again.
     */
    private final Map<Integer, Bitmap> crops = new HashMap<>();

    /** Signature of the rows last rendered; a render happens only when it changes. The
     *  header figures are updated only together with a signature change. */
    private String shownSignature = "";

    /** Notified when the panel opens or closes. */
    private final Runnable changed;

    private final LinearLayout bar;
    private final TextView subtitle;
    private final ScrollView scroll;
    private final LinearLayout cards;
    private final LinearLayout filters;
    private final LinearLayout chips;
    private final TextView reset;

    /** Filters — null means «не важно». */
    private Double minRating;
    /**
     * Each string filter is compared with equals against the wine's kindLabel(), sugar or region
     * respectively.
     */
    private String kind, sugar, region;

    /**
     * Rows in display order: matched wines first, then unmatched suitable bottles. They are
     * replaced only when the signature changes.
     */
    private List<Entry> entries = new ArrayList<>();
    /**
     * Facing count from the last applied pass; it drives the subtitle and the choice of
     * empty-state message.
     */
    private int total;

    /**
     * One card's data. For a matched wine, bottles collects every facing id with that slug. For an
     * unmatched bottle, it holds exactly one id, and state holds that bottle's recognition state.
     */
    private static final class Entry {
        Catalog.Wine wine;                 // null = suitable bottle without a matched wine
        final List<Integer> bottles = new ArrayList<>();
        String state = "";
    }

    WineList(Context context, long handle, Catalog catalog, Faces faces, boolean debug,
             Runnable onBack, Runnable changed) {
        super(context);
        this.changed = changed;
        this.handle = handle;
        this.catalog = catalog;
        this.faces = faces;
        this.debug = debug;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFEFDFA);
        setClickable(true);             // swallow taps
        setVisibility(GONE);

        // Header: back button + title + subtitle with the totals.
        bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        View back = Ui.iconButton(context, Icons.of(Icons.Kind.BACK, 0xFF2C2A28), 48, 0x22000000);
        back.setContentDescription("Назад к камере");
        back.setOnClickListener(view -> onBack.run());
        bar.addView(back, new LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setPadding(Ui.dp(context, 6), 0, 0, 0);
        TextView title = Ui.heading(context, 24, 0xFF2C2A28);
        title.setText("Найденные вина");
        subtitle = Ui.text(context, 13, 0xFF857E79, false);
        titles.addView(title);
        titles.addView(subtitle);
        // Zero width with weight 1 lets the title column take all width left after the back
        // button.
        bar.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar);

        scroll = new ScrollView(context);
        scroll.setClipToPadding(false);
        cards = new LinearLayout(context);
        cards.setOrientation(VERTICAL);
        cards.setPadding(Ui.dp(context, 16), Ui.dp(context, 4), Ui.dp(context, 16), Ui.dp(context, 16));
        scroll.addView(cards);
        // Zero height with weight 1 makes the list fill the space between the header and the
        // filter strip.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Horizontal filter strip with a reset button.
        filters = new LinearLayout(context);
        filters.setOrientation(HORIZONTAL);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.setBackgroundColor(0xFFFFFFFF);
        filters.setElevation(Ui.dp(context, 8));
        HorizontalScrollView filterScroll = new HorizontalScrollView(context);
        filterScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(context);
        chips.setOrientation(HORIZONTAL);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        filterScroll.addView(chips);
        filters.addView(filterScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        reset = Ui.linkButton(context, "Сбросить");
        reset.setOnClickListener(view -> {
            // Clearing all four filters and re-rendering also rebuilds the strip, so every chip
            // shows its plain name again.
            minRating = null; region = sugar = kind = null;
            render();
        });
        filters.addView(reset);
        addView(filters, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Default paddings until real insets are supplied.
        insets(0, 0);
    }

    /** Paddings follow the window insets. */
    void insets(int statusTop, int navigationBottom) {
        Context context = getContext();
        // Top padding is 28dp, or the status bar inset plus 8dp if that is larger; a 24dp status
        // bar gives 32dp.
        bar.setPadding(
                Ui.dp(context, 4), Math.max(Ui.dp(context, 28), statusTop + Ui.dp(context, 8)),
                Ui.dp(context, 16), Ui.dp(context, 10));
        // The bottom padding adds the navigation bar inset so the chips stay above it.
        filters.setPadding(
                Ui.dp(context, 8), Ui.dp(context, 10),
                Ui.dp(context, 8), Ui.dp(context, 12) + navigationBottom);
    }

    /** Whether the panel is currently shown. */
    boolean isOpen() { return visible; }

    /**
     * Flips at once on open and close. View visibility becomes GONE only after the close animation
     * ends. Both refresh and its main-thread callback check this flag.
     */
    private boolean visible;

    /**
     * Notifies the listener, then fades in and slides from 40dp to the right over 200ms before
     * starting the first pass.
     */
    void open() {
        visible = true;
        changed.run();
        setVisibility(VISIBLE);
        setAlpha(0f);
        setTranslationX(Ui.dp(getContext(), 40));
        animate().alpha(1f).translationX(0).setDuration(200).start();
        shownSignature = "";   // force the first render even if the shelf looks the same
        refresh();
    }

    /**
     * Cancels the posted loop and any pending result. A pass already running on the worker still
     * posts its result, but that callback returns because visible is false. GONE and the second
     * listener call come only when the 180ms animation ends.
     */
    void close() {
        visible = false;
        main.removeCallbacksAndMessages(null); // stop the live refresh
        animate().alpha(0f).translationX(Ui.dp(getContext(), 40)).setDuration(180)
                .withEndAction(() -> {
                    setVisibility(GONE);
                    changed.run();
                }).start();
    }

    /**
     * Cancels posted callbacks and shuts the worker down, interrupting a running pass; no later
     * refresh can run work after this.
     */
    void stop() { main.removeCallbacksAndMessages(null); work.shutdownNow(); }

    /**
     * Builds a fresh entry list and crop map off the main thread, then posts them to the main
     * thread. There they are applied, and the next pass is scheduled.
     */
    private void refresh() {
        if (!visible) return;
        work.submit(() -> {
            List<Entry> fresh = new ArrayList<>();
            Map<Integer, Bitmap> freshCrops = new HashMap<>();
            int totalFacings = 0;
            try {
                // The planogram is a JSON object whose "shelves" array holds shelves with a
                // "facings" array; each facing carries bottle, slug and name.
                JSONObject plan = new JSONObject(Native.planogram(handle));
                Map<Integer, String> states = new HashMap<>();
                Set<Integer> suitable = new HashSet<>();
                // The per-bottle state and suitable flags are indexed first, so the facing loop
                // can look them up by bottle id.
                JSONArray recs = new JSONArray(Native.recognitionTable(handle));
                for (int i = 0; i < recs.length(); i++) {
                    JSONObject r = recs.getJSONObject(i);
                    states.put(r.optInt("id"), r.optString("state"));
                    if (r.optBoolean("suitable")) suitable.add(r.optInt("id"));
                }
                Map<String, Entry> matched = new LinkedHashMap<>();
                List<Entry> recOnly = new ArrayList<>();
                JSONArray shelves = plan.getJSONArray("shelves");
                // Shelves are walked from the last index to the first. That order decides which
                // unmatched bottles come first within the same state after the stable sort below.
                for (int s = shelves.length() - 1; s >= 0; s--) {
                    JSONArray facings = shelves.getJSONObject(s).getJSONArray("facings");
                    for (int f = 0; f < facings.length(); f++) {
                        JSONObject facing = facings.getJSONObject(f);
                        // optInt yields 0 when a facing has no "bottle" field.
                        int id = facing.optInt("bottle");
                        totalFacings++;
                        String slug = facing.optString("slug");
                        // An empty slug means no match. A slug the catalog lacks is registered
                        // through catalog.put(slug, null), and the wine returned is used.
                        Catalog.Wine wine = slug.isEmpty() ? null : catalog.get(slug);
                        if (wine == null && !slug.isEmpty()) wine = catalog.put(slug, null);
                        // Adopt the planogram's name while the catalog has none yet.
                        String facingName = facing.optString("name");
                        // The name is filled only when the catalog's name is empty; an existing
                        // name is never overwritten.
                        if (!TextUtils.isEmpty(facingName) && wine != null && wine.name.isEmpty()) {
                            wine.name = facingName;
                        }
                        // Facings sharing a slug accumulate into one entry, giving one card per
                        // wine with its facing count.
                        if (wine != null) {
                            Entry entry = matched.get(slug);
                            if (entry == null) {
                                entry = new Entry();
                                entry.wine = wine;
                                matched.put(slug, entry);
                            }
                            entry.bottles.add(id);
                        } else if (suitable.contains(id)) {
                            // suitable bottle without a matched wine
                            Entry entry = new Entry();
                            entry.bottles.add(id);
                            // A bottle missing from the recognition table defaults to "small",
                            // which ranks last and falls to the default wording.
                            entry.state = states.getOrDefault(id, "small");
                            recOnly.add(entry);
                            // The crop from the last applied pass is reused; otherwise the PNG
                            // thumbnail is decoded. A null thumbnail, or bytes BitmapFactory
                            // cannot decode, leave the bottle without a crop.
                            Bitmap cached = crops.get(id);
                            if (cached == null) {
                                byte[] png = Native.thumbnail(handle, id);
                                if (png != null) {
                                    cached = BitmapFactory.decodeByteArray(png, 0, png.length);
                                }
                            }
                            // Only bottles present in this pass go into freshCrops.
                            if (cached != null) freshCrops.put(id, cached);
                        }
                    }
                }
                List<Entry> wines = new ArrayList<>(matched.values());
                // More bottles first, with ties ordered by name ignoring case. A 3-bottle wine
                // precedes a 1-bottle one; of two 2-bottle wines "Barolo" and "asti", "asti" comes
                // first.
                wines.sort((a, b) -> {
                    if (b.bottles.size() != a.bottles.size()) {
                        return b.bottles.size() - a.bottles.size();
                    }
                    return a.wine.name.compareToIgnoreCase(b.wine.name);
                });
                // Order is asking, waiting, eligible, then every other state. List.sort is stable,
                // so shelf order is kept within one state.
                recOnly.sort((a, b) -> Integer.compare(rank(a.state), rank(b.state)));
                fresh.addAll(wines);
                fresh.addAll(recOnly);
            } catch (Exception ignored) {
                // Any parse or lookup failure discards the whole pass, and the last rendered cards
                // stay.
                return; // keep showing the last valid picture
            }
            // Per entry, an unmatched bottle contributes its state and id list, e.g. "waiting[9]".
            // A wine contributes slug, count and siteLoaded, e.g. "a2false". A trailing "c" marks
            // a crop for the first bottle. Four facings, wine "a" with two bottles, and bottle 9
            // waiting with a crop give "4;a2false;waiting[9]c;".
            StringBuilder signature = new StringBuilder().append(totalFacings).append(';');
            for (Entry entry : fresh) {
                signature.append(entry.wine == null
                        ? entry.state + entry.bottles
                        : entry.wine.slug + entry.bottles.size() + entry.wine.siteLoaded)
                        .append(freshCrops.containsKey(entry.bottles.get(0)) ? "c" : "")
                        .append(';');
            }
            String sig = signature.toString();
            // Copied into a local so the lambda captures it.
            int total = totalFacings;
            main.post(() -> {
                // A result that arrives after close is dropped, and nothing further is scheduled.
                if (!visible) return;
                // Crops are refreshed even when the signature is unchanged, so the next pass
                // reuses current bitmaps.
                crops.clear();
                crops.putAll(freshCrops);
                if (!sig.equals(shownSignature)) {
                    entries = fresh;
                    this.total = total;
                    shownSignature = sig;
                    render();
                }
                // The only place the loop is rescheduled, after the result has been applied.
                main.postDelayed(this::refresh, REFRESH_MS);
            });
        });
    }

    /**
     * Lower ranks sort first. "small", "cut", "answered" and any unknown state share rank 3.
     */
    private static int rank(String state) {
        switch (state) {
            case "asking": return 0;
            case "waiting": return 1;
            case "eligible": return 2;
            default: return 3;
        }
    }

    /**
     * Rebuilds every card from entries and the current filters. It is called after a signature
     * change and after each filter choice. The subtitle counts recognised bottles across wine
     * entries, e.g. a total of 5 with wines of 2 and 1 bottles reads "распознано: 3".
     */
    private void render() {
        Context context = getContext();
        int savedScroll = scroll.getScrollY();
        cards.removeAllViews();
        int recognised = 0;
        for (Entry entry : entries) if (entry.wine != null) recognised += entry.bottles.size();
        subtitle.setText(total == 0
                ? "Пока ничего не найдено"
                : String.format(new Locale("ru"),
                "Бутылок на полке: %d · распознано: %d", total, recognised));

        // While any filter is set, every unmatched bottle card is hidden, since those bottles have
        // no properties to test.
        boolean anyFilter = minRating != null || kind != null || sugar != null || region != null;
        int shown = 0;
        for (Entry entry : entries) {
            boolean keep = entry.wine == null ? !anyFilter : passes(entry.wine);
            if (!keep) continue;
            cards.addView(entry.wine != null ? wineCard(entry) : bottleCard(entry));
            shown++;
        }
        // With no cards shown, the message says the shelf is empty, the filters excluded
        // everything, or facings exist but none produced a card.
        if (shown == 0) {
            cards.addView(empty(context, total == 0
                    ? "Наведите камеру на полку — найденные вина появятся здесь."
                    : anyFilter
                    ? "Нет вин, подходящих под фильтр."
                    : "Подойдите к полке ближе, чтобы этикетки заняли больше кадра."));
        }
        // The strip is rebuilt so its options list only values present in the current entries.
        filterStrip();
        reset.setEnabled(anyFilter);
        reset.setAlpha(anyFilter ? 1f : 0.4f);
        // Re-renders with identical data must not jerk the list back to the top.
        scroll.post(() -> scroll.scrollTo(0, savedScroll));
    }

    /**
     * All four tests must pass. A wine without a rating fails any rating filter. The 1e-9 slack
     * lets a rating equal to the threshold, e.g. 4.0 against 4.0, pass despite floating-point
     * error.
     */
    private boolean passes(Catalog.Wine wine) {
        if (minRating != null && (wine.rating == null || wine.rating < minRating - 1e-9)) {
            return false;
        }
        if (kind != null && !kind.equals(wine.kindLabel())) return false;
        if (sugar != null && !sugar.equals(wine.sugar)) return false;
        if (region != null && !region.equals(wine.region)) return false;
        return true;
    }

    private View wineCard(Entry entry) {
        Context context = getContext();
        Catalog.Wine wine = entry.wine;
        LinearLayout card = cardRow(context);

        FrameLayout imageBox = pictureBox(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(Ui.dp(context, 6), Ui.dp(context, 6),
                Ui.dp(context, 6), Ui.dp(context, 6));
        image.setImageDrawable(new StandIn());
        // Starts with the placeholder while faces.into loads the picture by slug; the callback it
        // is given puts the placeholder back.
        faces.into(image, wine.slug, () -> image.setImageDrawable(new StandIn()));
        imageBox.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(imageBox, new LayoutParams(Ui.dp(context, 76), Ui.dp(context, 124)));

        LinearLayout body = column(context);
        TextView name = Ui.heading(context, 17, 0xFF2C2A28);
        // An empty name is shown as "Вино".
        name.setText(wine.name.isEmpty() ? "Вино" : wine.name);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);
        // Producer and region, skipping missing parts; with both missing, no subtitle line is
        // added.
        String line = join(" · ", wine.producer, wine.region);
        if (!line.isEmpty()) {
            TextView sub = Ui.text(context, 13, 0xFF857E79, false);
            sub.setText(line);
            sub.setMaxLines(1);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(sub);
        }
        // Rating row: stars + number, or a hint while there is no rating.
        LinearLayout ratingRow = new LinearLayout(context);
        ratingRow.setOrientation(HORIZONTAL);
        ratingRow.setGravity(Gravity.CENTER_VERTICAL);
        ratingRow.setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 2));
        if (wine.rating != null) {
            // The star view's width comes from Icons.starsWidth for a 15dp height.
            ratingRow.addView(new Stars(context, wine.rating),
                    new LayoutParams(Math.round(Icons.starsWidth(Ui.dp(context, 15))),
                            Ui.dp(context, 15)));
            TextView number = Ui.text(context, 13, 0xFF2C2A28, true);
            // The Russian locale uses a decimal comma, so 4.2 shows as "  4,2"; the leading spaces
            // separate it from the stars.
            number.setText(String.format(new Locale("ru"), "  %.1f", wine.rating));
            ratingRow.addView(number);
        } else {
            TextView none = Ui.text(context, 13, 0xFFAEA9A5, false);
            // siteLoaded separates a wine that has no ratings from one whose rating is still
            // loading.
            none.setText(wine.siteLoaded ? "Нет оценок" : "Рейтинг загружается…");
            ratingRow.addView(none);
        }
        body.addView(ratingRow);

        Flow chips = new Flow(context, Ui.dp(context, 6));
        if (!wine.kindLabel().isEmpty()) {
            chips.addView(Ui.chip(context, wine.kindLabel(), 0xFFF9F1F1, 0xFF8F3D42));
        }
        if (wine.alcohol != null) {
            // The Russian locale formats 13.0 as "13,0%", which the replace turns into "13%"; 12.5
            // stays "12,5%".
            chips.addView(Ui.chip(context,
                    String.format(new Locale("ru"), "%.1f%%", wine.alcohol).replace(",0%", "%"),
                    0xFFF4F2F0, 0xFF857E79));
        }
        if (wine.grapes != null && !wine.grapes.isEmpty()) {
            // Grapes are cut to at most 28 characters, ellipsis included.
            chips.addView(Ui.chip(context, shorten(wine.grapes, 28), 0xFFF4F2F0, 0xFF857E79));
        }
        // The facing-count chip appears on every wine card.
        chips.addView(Ui.chip(context, entry.bottles.size() + " шт. на полке",
                0xFFF3E0A5, 0xFF2C2A28));
        body.addView(chips);
        if (debug) {
            TextView trace = Ui.text(context, 11, 0xFFAEA9A5, false);
            // For bottles 3 and 7 this reads "#3, #7  " followed by the slug.
            trace.setText("#" + TextUtils.join(", #", entry.bottles) + "  " + wine.slug);
            body.addView(trace);
        }
        card.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Tapping opens the wine page with ACTION_VIEW; if no activity can start, the exception is
        // swallowed.
        if (wine.pageUrl != null) {
            card.setOnClickListener(view -> {
                try {
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(wine.pageUrl)));
                } catch (Exception ignored) {
                }
            });
        }
        return card;
    }

    /**
     * Shows the entry's single bottle. Its crop fills the picture box with CENTER_CROP; without
     * one, a padded placeholder is shown.
     */
    private View bottleCard(Entry entry) {
        Context context = getContext();
        int bottle = entry.bottles.get(0);
        LinearLayout card = cardRow(context);

        FrameLayout imageBox = pictureBox(context);
        ImageView image = new ImageView(context);
        Bitmap crop = crops.get(bottle);
        if (crop != null) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(crop);
        } else {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(Ui.dp(context, 8), Ui.dp(context, 8),
                    Ui.dp(context, 8), Ui.dp(context, 8));
            image.setImageDrawable(new StandIn());
        }
        imageBox.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(imageBox, new LayoutParams(Ui.dp(context, 76), Ui.dp(context, 124)));

        LinearLayout body = column(context);
        // Wording depends on the state; having a crop changes only the default title.
        String[] words = words(entry.state, crop != null);
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // A non-null third word adds the hourglass and indents the title 6dp past it.
        if (words[2] != null) {
            ImageView hourglass = new ImageView(context);
            hourglass.setImageDrawable(Icons.of(Icons.Kind.HOURGLASS, 0xFFF2B632));
            titleRow.addView(hourglass, new LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18)));
        }
        TextView title = Ui.heading(context, 16, 0xFF2C2A28);
        title.setText(words[0]);
        title.setPadding(words[2] != null ? Ui.dp(context, 6) : 0, 0, 0, 0);
        titleRow.addView(title);
        body.addView(titleRow);
        TextView why = Ui.text(context, 13, 0xFF857E79, false);
        why.setText(words[1]);
        why.setPadding(0, Ui.dp(context, 4), 0, 0);
        body.addView(why);
        if (debug) {
            TextView trace = Ui.text(context, 11, 0xFFAEA9A5, false);
            trace.setText("#" + bottle + "  " + entry.state);
            body.addView(trace);
        }
        card.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return card;
    }

    /** Title, explanation and optional progress marker for an unrecognised bottle. */
    private static String[] words(String state, boolean hasCrop) {
        switch (state) {
            case "cut":
                return new String[] {"Нужен снимок целиком",
                        "Бутылка видна не полностью — наведите камеру на неё",
                        null};
            case "asking":
                return new String[] {"В очереди на распознавание",
                        "Снимок отправлен, ждём ответ сервера", "wait"};
            case "waiting":
                return new String[] {"В очереди на распознавание",
                        "Выбираем самый чёткий снимок", "wait"};
            case "answered":
            case "done asking":
                return new String[] {"Не удалось распознать",
                        "Сервер не нашёл это вино в каталоге", null};
            case "eligible":
                return new String[] {"Не распознано",
                        "Распознавание недоступно: нет доступа к серверу", null};
            default:
                return new String[] {hasCrop ? "Нужен снимок ближе" : "Бутылка найдена",
                        "Подойдите ближе, чтобы этикетка заняла больше кадра", null};
        }
    }

    // ---- filters -----------------------------------------------------------------------

    private void filterStrip() {
        Context context = getContext();
        chips.removeAllViews();
        TreeSet<String> kinds = new TreeSet<>();
        TreeSet<String> sugars = new TreeSet<>();
        TreeSet<String> regions = new TreeSet<>();
        boolean anyRating = false;
        for (Entry entry : entries) {
            if (entry.wine == null) continue;
            if (!entry.wine.kindLabel().isEmpty()) kinds.add(entry.wine.kindLabel());
            if (entry.wine.sugar != null) sugars.add(entry.wine.sugar);
            if (entry.wine.region != null) regions.add(entry.wine.region);
            anyRating |= entry.wine.rating != null;
        }

        // rating
        List<String> ratingLabels = new ArrayList<>();
        // Rating thresholds are offered only when at least one wine has a rating.
        if (anyRating) {
            ratingLabels.add("от 3 ★");
            ratingLabels.add("от 4 ★");
            ratingLabels.add("от 4,5 ★");
        }
        // Maps minRating back to its label: 3.0 gives "от 3 ★", 4.0 gives "от 4 ★". 4.5 is
        // special-cased because %.0f would not print "4,5".
        String ratingChoice = minRating == null ? null
                : minRating != 4.5 ? String.format(Locale.ROOT, "от %.0f ★", minRating) : "от 4,5 ★";
        // "от 4,5" must be tested before "от 4", since both labels start with "от 4"; any other
        // label becomes 3.0, and "Все" (null) clears the filter.
        chips.addView(filterChip(context, "Рейтинг", ratingChoice, ratingLabels, value ->
                minRating = value == null ? null : value.startsWith("от 4,5") ? 4.5
                        : value.startsWith("от 4") ? 4.0 : 3.0));
        chips.addView(filterChip(context, "Тип", kind, new ArrayList<>(kinds), value -> kind = value));
        chips.addView(filterChip(context, "Сахар", sugar, new ArrayList<>(sugars), value -> sugar = value));
        chips.addView(filterChip(context, "Регион", region, new ArrayList<>(regions), value -> region = value));
    }

    /**
     * An active chip is filled and shows its selection. An inactive one is outlined and shows its
     * name. A chip is disabled and faded only when it has no options and nothing selected, so an
     * active filter whose value has left the list can still be cleared. Menu id 0 is "Все" and
     * yields null; id i+1 yields options[i] from the list captured at build time.
     */
    private View filterChip(Context context, String name, String selected, List<String> options,
                            Consumer<String> apply) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 8), 0);
        chip.setMinimumHeight(Ui.dp(context, 38));
        boolean active = selected != null;
        chip.setBackground(active
                ? Ui.round(0xFF8F3D42, Ui.dp(context, 999))
                : Ui.outline(0xFFFFFFFF, 0xFFD7D4D2, Ui.dp(context, 1), Ui.dp(context, 999)));
        TextView label = Ui.text(context, 14, active ? 0xFFFFFFFF : 0xFF2C2A28, true);
        label.setText(active ? selected : name);
        label.setSingleLine(true);
        chip.addView(label);
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(Icons.of(Icons.Kind.CHEVRON, active ? 0xFFFFFFFF : 0xFF857E79));
        chip.addView(chevron, new LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20)));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(context, 38));
        params.setMargins(Ui.dp(context, 4), 0, Ui.dp(context, 4), 0);
        chip.setLayoutParams(params);
        chip.setEnabled(!options.isEmpty() || active);
        chip.setAlpha(options.isEmpty() && !active ? 0.45f : 1f);
        chip.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(context, chip);
            menu.getMenu().add(0, 0, 0, "Все");
            for (int i = 0; i < options.size(); i++) {
                menu.getMenu().add(0, i + 1, i + 1, options.get(i));
            }
            menu.setOnMenuItemClickListener(item -> {
                apply.accept(item.getItemId() == 0 ? null : options.get(item.getItemId() - 1));
                render();
                return true;
            });
            menu.show();
        });
        return chip;
    }

    // ---- view helpers ------------------------------------------------------------------

    private static LinearLayout cardRow(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(HORIZONTAL);
        card.setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12));
        Ui.card(card);
        card.setClipToOutline(false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Ui.dp(context, 5), 0, Ui.dp(context, 5));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Children are clipped to the 12dp rounded background outline, so pictures get rounded
     * corners.
     */
    private static FrameLayout pictureBox(Context context) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(Ui.round(0xFFF9F1F1, Ui.dp(context, 12)));
        box.setClipToOutline(true);
        return box;
    }

    private static LinearLayout column(Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(Ui.dp(context, 14), Ui.dp(context, 2), 0, 0);
        return body;
    }

    /**
     * A bottle icon above a centered message, used when no card is shown.
     */
    private static View empty(Context context, String text) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(context, 24), Ui.dp(context, 64), Ui.dp(context, 24), Ui.dp(context, 24));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(Icons.of(Icons.Kind.BOTTLE, 0xFFD7D4D2));
        box.addView(icon, new LayoutParams(Ui.dp(context, 56), Ui.dp(context, 56)));
        TextView message = Ui.text(context, 15, 0xFF857E79, false);
        message.setText(text);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, Ui.dp(context, 12), 0, 0);
        box.addView(message);
        return box;
    }

    /**
     * Skips null and empty parts and puts the separator only between kept parts: (null, "Тоскана")
     * gives "Тоскана", ("X", "Y") gives "X · Y", and all-missing gives "".
     */
    private static String join(String separator, String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (result.length() > 0) result.append(separator);
            result.append(part);
        }
        return result.toString();
    }

    /**
     * The result never exceeds limit characters: a 30-character text with limit 28 becomes its
     * first 27 characters plus "…".
     */
    private static String shorten(String text, int limit) {
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "…";
    }

    /** Stars drawn from Icons primitives. */
    private static final class Stars extends View {
        private final double rating;

        Stars(Context context, double rating) {
            super(context);
            this.rating = rating;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Star size follows the view's current height; drawing starts at the top-left corner.
            Icons.stars(canvas, 0, 0, getHeight(), rating, 0xFFF2B632, 0xFFE8E4E1, 0);
        }
    }

    /** Bottle-shaped placeholder for a missing picture. */
    static final class StandIn extends Drawable {
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = Math.min(bounds.width(), bounds.height() * 0.42f);
            float centerX = bounds.exactCenterX();
            Planogram.standIn(canvas, centerX - width / 2, bounds.top,
                    centerX + width / 2, bounds.bottom);
        }
        @Override public void setAlpha(int value) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return ViewGroup.LayoutParams.MATCH_PARENT; }
    }

    /** Wrapping row layout for the chip clusters in cards; rows start one gap below the top. */
    private static final class Flow extends ViewGroup {
        private final int gap;

        Flow(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int x = 0, y = gap, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each child may use up to the full width; the height spec 0 is UNSPECIFIED.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                // Width 300, gap 10, chips of 120, 120 and 80: x reaches 130, then 260, and 260+80
                // exceeds 300, so the third chip wraps.
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0; y += rowHeight + gap; rowHeight = 0;
                }
                x += child.getMeasuredWidth() + gap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            setMeasuredDimension(width, y + rowHeight);
        }

        /**
         * Repeats the measuring walk with the measured sizes, so positions match the measured
         * height.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int x = 0, y = gap, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0; y += rowHeight + gap; rowHeight = 0;
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
    }
}
