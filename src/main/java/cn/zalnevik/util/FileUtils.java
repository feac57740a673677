package cn.zalnevik.util;

import android.graphics.Bitmap;
import android.net.Uri;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.model.FileInfo;
import cn.zalnevik.web.ResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
  public static byte[] readFileBytes(String path) {
    // Null when neither ResourceStore nor the file system yields a stream, or when reading fails.
    return StreamUtils.readAllBytes(openFileStream(path));
  }

  public static String getFileInfoJson(String path) {
    File file = new File(path);
    // Null for a missing path; otherwise an object with keys path, name, length, time and dir
    // built by toFileInfo and toJsonObject.
    return !file.exists() ? null : toJsonObject(toFileInfo(file)).toString();
  }

  public static void touchFile(File file) throws IOException {
    // A missing file is left alone; when setting the time directly fails, rewriting a byte in
    // place makes the system update it instead.
    if (file.exists() && !file.setLastModified(System.currentTimeMillis())) {
      rewriteLastByte(file);
    }
  }

  // Rewrites the last byte in place so the modification time gets updated
  public static void rewriteLastByte(File file) throws IOException {
    long length = file.length();
    // An empty file has no byte to rewrite, so it is deleted and recreated to get a new time.
    if (length == 0L) {
      recreateEmptyFile(file);
    } else {
      // Mode "rwd" writes content to storage synchronously; writing back the byte just read leaves
      // the contents unchanged.
      RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
      try {
        randomAccessFile.seek(length - 1L);
        byte lastByte = randomAccessFile.readByte();
        randomAccessFile.seek(length - 1L);
        randomAccessFile.write(lastByte);
      } finally {
        randomAccessFile.close();
      }
    }
  }

  private static void recreateEmptyFile(File file) throws IOException {
    // Throws if either step fails; when the delete succeeds but creation fails, no file remains.
    if (!file.delete() || !file.createNewFile()) {
      throw new IOException("Error recreate zero-size file " + file);
    }
  }

  public static String formatFileSize(long size) {
    // Pattern "#.#" keeps at most one decimal and drops a trailing zero.
    DecimalFormat format = new DecimalFormat("#.#");
    // Sentinels -3, -2 and -1 select localized labels; -2 is what listDirectory stores for
    // directories. Other sizes scale by 1024: 1023 gives "1023B", 1536 gives 1536/1024 = 1.5 so
    // "1.5K", and 1048576 gives "1M". Math.abs lets other negatives format with a sign, so -2048
    // gives "-2K".
    return size == -3L
        ? ResourceUtil.getStringById(R.string.string_un_knowsize)
        : (
            size == -2L
                ? ResourceUtil.getStringById(R.string.string_dir)
                : (
                    size == -1L
                        ? ResourceUtil.getStringById(R.string.string_no_size)
                        : (
                            Math.abs(size) < 1024L
                                ? format.format((double) size) + "B"
                                : (
                                    (Math.abs(size) < 1048576L
                                                ? format.format((double) size / 1024.0D) + "K"
                                                : (
                                                    Math.abs(size) < 1073741824L
                                                        ? format.format((double) size / 1048576.0D) + "M"
                                                        : format.format((double) size / 1.073741824E9D) + "G"
                                                )
                                            )
                                )
                        )
                )
        );
  }

  public static List<ChapterItem> listSortedFiles(String path) {
    // Strips scheme prefixes and URL-decodes first, then lists with no directory URL prefix,
    // oldest first.
    return listDirectory(cleanPath(path), "", "", true);
  }

  public static List<ChapterItem> listDirectory(String dirPath, String dirUrlPrefix, String localPath, boolean ascending) {
    ArrayList<ChapterItem> items = new ArrayList<>();
    File[] files;
    // listFiles returns null for a non-directory or unreadable path, which leaves the list empty.
    if ((files = (new File(dirPath)).listFiles()) != null) {
      File[] entries;
      int count = (entries = files).length;

      for (int index = 0; index < count; ++index) {
        File file = entries[index];
        ChapterItem item = new ChapterItem();
        String name;
        int position;
        String url;
        if (file.isDirectory()) {
          name = file.getName();
          url = dirUrlPrefix + "file://" + file.getAbsolutePath();
          // Position 0 marks a directory and 1 a file.
          position = 0;
        } else {
          name = file.getName();
          url = "file://" + file.getAbsolutePath();
          position = 1;
        }

        item.setUrl(name);
        item.setTitle(url);
        long lastModified = file.lastModified();
        item.setTimestamp(lastModified);
        item.setLocalPath(localPath);
        item.setPosition(position);
        // Directories get -2, which formatFileSize shows as its directory label; files get their
        // byte length.
        item.skipTimestamp(file.isDirectory() ? -2L : file.length());
        items.add(item);
      }
    }

    // Order depends only on last-modified time; Collections.sort is stable, so entries with equal
    // times keep their listing order.
    sortByTime(items, ascending);
    return items;
  }

  public static String readRawResource(int resId) {
    StringBuilder builder = new StringBuilder();

    // Each line is appended with a trailing newline, so non-empty results end in one; on an
    // IOException the trace is printed and whatever was read so far is returned.
    try {
      InputStream stream = openRawResource2(resId);
      InputStreamReader streamReader = new InputStreamReader(stream);
      BufferedReader reader = new BufferedReader(streamReader);

      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        builder.append("\n");
      }

      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return builder.toString();
  }

  public static InputStream openRawResource2(int resId) {
    return App.getAppContext().getResources().openRawResource(resId);
  }

  public static List<ChapterItem> sortByTime(List<ChapterItem> items, boolean ascending) {
    // Ascending puts the older timestamp first; descending swaps both results so newer entries
    // come first. The list is sorted in place and also returned.
    final int greaterResult = ascending ? 1 : -1;
    final int lessResult = ascending ? -1 : 1;
    Collections.sort(items, new Comparator<ChapterItem>() {
      @Override
      public int compare(ChapterItem first, ChapterItem second) {
        if (first.getTimestamp() > second.getTimestamp()) {
          return greaterResult;
        } else {
          return first.getTimestamp() == second.getTimestamp() ? 0 : lessResult;
        }
      }
    });
    return items;
  }

  public static InputStream openFileStream(String path) {
    String url = "file://" + path;
    ResourceResponse response = ResourceStore.getInstance().open2(url);
    if (response != null) {
      return response.stream;
    } else {
      File file;
      if ((file = new File(path)).exists()) {
        try {
          return new FileInputStream(file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // Null when the file is missing or cannot be opened; a non-null stream is the caller's to
      // close.
      return null;
    }
  }

  public static void writeTextFile(String path, String text) {
    if (ensureParentDir(path)) {
      writeText(path, text, false);
    }
  }

  public static String cleanPath(String path) {
    return UrlUtil.decodeUrl(path.replace("picture:", "").replace("file://", ""));
  }

  public static String readFileText(String path) {
    InputStream stream;
    return (stream = openFileStream(path)) == null ? null : StreamUtils.readTextLines(stream);
  }

  private static boolean ensureParentDir(String path) {
    return ensureDirectory(new File(path).getParent());
  }

  public static boolean ensureDirectory(String path) {
    File dir;
    // An existing path counts as success even if it is a plain file; only a failed mkdirs shows
    // the toast and returns false.
    if (!(dir = new File(path)).exists() && !dir.mkdirs()) {
      ToastUtil.showLongToast(R.string.save_file_fail_message);
      return false;
    } else {
      return true;
    }
  }

  public static void writeText(String path, String text, boolean append) {
    // getBytes() encodes with the platform default charset.
    writeBytesAppend(path, text.getBytes(), append);
  }

  public static boolean deletePath(String path) {
    return deleteRecursively(new File(path));
  }

  public static boolean deleteRecursively(File file) {
    try {
      // A plain file is deleted directly; null or missing paths fall through to false.
      if (file != null && file.isFile()) {
        return file.delete();
      }

      if (file != null && file.isDirectory()) {
        File[] children;
        // Children are removed depth-first and their results ignored; only the final delete of
        // this directory decides the return value, and it fails while any child is left inside.
        if ((children = file.listFiles()) == null || children.length == 0) {
          return file.delete();
        }

        for(int index = 0; index < children.length; ++index) {
          deleteRecursively(children[index]);
        }

        return file.delete();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public static boolean saveStreamToFile(String path, InputStream stream) {
    // A null stream gives false without touching the file system; a non-null stream is closed in
    // the finally block on every path, including a failed directory creation.
    if (stream == null) {
      return false;
    } else {
      try {
        if (ensureParentDir(path)) {
          BufferedInputStream input = new BufferedInputStream(stream);
          FileOutputStream fileOutput = new FileOutputStream(path);
          BufferedOutputStream output = new BufferedOutputStream(fileOutput);
          try {
            byte[] buffer = new byte[1024];

            // Copies 1024 bytes at a time until read returns -1; the file output is closed again
            // in the finally so it is released even if copying throws.
            for (int read = -1; (read = input.read(buffer)) != -1; output.write(buffer, 0, read)) {
              ;
            }

            input.close();
            output.close();
            return true;
          } finally {
            fileOutput.close();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }

      // Reached only when ensureParentDir fails.
      return false;
    }
  }

  public static boolean copyDirectory(String sourcePath, String targetPath) {
    try {
      File targetDir = new File(targetPath);
      if (!targetDir.exists() && !targetDir.mkdirs()) {
        return false;
      }

      // list() returns null for a missing or non-directory source, which throws inside the try and
      // makes the method return false.
      for (String childName : new File(sourcePath).list()) {
        File child;
        if (sourcePath.endsWith(File.separator)) {
          child = new File(sourcePath + childName);
        } else {
          child = new File(sourcePath + File.separator + childName);
        }

        // Files are copied byte for byte into targetPath; subdirectories recurse, and a failed
        // nested copy does not change this call's true result.
        if (child.exists()) {
          if (!child.isDirectory()) {
            FileInputStream input = new FileInputStream(child);
            try {
              FileOutputStream output = new FileOutputStream(targetPath + "/" + child.getName());
              try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                  output.write(buffer, 0, read);
                }
                output.flush();
              } finally {
                output.close();
              }
            } finally {
              input.close();
            }
          } else {
            copyDirectory(sourcePath + "/" + childName, targetPath + "/" + childName);
          }
        }
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public static void writeBytes(String path, byte[] bytes) {
    // ensureParentDir runs here and again inside writeBytesAppend; the file is overwritten, not
    // appended to.
    if (ensureParentDir(path)) {
      writeBytesAppend(path, bytes, false);
    }
  }

  public static void writeBytesAppend(String path, byte[] bytes, boolean append) {
    if (ensureParentDir(path)) {
      try {
        // Append true adds to the end and false truncates first; errors are printed and not
        // reported to the caller.
        FileOutputStream output = new FileOutputStream(path, append);
        try {
          output.write(bytes);
        } finally {
          output.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Keys match listDirectoryJson, so single-file and directory results share one shape; a
   * JSONException leaves only the keys put before it.
   */
  private static JSONObject toJsonObject(FileInfo info) {
    JSONObject object = new JSONObject();

    try {
      object.put("path", info.path);
      object.put("name", info.name);
      object.put("length", info.length);
      object.put("time", info.time);
      object.put("dir", info.directory);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return object;
  }

  private static FileInfo toFileInfo(File file) {
    String absolutePath = file.getAbsolutePath();
    String name = file.getName();
    long length = file.length();
    long lastModified = file.lastModified();
    boolean directory = file.isDirectory();
    return new FileInfo(absolutePath, name, length, lastModified, directory);
  }

  public static boolean fileExists(String path) {
    return (new File(path)).exists();
  }

  public static boolean renameFile(String path, String newName) {
    File file = new File(path);
    String parent;
    // The new name is joined to the original parent directory; false for a missing file or a
    // failed rename.
    return file.exists()
        && file.renameTo(new File((parent = file.getParent()) + "/" + newName));
  }

  public static void copyUriToFile(String path, Uri uri) {
    try {
      // An exception from opening the URI is printed and nothing is written; saveStreamToFile
      // closes the stream it receives.
      saveStreamToFile(
          path, App.getAppContext().getContentResolver().openInputStream(uri)
      );
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static void saveBitmapToCache(String key, Bitmap bitmap) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Compressed as JPEG at quality 100 into memory before any file is touched.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
    byte[] bytes = buffer.toByteArray();
    // The file name comes from key.hashCode(), so keys with the same hash share one icon file and
    // the later save overwrites it.
    String iconPath = String.format(StoragePaths.iconPathPattern, key.hashCode());
    // Nothing is written if the icon directory cannot be created.
    if (StoragePaths.ensureDirectory(StoragePaths.iconDir)) {
      FileOutputStream output = null;

      try {
        output = new FileOutputStream(new File(iconPath));
        output.write(bytes);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (output != null) {
          try {
            output.flush();
            output.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

      }
    }
  }

  public static String listDirectoryJson(String path) {
    JSONArray array = new JSONArray();

    try {
      // A JSONException ends the loop, and the array holds only the entries added before it.
      for (FileInfo info : listFileInfos(path)) {
        JSONObject object = new JSONObject();
        object.put("path", info.path);
        object.put("name", info.name);
        object.put("length", info.length);
        object.put("time", info.time);
        object.put("dir", info.directory);
        array.put(object);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return array.toString();
  }

  public static List<FileInfo> listFileInfos(String path) {
    ArrayList<FileInfo> infos = new ArrayList<>();
    File[] files;
    // Empty list when the path is not a listable directory.
    if ((files = new File(path).listFiles()) != null) {
      int count = files.length;

      for(int index = 0; index < count; ++index) {
        File file = files[index];
        infos.add(toFileInfo(file));
      }
    }

    return infos;
  }
}
