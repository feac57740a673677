/*
 * Splits a local text file into chapters described by byte ranges. The constructor maps the whole
 * file read-only and detects its charset. getChapters first reads decoded lines to find heading
 * lines, then scans the raw bytes for '\n' to learn where each line starts. It then turns each
 * heading's line number into a "start,end" byte key. The offset-to-line and line-to-offset maps
 * are filled by buildLineIndex or rebuildLineMaps, and their getters return null until one of them
 * has run.
 */
package cn.zalnevik.page;

import android.util.Log;

import cn.zalnevik.sync.EncodingDetector;
import cn.zalnevik.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 对TXT进行章节划分
 */
public class TxtChapterParser {
    /**
     * Stays UTF-8 if opening or mapping the file throws, because detection then never runs.
     */
    private String charset = "UTF-8";
    
    /**
     * Stays 0 if the constructor failed. The byte scans then see no lines and getChapters returns
     * a single chapter keyed "0,0".
     */
    private int fileLength;
    private String filePath;
    /**
     * Null if mapping failed. The scans then read an all-zero array and find no newlines.
     */
    private MappedByteBuffer fileBuffer;
    /**
     * Key is the byte offset just after a '\n', value is that newline's 0-based count. For
     * "ab\ncd\n", offset 3 maps to 0 and offset 6 to 1.
     */
    private HashMap<Integer, Integer> offsetToLine;
    private HashMap<Integer, Integer> lineToOffset;
    
    public TxtChapterParser(String filePath) {
        this.filePath = FileUtils.cleanPath(filePath);
        try {
            File file = new File(this.filePath);
            long fileSize = file.length();
            // Closing the file after mapping is fine, since a MappedByteBuffer stays valid once
            // its channel is closed.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                fileBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            }
            fileLength = (int) fileSize;
            charset = EncodingDetector.getInstance().detect(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 匹配内容：“第?章/部分/节/回”、Chapter/分卷阅读
     */
    private List<cn.zalnevik.model2.Book> parseChapters() {
        // Each heading's progress temporarily holds its 0-based line number. On an I/O error the
        // headings found so far are returned.
        List<cn.zalnevik.model2.Book> chapters = new ArrayList<>(); // 当前目录
        int line = 0;
        try (FileInputStream fis = new FileInputStream(new File(filePath));
             InputStreamReader isr = new InputStreamReader(fis, charset);
             BufferedReader br = new BufferedReader(isr)) {
            String current = null;
            while ((current = br.readLine()) != null) {
                // Heading rule: under 25 characters, containing 第 and one of 章, 节, 回 or 部分.
                boolean fair = current.length() < 25 && current.contains("第") 
                        && (current.contains("章") || current.contains("节") || current.contains("回") || current.contains("部分"));
                boolean infin = current.length() < 20
                        && (current.startsWith("Chapter") || current.startsWith("分卷阅读"));
                if (fair || infin) {
                    cn.zalnevik.model2.Book chapter = new cn.zalnevik.model2.Book();
                    chapter.setTitle(current.trim());
                    chapter.setProgress(line);
                    chapters.add(chapter);
                }
                line++;
            }
            Log.e("TAGS", "ChapterHelper 总行数：" + line);
            return chapters;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    private List<Integer> buildLineIndex() {
        List<Integer> lineOffsets = new ArrayList<>();
        offsetToLine = new HashMap<>();
        lineToOffset = new HashMap<>();
        
        byte[] bytes = new byte[fileLength];
        if (fileBuffer != null) {
            // get() moves the buffer position to the end. Resetting it to 0 lets later scans read
            // from the start again.
            fileBuffer.get(bytes);
            ((Buffer) fileBuffer).position(0);
        }
        
        int pos = 0, lineNum = 0;
        while (pos < fileLength) {
            if (bytes[pos] == '\n') {
                int lineStart = pos + 1;
                lineOffsets.add(lineStart);
                offsetToLine.put(lineStart, lineNum);
                lineToOffset.put(lineNum, lineStart);
                lineNum++;
            }
            pos++;
        }
        
        return lineOffsets;
    }
    
    public HashMap<Integer, Integer> getOffsetToLine() {
		return offsetToLine;
	}
    
    public List<cn.zalnevik.model2.Book> getChapters() {
        // Headings must be parsed before the index is built, since the keys combine both.
        List<cn.zalnevik.model2.Book> chapters = parseChapters();
        List<Integer> lineOffsets = buildLineIndex();
        
        // With no headings, or a heading line beyond the index, the whole file becomes one chapter
        // "正文" keyed "0,fileLength".
        if (chapters.size() == 0 || lineOffsets.size() < chapters.get(chapters.size() - 1).getProgress()) {
            chapters = new ArrayList<>();
            cn.zalnevik.model2.Book chapter = new cn.zalnevik.model2.Book();
            chapter.setKey("0," + fileLength);
            chapter.setTitle("正文");
            chapter.setProgress(0);
            chapters.add(chapter);
        } else {
            for (int i = 0; i < chapters.size() - 1; i++) {
                int currentLine = chapters.get(i).getProgress();
                int nextLine = chapters.get(i + 1).getProgress();
                
                // A chapter starts at its heading line (the first also takes any text before it)
                // and ends where the next heading line starts.
                int currentOffset = currentLine == 0 || i == 0 ? 0 : lineOffsets.get(currentLine - 1);
                int nextOffset = lineOffsets.get(nextLine - 1);
                chapters.get(i).setKey(currentOffset + "," + nextOffset);
            }
            
            // The last chapter runs from its heading line to the end of the file. If it is the
            // only heading, it starts at 0 so any text before it is kept.
            int lineP = chapters.get(chapters.size() - 1).getProgress();
            int lFrom = lineP != 0 && chapters.size() > 1 ? lineOffsets.get(lineP - 1) : 0;
            int lTo = fileLength;
            chapters.get(chapters.size() - 1).setKey(lFrom + "," + lTo); 
        }
        
        // 更新进度至实际
        for (int i = 0; i < chapters.size(); i++) {
            // Progress is overwritten with the chapter's index 0..n-1, and every chapter is marked
            // downloaded.
            chapters.get(i).setProgress(i);
            chapters.get(i).setDownloaded(true);
        }
        
        return chapters;
    }

	/**
	 * Same newline scan as buildLineIndex, but it only refills the two maps for the getters.
	 */
	public void rebuildLineMaps() {
		offsetToLine = new HashMap<>();
        lineToOffset = new HashMap<>();
        
        byte[] bytes = new byte[fileLength];
        if (fileBuffer != null) {
            fileBuffer.get(bytes);
            ((Buffer) fileBuffer).position(0);
        }
        
        int pos = 0, lineNum = 0;
        while (pos < fileLength) {
            if (bytes[pos] == '\n') {
                offsetToLine.put(pos + 1, lineNum);
                lineToOffset.put(lineNum, pos + 1);
                lineNum++;
            }
            pos++;
        }
	}

	public HashMap<Integer, Integer> getLineToOffset() {
		return lineToOffset;
	}
}
