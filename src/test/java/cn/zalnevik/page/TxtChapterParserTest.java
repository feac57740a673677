/*
 * Tests how TxtChapterParser splits a text file into chapters whose keys are "start,end" byte
 * offsets. write stores a text in a given charset in a temporary file, and range reads a key's
 * bytes back so a chapter can be compared with its exact source text. The cases cover Chinese
 * headings in GBK with a preface, English headings from the first line in UTF-8, and a text with
 * no heading at all.
 */
package cn.zalnevik.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.model2.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TxtChapterParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String text, String charset) throws IOException {
        // The name is fixed, and newFile fails if it already exists, so each test may call write
        // only once.
        File file = folder.newFile("book.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
        return file;
    }

    /**
     * Parses the "start,end" key and decodes exactly the bytes from start up to end in the given
     * charset.
     */
    private static String range(File file, String key, String charset) throws IOException {
        String[] parts = key.split(",");
        int start = Integer.parseInt(parts[0]);
        byte[] data = new byte[Integer.parseInt(parts[1]) - start];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(data);
        }
        return new String(data, charset);
    }

    @Test
    public void chaptersRunFromTheirHeadingToTheNextHeading() throws IOException {
        String preface = "序言：这是开头的话。\n";
        String first = "第一章 出门\n他走出了家门。\n天很蓝。\n";
        String second = "第二章 回家\n他回到了家。\n";
        // Only the two "第…章" lines are headings. The preface line before them is not.
        File file = write(preface + first + second, "GBK");

        List<Book> chapters = new TxtChapterParser("file://" + file.getPath()).getChapters();

        assertEquals(2, chapters.size());
        assertEquals("第一章 出门", chapters.get(0).getTitle());
        assertEquals("第二章 回家", chapters.get(1).getTitle());
        // the preface stays with the first chapter, and the GBK text is decoded as such
        assertEquals(preface + first, range(file, chapters.get(0).getKey(), "GB18030"));
        // Chapter 2 runs from its heading to the end of the file.
        assertEquals(second, range(file, chapters.get(1).getKey(), "GB18030"));
        // The second chapter carries progress 1 and is marked downloaded.
        assertEquals(1, chapters.get(1).getProgress());
        assertTrue(chapters.get(1).isDownloaded());
    }

    @Test
    public void headingOnTheFirstLineStartsAtZero() throws IOException {
        String first = "Chapter 1\nline one\n";
        String second = "Chapter 2\nline two\n";
        File file = write(first + second, "UTF-8");

        List<Book> chapters = new TxtChapterParser(file.getPath()).getChapters();

        // A heading on the very first line starts chapter 1 at byte 0. Each chapter ends where the
        // next heading begins.
        assertEquals(first, range(file, chapters.get(0).getKey(), "UTF-8"));
        assertEquals(second, range(file, chapters.get(1).getKey(), "UTF-8"));
    }

    @Test
    public void textWithoutHeadingsIsOneChapter() throws IOException {
        File file = write("just some text\nwithout any heading\n", "UTF-8");

        List<Book> chapters = new TxtChapterParser(file.getPath()).getChapters();

        // A text without any heading becomes one chapter titled "正文", spanning from byte 0 to the
        // file's full length.
        assertEquals(1, chapters.size());
        assertEquals("正文", chapters.get(0).getTitle());
        assertEquals("0," + file.length(), chapters.get(0).getKey());
    }
}
