/*
 * Builds a small MHTML web archive with JavaMail, holding an HTML page, a PNG, a GIF and a script,
 * each tagged with a Content-Location, and hands its path to ImageSaver. One test splits the whole
 * archive into a folder named after the archive under the picture meta directory. The other saves
 * a single image by URL into the pictures directory. Comparing the saved files byte for byte with
 * the PNG and GIF arrays shows the base64 parts were decoded.
 */
package cn.zalnevik.cache.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.config.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    private static final String PAGE = "http://site.example/page.html";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0};

    /** Writes a web archive as WebView.saveWebArchive does: a multipart/related MHTML message. */
    private File writeArchive(String name) throws Exception {
        // multipart/related is the MHTML container; the HTML page comes first and the resources
        // follow.
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(part("<html><img src=\"img/a.png\"></html>", "text/html", PAGE));
        related.addBodyPart(part(PNG, "image/png", "http://site.example/img/a.png"));
        related.addBodyPart(part(GIF, "image/gif", "http://site.example/img/b.gif"));
        related.addBodyPart(part("var x=1;", "application/javascript", "http://site.example/app.js"));
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setContent(related);
        // saveChanges fills in the message headers, such as the MIME version and the content type
        // with its boundary, before the message is written.
        message.saveChanges();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }
        return file;
    }

    /**
     * Binary content goes through a ByteArrayDataSource sent as base64 so the bytes survive as
     * text, while strings are set with their MIME type. Each part carries its resource URL in
     * Content-Location, the location the saver matches image URLs against.
     */
    private MimeBodyPart part(Object content, String type, String location) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        if (content instanceof byte[]) {
            part.setDataHandler(new javax.activation.DataHandler(
                    new javax.mail.util.ByteArrayDataSource((byte[]) content, type)));
            part.setHeader("Content-Transfer-Encoding", "base64");
        } else {
            part.setContent(content, type);
        }
        part.setHeader("Content-Location", location);
        return part;
    }

    /** Saving all page images splits the archive: every resource but the page and scripts. */
    @Test
    public void pageArchiveSplitIntoImages() throws Exception {
        File archive = writeArchive("page.mht");
        ImageSaver saver = new ImageSaver(RuntimeEnvironment.getApplication());

        assertTrue(saver.saveMhtmlResources(PAGE, archive.getPath()));

        // The output folder takes the archive's file name, page.mht.
        File dir = new File(StoragePaths.pictureMetaDir, "page.mht");
        assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "a.png").toPath()));
        assertArrayEquals(GIF, Files.readAllBytes(new File(dir, "b.gif").toPath()));
        // The script and the page itself are skipped, and the archive file is deleted once it has
        // been split.
        assertFalse(new File(dir, "app.js").exists());
        assertFalse(new File(dir, "page.html").exists());
        assertFalse(archive.exists());
    }

    /** Saving one image takes the part whose location is the image URL. */
    @Test
    public void oneImageSavedFromArchive() throws Exception {
        File archive = writeArchive("one.mht");
        ImageSaver saver = new ImageSaver(RuntimeEnvironment.getApplication());

        assertTrue(saver.saveMhtmlFile("http://site.example/img/b.gif", archive.getPath()));

        // The file name comes from the last path segment of the image URL, and no other part is
        // written.
        assertArrayEquals(GIF, Files.readAllBytes(new File(StoragePaths.picturesDir, "b.gif").toPath()));
        assertFalse(new File(StoragePaths.picturesDir, "a.png").exists());
        assertFalse(saver.saveMhtmlFile("http://site.example/img/b.gif", archive.getPath()));
    }
}
