/*
 * Stand-in for the native mp4v2 muxer that turns a raw recording into an .mp4 file. createFile
 * copies the raw file to the destination at once (no muxing) and reports the conversion index;
 * getProgress is then 100 for that index.
 */
package com.welteren.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

public class Mp4V2Converter {

    private static final Set<Integer> done = new HashSet<>();
    private static int nextIndex;

    public static int initialize() {
        return 0;
    }

    /**
     * @return {0, index} once the destination is written, {-1, -1} when the source cannot be read
     */
    public static synchronized int[] createFile(int type, String srcPath, String desPath, int width, int height) {
        try {
            Files.copy(new File(srcPath).toPath(), new File(desPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return new int[]{-1, -1};
        }
        int index = nextIndex++;
        done.add(index);
        return new int[]{0, index};
    }

    public static synchronized double getProgress(int index) {
        return done.contains(index) ? 100 : 0;
    }

    public static synchronized void destroy(int index) {
        done.remove(index);
    }
}
