package cn.zalnevik.cache.trim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.zalnevik.util.FileUtils;

/**
 * File times for the cache trimmers: a use refreshes a file's time, and eviction goes oldest first.
 */
public class VersionInfo {

    public static void touch(File file) throws IOException {
        FileUtils.touchFile(file);
    }

    /**
     * The files of the directory, least recently modified first.
     */
    public static List<File> listFiles(File directory) {
        List<File> result = new ArrayList<>();
        File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            result.addAll(Arrays.asList(files));
            Collections.sort(result, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
        }
        return result;
    }
}
