/*
 * Reads a whole InputStream into a String or a byte array, and closes a Closeable while swallowing
 * its error. Each reader takes ownership of the stream: it returns null for a null stream or on an
 * IOException, and closes the stream in its finally block. Text is decoded with the platform
 * default charset, and everything read is held in memory at once.
 */
package cn.zalnevik.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
  public static String readTextLines(InputStream stream) {
    if (stream == null) {
      return null;
    } else {
      StringBuilder builder = new StringBuilder();

      try {
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);

        String line;
        while ((line = reader.readLine()) != null) {
          // Each line is prefixed with a newline and the first one is removed below, so lines "a"
          // and "b" give "a\nb" with no trailing newline; an empty stream gives "".
          builder.append("\n").append(line);
        }

        reader.close();
        String text = builder.toString();
        if (text.startsWith("\n")) {
          text = text.substring(1);
        }

        return text;
      } catch (IOException e) {
        return null;
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }
  }

  public static byte[] readAllBytes(InputStream stream) {
    if (stream == null) {
      return null;
    } else {
      try {
        BufferedInputStream input = new BufferedInputStream(stream);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        // Reads 1024 bytes at a time until read returns -1, collecting them in memory.
        for (int read = -1; (read = input.read(buffer)) != -1; output.write(buffer, 0, read)) {
          ;
        }

        byte[] bytes = output.toByteArray();

        input.close();
        output.close();
        return bytes;
      } catch (IOException e) {
        return null;
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }
  }

  public static String readTextSkippingComments(InputStream stream) {
    if (stream == null) {
      return null;
    } else {
      StringBuilder builder = new StringBuilder();

      try {
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);

        String line;
        while ((line = reader.readLine()) != null) {
          // Lines whose trimmed text starts with "/" are dropped and the rest are joined with no
          // separator, so lines "a", " /x" and "b" give "ab".
          if (!line.trim().startsWith("/")) {
            builder.append(line);
          }
        }

        reader.close();
        return builder.toString();
      } catch (IOException e) {
        return null;
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }
  }

  /**
   * Closes c if it is not null; a failure to close is only printed.
   */
  public static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
