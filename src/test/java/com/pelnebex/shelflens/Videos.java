package com.pelnebex.shelflens;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Shelf videos for the tests, made by the project's shared generator. */
final class Videos {

    private Videos() {
    }

    static File make(String name, String... options) throws Exception {
        File out = new File("target/videos/" + name + ".y4m");
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(List.of("python3", "../shared/make_shelf_video.py",
                out.getPath()));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("make_shelf_video.py failed");
        }
        return out;
    }

    /** The luma plane of the video's last frame. */
    static byte[] lastLuma(File y4m, int width, int height) throws Exception {
        byte[] data = java.nio.file.Files.readAllBytes(y4m.toPath());
        int frame = width * height * 3 / 2;
        byte[] luma = new byte[width * height];
        System.arraycopy(data, data.length - frame, luma, 0, luma.length);
        return luma;
    }

    static boolean green(int pixel) {
        int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
        return g > r + 40 && g > b + 40;
    }
}
