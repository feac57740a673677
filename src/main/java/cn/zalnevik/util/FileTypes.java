/*
 * Classifies paths and URLs by extension to pick a MIME type or a handling category. Path-based
 * methods go through getExtension, which lowercases and calls parseExtension to cut off fragment,
 * query and leading directories before taking the extension; the result is then looked up in one
 * of the fixed lowercase sets. Methods that take an extension compare it exactly as given, so
 * callers must pass it lowercased. The sets overlap (mp4, ogg, m3u and m3u8 are in both the media
 * and video sets), so one path can satisfy several checks.
 */
package cn.zalnevik.util;

import android.text.TextUtils;

import java.util.HashSet;

public class FileTypes {
  /**
   * Each set is filled once by an instance initializer of an anonymous HashSet subclass; lookups
   * are exact and case-sensitive.
   */
  private static final HashSet imageExts = new HashSet() {
    {
      this.add("jpg");
      this.add("jpeg");
      this.add("gif");
      this.add("png");
      this.add("webp");
      this.add("bmp");
      this.add("ico");
    }
  };
  private static final HashSet mediaExts = new HashSet() {
    {
      this.add("mp4");
      this.add("m3u");
      this.add("m3u8");
      this.add("mp3");
      this.add("ogg");
      this.add("aac");
      this.add("m4a");
      this.add("wav");
    }
  };
  private static final HashSet textExts = new HashSet() {
    {
      this.add("html");
      this.add("htm");
      this.add("mht");
      this.add("txt");
      this.add("js");
      this.add("css");
    }
  };
  private static final HashSet shtmlExts = new HashSet() {
    {
      this.add("html");
      this.add("htm");
      this.add("xhtml");
      this.add("php");
    }
  };
  private static final HashSet videoExts = new HashSet() {
    {
      this.add("mp4");
      this.add("m4v");
      this.add("m3u");
      this.add("m3u8");
      this.add("ogg");
    }
  };
  private static final HashSet audioExts = new HashSet() {
    {
      this.add("mp3");
      this.add("ogg");
      this.add("aac");
      this.add("m4a");
      this.add("wav");
    }
  };
  private static final HashSet archiveExts = new HashSet() {
    {
      this.add("apk");
      this.add("flv");
      this.add("avi");
      this.add("rmvb");
      this.add("3gp");
      this.add("xls");
      this.add("xlsx");
      this.add("doc");
      this.add("docx");
      this.add("wma");
      this.add("ape");
      this.add("flac");
      this.add("rar");
      this.add("zip");
      this.add("7z");
    }
  };

  public static String getExtension(String path) {
    // Lowercasing here is what lets the path-based checks match the lowercase sets; null maps to
    // an empty extension, which is in no set.
    return path == null ? "" : parseExtension(path.toLowerCase());
  }

  public static String parseExtension(String path) {
    if (TextUtils.isEmpty(path)) {
      return "";
    } else {
      // strip the fragment and the query, then keep the last path segment
      int index = path.indexOf(35);
      // Only a position greater than zero counts, so a string that begins with the fragment marker
      // keeps it rather than being emptied; the query check below behaves the same way.
      if (index > 0) {
        path = path.substring(0, index);
      }

      index = path.indexOf(63);
      if (index > 0) {
        path = path.substring(0, index);
      }

      // Only the last segment is searched for the extension from here on.
      index = path.lastIndexOf(47);
      if (index >= 0) {
        path = path.substring(index + 1);
      }

      // The extension is the text after the last separator in that segment; a segment without one,
      // or an empty last segment, yields "".
      return path.isEmpty() ? "" : ((index = path.lastIndexOf(46)) >= 0 ? path.substring(index + 1) : "");
    }
  }

  public static String getMimeType(String path) {
    if (isApk(path)) {
      return "application/vnd.android.package-archive";
    } else if (isVideo(path)) {
      return "video/*";
    } else if (isAudio(path)) {
      return "audio/*";
    } else if (isImage(path)) {
      return "image/*";
    } else {
      return isText(path) ? "text/*" : "*/*";
    }
  }

  public static boolean isApk(String path) {
    return "apk".equals(getExtension(path));
  }

  public static boolean isAudio(String path) {
    return audioExts.contains(getExtension(path));
  }

  public static boolean isM3u(String path) {
    // A substring test, so both m3u and m3u8 match, as would any other extension containing those
    // letters.
    return getExtension(path).contains("m3u");
  }

  public static boolean isImageExtension(String extension) {
    return imageExts.contains(extension);
  }

  public static boolean isImage(String path) {
    return isImageExtension(getExtension(path));
  }

  /**
   * Known means in the image, media, text or archive set; m4v is only in the video set, so it is
   * not known here.
   */
  public static boolean isKnownFile(String path) {
    String extension = getExtension(path);
    return isImageExtension(extension)
        || isMediaExtension(extension)
        || isTextExtension(extension)
        || isArchiveExtension(extension);
  }

  public static boolean isMediaExtension(String extension) {
    return mediaExts.contains(extension);
  }

  public static boolean isMedia(String path) {
    return isMediaExtension(getExtension(path));
  }

  public static boolean isJsExtension(String extension) {
    return "js".equals(extension);
  }

  public static boolean isJs(String path) {
    return isJsExtension(getExtension(path));
  }

  public static boolean isCssOrTtfExtension(String extension) {
    return "css".equals(extension) || "ttf".equals(extension);
  }

  public static boolean isCssOrTtf(String path) {
    return isCssOrTtfExtension(getExtension(path));
  }

  /**
   * Takes an extension, not a path; true for any non-empty extension other than js, css, ttf or an
   * image type, for example "mp4" or "html".
   */
  public static boolean isOtherResource(String extension) {
    return !TextUtils.isEmpty(extension)
        && !isJsExtension(extension)
        && !isCssOrTtfExtension(extension)
        && !isImageExtension(extension);
  }

  public static boolean isTextExtension(String extension) {
    return textExts.contains(extension);
  }

  public static boolean isText(String path) {
    return isTextExtension(getExtension(path));
  }

  public static boolean isArchiveExtension(String extension) {
    return archiveExts.contains(extension);
  }

  public static boolean isArchive(String path) {
    return isArchiveExtension(getExtension(path));
  }

  public static boolean isVideoExtension(String extension) {
    return videoExts.contains(extension);
  }

  public static boolean isVideo(String path) {
    // Same lookup as isVideoExtension, applied to the lowercased extension of the path.
    return videoExts.contains(getExtension(path));
  }
}
