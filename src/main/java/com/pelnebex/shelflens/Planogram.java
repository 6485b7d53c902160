package com.pelnebex.shelflens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plan-o-gram of one shelf-line: a long-format graphic of the whole line,
 * every shelf's facings left-to-right, with their faces fitted in. A facing
 * without a matching face shows a generic bottle silhouette, and adjoining
 * facings of the same wine collapse into one block.
 */
final class Planogram {

    private static final int MARGIN = 40, GAP = 48, BAR = 14;
    private static final int LEFT = 110, HEADER = 96;
    private static final float UNIT = 220f;          // max px per scene unit of width
    private static final int MAX_WIDTH = 4096;
    private static final double BLOCK_GAP = 0.3;     // max gap between facings of one block, by facing width

    static final class Result {
        final Bitmap picture;
        final File png;
        final int shelves, facings, known, blanks;   // blanks = silhouettes drawn
        Result(Bitmap picture, File png, int shelves, int facings, int known, int blanks) {
            this.picture = picture; this.png = png;
            this.shelves = shelves; this.facings = facings;
            this.known = known; this.blanks = blanks;
        }
    }

    private Planogram() {}

    /**
     * Builds the plan-o-gram of the given line: renders the picture, saves
     * PNG + a structured face-by-face JSON to {@code outDir}.
     *
     * @param showBottles when false, the per-facing bottle names are left out
     *                   only from the rendered picture; the saved JSON keeps
     *                   the bottle names either way.
     */
    static Result build(Context context, long line, Faces faces, Catalog catalog, File outDir, boolean showBottles) throws Exception {
        JSONObject data = new JSONObject(Native.planogram(line));
        JSONArray shelves = data.getJSONArray("shelves");
        // An empty line stops the build before any file is written.
        if (shelves.length() == 0) throw new IllegalStateException("На полке пока не найдено ни одной бутылки");

        // Index 1 counts facings that carry a slug, whether or not a face bitmap exists for it.
        int[] stats = new int[3]; // facings, known faces, silhouettes
        Bitmap picture = render(context, shelves, faces, stats, showBottles);

        outDir.mkdirs();
        String stem = "planogram_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File png = new File(outDir, stem + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The JSON carries the catalogue entries of the wines on the shelves too.
        JSONObject wines = new JSONObject();
        for (int s = 0; s < shelves.length(); s++) {
            JSONArray row = shelves.getJSONObject(s).getJSONArray("facings");
            for (int f = 0; f < row.length(); f++) {
                Catalog.Wine w = catalog.get(row.getJSONObject(f).optString("slug"));
                // Wines are keyed by slug, so repeated facings of one wine write a single entry.
                if (w != null) wines.put(w.slug, new JSONObject().put("name", w.name)
                        .put("producer", w.producer).put("image_url", w.imageUrl)
                        .put("page_url", w.pageUrl).put("rating", w.rating));
            }
        }
        data.put("wines", wines);

        Files.write(new File(outDir, stem + ".json").toPath(),
                data.toString(1).getBytes(StandardCharsets.UTF_8));

        return new Result(picture, png, shelves.length(), stats[0], stats[1], stats[2]);
    }

    private static Bitmap render(Context context, JSONArray shelves, Faces faces, int[] stats, boolean showBottles)
            throws Exception {
        double totalW = 0; // scene units
        double[] shelfH = new double[shelves.length()];
        for (int s = 0; s < shelves.length(); s++) {
            JSONObject shelf = shelves.getJSONObject(s);
            totalW = Math.max(totalW, shelf.getDouble("width"));
            JSONArray row = shelf.getJSONArray("facings");
            for (int f = 0; f < row.length(); f++)
                shelfH[s] = Math.max(shelfH[s], row.getJSONObject(f).getDouble("height"));
        }

        // Scene units become pixels at most UNIT each, but the line is shrunk to fit MAX_WIDTH.
        // For example, a 10-unit line gives min(220, 3946 / 10) = 220, which is 2200 px. A 30-unit
        // line gives 3946 / 30 ≈ 131.5, which fills exactly 4096 px. The 0.10 floor avoids
        // dividing by zero when every shelf width is 0, and UNIT then caps the scale.
        float scale = (float) Math.min(UNIT, (MAX_WIDTH - MARGIN - LEFT) / Math.max(totalW, 0.10));
        int[] rowH = new int[shelves.length()];
        int height = HEADER + 56 + MARGIN;
        for (int s = 0; s < rowH.length; s++) {
            // For example, a shelf whose tallest facing is 1.2 units, at scale 220, gets 264 + 34
            // + 14 + 14 = 326 px.
            rowH[s] = Math.round((float) shelfH[s] * scale) + 34 + BAR + 14; // bottle block + board + name
            height += rowH[s];
        }
        int width = LEFT + Math.round((float) totalW * scale) + MARGIN;
        // The 900 px floor only widens the canvas for the header and date. The shelf boards still
        // end at totalW * scale.
        width = Math.max(width, 900);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xFFFEFDFA);

