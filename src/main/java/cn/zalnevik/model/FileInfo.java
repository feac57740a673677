/*
 * A plain holder for one file listing entry: path, name, length, time, and whether the entry is a
 * directory.
 */
package cn.zalnevik.model;

public class FileInfo {
    public String path;
    public String name;
    public long length;
    public long time;
    public boolean directory;

    public FileInfo(String path, String name, long length, long time, boolean directory) {
        this.path = path;
        this.name = name;
        this.length = length;
        this.time = time;
        this.directory = directory;
    }
}
