/*
 * Helpers shared by the screen tests. They generate shelf videos with a shared Python script,
 * cached under target/videos, and read the last frame's luma. They also walk a view tree for shown
 * texts and find a view by exact text. The last helper picks a filter chip's option through
 * Robolectric's latest popup menu.
 */
package com.pelnebex.shelflens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPopupMenu;

/** Shelf videos made by the project's shared generator, and ways to read and work the screens. */
final class Fixtures {

    private Fixtures() {
    }

    static File video(String name, String... options) throws Exception {
        File out = new File("target/videos/" + name + ".y4m");
        // A cached file is reused whatever the options are, so a different set of options needs a
        // different name.
        if (out.exists()) {
            return out;
        }
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(List.of("python3", "../shared/make_shelf_video.py",
                out.getPath()));
        command.addAll(List.of(options));
        // The script's output is discarded; only its exit code is checked.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("make_shelf_video.py failed");
        }
        return out;
    }

    /** The luma plane of the video's last frame. */
    static byte[] lastLuma(File y4m, int width, int height) throws Exception {
        byte[] data = Files.readAllBytes(y4m.toPath());
        // A 4:2:0 frame is 1.5 bytes per pixel: 240x80 gives 28800 bytes, of which the first 19200
        // are luma. The last frame's planes end the file, so its luma begins one frame before the
        // end.
        int frame = width * height * 3 / 2;
        byte[] luma = new byte[width * height];
        System.arraycopy(data, data.length - frame, luma, 0, luma.length);
        return luma;
    }

    /**
     * Green means g exceeds both r and b by more than 40: 0xFF30A030 has r=48, g=160, b=48 and
     * passes.
     */
    static boolean green(int pixel) {
        int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
        return g > r + 40 && g > b + 40;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view hides its whole subtree from the result.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView is taken as a leaf, so any children of a TextView subclass are not walked.
        if (view instanceof TextView text) {
            texts.add(text.getText().toString());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The TextView showing exactly the text. */
    static TextView text(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches texts that merely contain the string, so only exact
        // matches are kept; get(0) throws if none remain.
        found.removeIf(candidate -> !((TextView) candidate).getText().toString().equals(text));
        return (TextView) found.get(0);
    }

    /** Picks an option of the filter chip labelled name. */
    static void filter(View panel, String name, String option) {
        ((View) text(panel, name).getParent()).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(option)) {
                // Every item with that title is performed, not only the first.
                menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0);
            }
        }
    }
}
