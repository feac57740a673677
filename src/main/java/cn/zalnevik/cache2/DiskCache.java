/*
 * Disk-backed Cache that keeps each entry in its own file in the cache2 folder of the app's cache
 * directory. put writes the key, the content type (empty when null) and the length-prefixed data;
 * get reads the same fields in the same order and checks the stored key.
 */
package cn.zalnevik.cache2;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.zalnevik.media.cache.CacheEntry;

/**
 * Keeps each entry in a file of the app's cache directory, named after the key's hash.
 */
public class DiskCache implements Cache {

    private final File directory;

    public DiskCache(Context context) {
        directory = new File(context.getCacheDir(), "cache2");
        directory.mkdirs();
    }

    private File fileFor(String cacheKey) {
        // Different keys with equal hashCode share one file, and the later put overwrites the
        // earlier one.
        return new File(directory, Integer.toHexString(cacheKey.hashCode()));
    }

    @Override
    public CacheEntry get(String cacheKey) {
        File file = fileFor(cacheKey);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A file written for another key with the same hash counts as a miss.
            if (!cacheKey.equals(in.readUTF())) {
                return null;
            }
            String contentType = in.readUTF();
            // A file cut short makes readFully throw EOFException, which is returned as a miss.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new CacheEntry(data, contentType.isEmpty() ? null : contentType);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void put(String cacheKey, CacheEntry entry) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(cacheKey)))) {
            out.writeUTF(cacheKey);
            // An empty string stands for a null type, and get turns it back into null.
            out.writeUTF(entry.contentType == null ? "" : entry.contentType);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            // A failed write is only logged; whatever was left in the file reads as a miss.
            e.printStackTrace();
        }
    }
}
