/*
 * Tests two things in Faces. Trim crops a picture to its inked area. Get finds a wine's face
 * through a local server: first the template URL from faces_url.txt, then the catalogue's
 * image_url. The server records each request as its path and authorization, so the tests count and
 * order the fetches.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {

    /** A 100x100 picture on the background with a 40x40 square at 30..69 and a speck at 90. */
    private static Bitmap picture(int background) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background, android.graphics.PorterDuff.Mode.SRC);
        Paint paint = new Paint();
        paint.setColor(0xFFC0392B);
        canvas.drawRect(30, 30, 70, 70, paint);
        // The 2x2 speck at 90..91 must be dropped by trim, since the expected crop is exactly the
        // 40x40 square.
        canvas.drawRect(90, 90, 92, 92, paint);
        return bitmap;
    }

    @Test
    public void trimCropsToTheSubjectOnWhiteAndOnTransparent() {
        // Both a white and a transparent background count as empty around the subject.
        for (int background : new int[]{0xFFFFFFFF, 0x00000000}) {
            Bitmap trimmed = Faces.trim(picture(background));
            assertEquals(40, trimmed.getWidth());
            assertEquals(40, trimmed.getHeight());
            // Point 20,20 of the crop is point 50,50 of the picture, inside the square.
            assertEquals(0xFFC0392B, trimmed.getPixel(20, 20));
        }
    }

    @Test
    public void trimKeepsAPictureWithoutInkWhole() {
        Bitmap blank = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        // With nothing to crop, trim hands back the same bitmap, not a copy.
        assertSame(blank, Faces.trim(blank));
    }

    private static final byte[] NONE = new byte[0];
    private final File base = Host.base();
    private final Catalog catalog = new Catalog();

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture(0xFFFFFFFF).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Listed has a card whose image_url points at the server. Bare has no card, so the template is
     * its only source.
     */
    private Faces faces(LocalServer server) throws Exception {
        Files.writeString(new File(base, "faces_url.txt").toPath(), server.url("/faces/{slug}.png"));
        catalog.put("listed", new JSONObject().put("name", "Вино").put("image_url", server.url("/catalog.png")));
        catalog.put("bare", null);
        return new Faces(base, catalog);
    }

    @Test
    public void fallsBackToTheCatalogueImageAndKeepsIt() throws Exception {
        byte[] png = png();
        // The template answers 404 and only the catalogue image exists.
        try (LocalServer server = new LocalServer((path, n) -> new LocalServer.Reply(
                path.equals("/catalog.png") ? 200 : 404, path.equals("/catalog.png") ? png : NONE))) {
            Faces faces = faces(server);
            assertEquals(40, faces.get("listed").getWidth());
            assertTrue(new File(base, "faces/listed").exists());
            // A second Faces reads the saved file from disk; the request list below still has just
            // the first two fetches.
            assertNotNull(new Faces(base, catalog).get("listed"));
            assertEquals(List.of("/faces/listed.png null", "/catalog.png null"), server.requests);
        }
    }

    @Test
    public void aDroppedDownloadFallsBackToTheCatalogueAndIsNotRememberedAsAMiss() throws Exception {
        byte[] png = png();
        boolean[] catalogueUp = {false};
        // A null reply stands for the dropped download here. The second get fetches the catalogue
        // once it is up, so the first failure was not stored as a miss.
        try (LocalServer server = new LocalServer((path, n) -> path.equals("/catalog.png") && catalogueUp[0]
                ? new LocalServer.Reply(200, png) : null)) {
            Faces faces = faces(server);
            assertNull(faces.get("listed"));
            catalogueUp[0] = true;
            assertEquals(40, faces.get("listed").getWidth());
        }
    }

    @Test
    public void aMissIsRememberedOnlyForAWineWithAnImageUrl() throws Exception {
        // Listed tries the template and the catalogue once, making 2 requests, then remembers the
        // miss. Bare has no image_url, so each get tries the template again, making 3 and then 4.
        try (LocalServer server = new LocalServer((path, n) -> new LocalServer.Reply(404, NONE))) {
            Faces faces = faces(server);
            assertNull(faces.get("listed"));
            assertNull(faces.get("listed"));
            assertEquals(2, server.requests.size());
            assertNull(faces.get("bare"));
            assertNull(faces.get("bare"));
            assertEquals(4, server.requests.size());
        }
    }

    @Test
    public void theTemplateIsFetchedWithFacesAuth() throws Exception {
        byte[] png = png();
        try (LocalServer server = new LocalServer((path, n) -> new LocalServer.Reply(200, png))) {
            // The file ends in a newline. The only request is the template, carrying a Basic
            // header built from that file.
            Files.writeString(new File(base, "faces_auth.txt").toPath(), "shop:pw\n");
            assertNotNull(faces(server).get("bare"));
            assertEquals(List.of("/faces/bare.png Basic c2hvcDpwdw=="), server.requests);
        }
    }
}