        // Header: title on the left, date on the right.
        Paint head = text(44, 0xFF2C2A28);
        head.setTypeface(Ui.serif(context, true));
        head.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Планограмма", 20, MARGIN + 26, head);
        Paint date = text(22, 0xFF857E79);
        date.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale("ru")).format(new Date()),
                width - MARGIN, MARGIN + 24, date);

        Paint board = fill(0xFFD7D4D2);
        Paint outline = stroke(0xFFE4E1DF, 1.5f);
        Paint edge = stroke(0xFF8F3D42, 2.5f);
        Paint badge = text(28, 0xFFFFFFFF);
        Paint name = text(15, 0xFFAEA9A5);
        Paint pic = new Paint(Paint.FILTER_BITMAP_FLAG);
        badge.setTypeface(Ui.serif(context, true));

        float top = HEADER; // below header
        // The top offset grows by each drawn row, so this loop order is what puts shelf 1 at the
        // bottom, as on a real shelf-line.
        for (int row = shelves.length() - 1; row >= 0; row--) {  // last shelf is drawn first, at the top
            // shelfY is the top edge of the shelf board. Bottles stand on it, and names go below
            // it.
            float shelfY = top + rowH[row] - BAR;
            canvas.drawRoundRect(new RectF(LEFT - 8, shelfY, LEFT + (float) totalW * scale + 8, shelfY + BAR),
                    4, 4, board);
            // Rounded tag with the shelf number.
            canvas.drawRoundRect(new RectF(MARGIN - 18, shelfY - 58, MARGIN + 30, shelfY - 10),
                    12, 12, fill(0xFF8F3D42));
            centred(canvas, String.valueOf(row + 1), MARGIN + 6, shelfY - 34, badge);

            JSONArray line = shelves.getJSONObject(row).getJSONArray("facings");
            for (List<JSONObject> group : blocks(line)) {
                if (group.size() > 1) { // collapse runs of one wine into a block
                    JSONObject a = group.get(0), b = group.get(group.size() - 1);
                    float x0 = LEFT + (float) a.getDouble("x") * scale, x1 = LEFT + (float) (b.getDouble("x") + b.getDouble("width")) * scale;
                    // After blocks() every facing in a block shares the median height, so the
                    // first one's height fits them all.
                    float y0 = shelfY - (float) a.getDouble("height") * scale;
                    canvas.drawRoundRect(new RectF(x0 - 2, y0 - 4, x1 + 2, shelfY - 1), 8, 8, edge);
                }
                for (JSONObject cell : group) {
                float x0 = LEFT + (float) cell.getDouble("x") * scale;
                float x1 = x0 + (float) cell.getDouble("width") * scale;
                float y0 = shelfY - (float) cell.getDouble("height") * scale;
                if (group.size() == 1) // lone facing: its own outline
                    canvas.drawRoundRect(new RectF(x0 + 1, y0, x1 - 1, shelfY - 1), 6, 6, outline);

                String slug = cell.optString("slug");
                Bitmap face = slug.isEmpty() ? null : faces.get(slug);
                stats[0]++;
                if (!slug.isEmpty()) stats[1]++;
                if (face != null) {
                    // Keeps the face's aspect ratio inside the facing, with 2 px of padding on
                    // each side.
                    float fit = Math.min((x1 - x0 - 4) / face.getWidth(), (shelfY - y0 - 4) / face.getHeight());
                    float w = face.getWidth() * fit, h = face.getHeight() * fit;
                    // Centred horizontally and stood on the board 2 px above it, not centred
                    // vertically.
                    float px = (x0 + x1 - w) / 2, py = shelfY - h - 2;
                    canvas.drawBitmap(face, null, new RectF(px, py, px + w, py + h), pic);
                } else {
                    standIn(canvas, x0 + 3, y0 + 3, x1 - 3, shelfY - 1);
                    stats[2]++;
                }

                if (showBottles)
                    centred(canvas, cell.optString("bottle"), (x0 + x1) / 2, shelfY + BAR + 14, name);
            }
            }
            top += rowH[row];
        }

        Paint foot = text(22, 0xFF857E79);
        foot.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(new Locale("ru"), "Полок: %d · фейсингов: %d · распознано: %d",
                shelves.length(), stats[0], stats[1]), 20, top + 42, foot);
        return image;
    }

    /**
     * Collapses a shelf's row of facings into blocks of the SAME wine that
     * stand next to each other, with a gap below {@link #BLOCK_GAP} of the
     * narrower facing's width.
     */
    private static List<List<JSONObject>> blocks(JSONArray line) throws Exception {
        List<List<JSONObject>> out = new ArrayList<>();
        for (int i = 0; i < line.length(); i++) {
            JSONObject cell = line.getJSONObject(i);
            List<JSONObject> last = out.isEmpty() ? null : out.get(out.size() - 1);
            JSONObject prev = last == null ? null : last.get(last.size() - 1);
            String slug = cell.optString("slug");
            // An empty slug never joins a block, so unrecognised facings always stand alone. The
            // gap is measured against the narrower facing. For example, two width-1 facings at x =
            // 0 and x = 1.2 have a gap of 0.2, which is under 0.3, so they join.
            boolean touches = prev != null && !slug.isEmpty() && slug.equals(prev.optString("slug"))
                    && cell.getDouble("x") - (prev.getDouble("x") + prev.getDouble("width"))
                       < BLOCK_GAP * Math.min(cell.getDouble("width"), prev.getDouble("width"));
            if (touches) {
                last.add(cell);
            } else {
                List<JSONObject> group = new ArrayList<>();
                group.add(cell);
                out.add(group);
            }
        }
        // Each block's facings take the average pitch and the median height.
        // The cells are copied, so the source JSON keeps the original geometry.
        for (List<JSONObject> group : out) {
            if (group.size() < 2) continue;
            JSONObject last = group.get(group.size() - 1);
            double start = group.get(0).getDouble("x");
            // The pitch spreads the block's full span evenly. For example, three facings starting
            // at 0 with the last at x = 2.2 and width 1 give 3.2 / 3 ≈ 1.067 each.
            double pitch = (last.getDouble("x") + last.getDouble("width") - start) / group.size();
            double[] heights = new double[group.size()];
            for (int f = 0; f < group.size(); f++) heights[f] = group.get(f).getDouble("height");
            Arrays.sort(heights);
            // For an even count this takes the upper of the two middle heights. With four heights
            // it takes index 2.
            double height = heights[group.size() / 2];
            for (int f = 0; f < group.size(); f++) {
                // render runs before build writes the JSON, so changing the original cells here
                // would change the saved geometry.
                JSONObject copy = new JSONObject(group.get(f).toString());
                copy.put("x", start + f * pitch).put("width", pitch).put("height", height);
                group.set(f, copy);
            }
        }
        return out;
    }

    /** Placeholder bottle silhouette drawn over a facing without a face. */
    static void standIn(Canvas canvas, float x0, float y0, float x1, float y1) {
        float w = x1 - x0, h = y1 - y0, cx = (x0 + x1) / 2;
        // The height term keeps the silhouette slender in wide facings, while the width term keeps
        // it inside narrow ones.
        float bw = Math.min(w * 0.4f, h * 0.14f);   // body half-width
        float nw = Math.min(w * 0.13f, h * 0.045f); // neck half-width
        // neckY (0.30) sits above shoulder (0.40), so the neck path flares out into the body.
        float top = y0 + h * 0.02f, shoulder = y0 + h * 0.40f, neckY = y0 + h * 0.30f;
        float mouthY = top + h * 0.09f;

        canvas.drawRoundRect(new RectF(cx - nw - 2, top, cx + nw + 2, mouthY), 3, 3, fill(0xFF9AA0A6));
        Paint glass = fill(0xFFC9C5C2);
        Path neck = new Path();
        neck.moveTo(cx - nw, mouthY); neck.lineTo(cx + nw, mouthY);
        neck.lineTo(cx + nw, neckY); neck.lineTo(cx + bw, shoulder);
        neck.lineTo(cx - bw, shoulder); neck.lineTo(cx - nw, neckY); neck.close();
        canvas.drawPath(neck, glass);
        float corner = Math.max(2, bw * 0.25f);
        canvas.drawRoundRect(new RectF(cx - bw, shoulder - 2, cx + bw, y1 - 1), corner, corner, glass);

        // A pale label card with a question mark on it.
        RectF card = new RectF(cx - bw + Math.max(2, bw * 0.12f), y0 + h * 0.55f,
                                cx + bw - Math.max(2, bw * 0.12f), y0 + h * 0.82f);
        canvas.drawRect(card, fill(0xFFEEEBE9));
        Paint mark = text(Math.min(30, card.width() * 0.9f), 0xFF857E79);
        centred(canvas, "?", card.centerX(), card.centerY(), mark);
    }

    private static void centred(Canvas canvas, String label, float x, float y, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so this moves the baseline down by half the glyph height. For
        // example, ascent −20 and descent 5 shift it by +7.5 px, which centres the text on y.
        canvas.drawText(label, x, y - (fm.ascent + fm.descent) / 2, paint);
    }

    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(color); return p;
    }

    private static Paint stroke(int color, float width) {
        Paint p = fill(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(width); return p;
    }

    private static Paint text(float size, int color) {
        // Every text paint starts centred and sans-serif-medium. Callers override alignment or
        // typeface where needed.
        Paint p = fill(color); p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return p;
    }
}
