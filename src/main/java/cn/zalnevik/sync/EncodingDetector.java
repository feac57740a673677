/*
 * Picks a Java charset name for a text file from at most its first 64 KiB. detect(File) reads that
 * sample and notes whether the file continues past it. The byte-level detect checks for the UTF-8,
 * UTF-16LE and UTF-16BE byte order marks, then decodes the sample as strict UTF-8. Any malformed
 * sequence makes it answer GB18030. One lazily created shared instance is handed out, and it holds
 * no state between calls.
 */
package cn.zalnevik.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * 检测文本文件的编码：先看BOM，再严格按UTF-8解码，失败则为GB18030。
 */
public class EncodingDetector {
    private static final int SAMPLE_SIZE = 64 * 1024;
    private static EncodingDetector instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized EncodingDetector getInstance() {
        if (instance == null) {
            instance = new EncodingDetector();
        }
        return instance;
    }

    /**
     * @return Java字符集名称，文件无法读取时为UTF-8
     */
    public String detect(File file) {
        byte[] buffer = new byte[SAMPLE_SIZE];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            int read;
            // A single read may return fewer bytes than asked for, so reading continues until the
            // buffer is full or the stream ends.
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
                length += read;
            }
        } catch (IOException e) {
            return "UTF-8";
        }
        // The sample is marked as truncated only when the buffer filled and the file has more
        // bytes. An empty or short file is decoded whole, and an empty one comes out as UTF-8.
        boolean truncated = length == buffer.length && file.length() > length;
        return detect(buffer, length, truncated);
    }

    String detect(byte[] data, int length, boolean truncated) {
        // The marks are tested in order: three bytes for UTF-8, then two bytes for each byte order
        // of UTF-16.
        if (length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // 样本被截断时，末尾可能是不完整的多字节字符，去掉最多3个字节
        int end = length;
        // Example: a sample ending E4 B8 drops B8 as a continuation byte, then E4 as a lead byte,
        // so 2 bytes go. A complete final character can be dropped too, which only shortens the
        // checked range.
        if (truncated) {
            int back = 0;
            while (back < 3 && end > 0 && (data[end - 1] & 0xC0) == 0x80) {
                end--;
                back++;
            }
            if (end > 0 && (data[end - 1] & 0xC0) == 0xC0) {
                end--;
            }
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            // REPORT makes the first malformed or unmappable sequence throw instead of being
            // replaced, which is what routes the file to GB18030.
            decoder.decode(ByteBuffer.wrap(data, 0, end));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GB18030";
        }
    }
}
