/*
 * Tests FtpClientUtils against a DroneFtp server that each test starts on the drone.host address,
 * serving a temporary folder. Each test connects, works and disconnects inside try-with-resources,
 * so the server is closed even when an assertion fails. The sync tests check that files already in
 * SAVE_PATH/.picture are not fetched again, and that an entry that cannot be downloaded leaves
 * nothing behind. The upload tests check that a folder tree keeps its layout and that a missing
 * file returns false. The last test checks that the client stays unconnected when no server runs
 * or the server refuses the login.
 */
package com.valdelix.baselibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import drone.DroneFtp;

/** The drone's picture folder mirrored over FTP into SAVE_PATH/.picture, against the stand-in's FTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FtpClientUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The address given to DroneFtp.start, read from a JVM system property rather than from the
     * app.
     */
    private final String host = System.getProperty("drone.host");

    /**
     * UTF-8 both ways, so text written and read back compares equal.
     */
    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void syncCopiesOnlyPicturesNotYetInTheFolder() throws Exception {
        File root = tmp.newFolder("drone");
        try (Closeable ftp = DroneFtp.start(host, DroneFtp.PORT, root, null)) {
            File remote = new File(root, "picture");
            write(new File(remote, "a.jpg"), "photo a");
            write(new File(remote, "b.jpg"), "photo b");
            assertTrue(FtpClientUtils.connect());
            FtpClientUtils.syncPicture();
            File local = new File(BaseApplication.SAVE_PATH, ".picture");
            assertEquals("photo a", read(new File(local, "a.jpg")));
            assertEquals("photo b", read(new File(local, "b.jpg")));

            // The local a.jpg is changed; the next sync must leave it alone, so files already
            // present are skipped by name, not compared by content.
            write(new File(local, "a.jpg"), "kept");
            write(new File(remote, "c.jpg"), "photo c");
            FtpClientUtils.syncPicture();
            assertEquals("kept", read(new File(local, "a.jpg")));
            assertEquals("photo c", read(new File(local, "c.jpg")));
            // Only a, b and c: the sync writes nothing else into the folder.
            assertEquals(3, local.list().length);
            FtpClientUtils.disconnect();
        }
    }

    @Test
    public void aFailedDownloadLeavesNoFileToSkipLater() throws Exception {
        File root = tmp.newFolder("drone");
        try (Closeable ftp = DroneFtp.start(host, DroneFtp.PORT, root, null)) {
            // A folder where a picture file is expected cannot be downloaded as a file; no partial
            // entry may stay behind, or later syncs would skip it.
            new File(root, "picture/folder").mkdirs();
            assertTrue(FtpClientUtils.connect());
            FtpClientUtils.syncPicture();
            assertFalse(new File(BaseApplication.SAVE_PATH, ".picture/folder").exists());
            FtpClientUtils.disconnect();
        }
    }

    @Test
    public void uploadKeepsTheFolderLayout() throws Exception {
        File root = tmp.newFolder("drone");
        File album = tmp.newFolder("album");
        write(new File(tmp.newFolder("album", "a"), "1.jpg"), "one");
        write(new File(tmp.newFolder("album", "b"), "2.jpg"), "two");
        write(new File(album, "3.jpg"), "three");
        try (Closeable ftp = DroneFtp.start(host, DroneFtp.PORT, root, null)) {
            assertTrue(FtpClientUtils.connect());
            // The album folder itself is created under the server root, with its subfolders and
            // files below it.
            assertTrue(FtpClientUtils.upload(album, "\\"));
            assertEquals("one", read(new File(root, "album/a/1.jpg")));
            assertEquals("two", read(new File(root, "album/b/2.jpg")));
            assertEquals("three", read(new File(root, "album/3.jpg")));
            FtpClientUtils.disconnect();
        }
    }

    @Test
    public void uploadOfAMissingFileFails() throws Exception {
        try (Closeable ftp = DroneFtp.start(host, DroneFtp.PORT, tmp.newFolder("drone"), null)) {
            assertTrue(FtpClientUtils.connect());
            assertFalse(FtpClientUtils.upload(new File(tmp.getRoot(), "missing.jpg"), "\\"));
            FtpClientUtils.disconnect();
        }
    }

    @Test
    public void noServerOrRefusedLoginLeavesItUnconnected() throws Exception {
        // No server is running yet, so connect fails and isConnected stays false.
        assertFalse(FtpClientUtils.connect());
        assertFalse(FtpClientUtils.isConnected());
        // The last argument makes the server refuse the client's login.
        try (Closeable ftp = DroneFtp.start(host, DroneFtp.PORT, tmp.newFolder("drone"), "secret")) {
            assertFalse(FtpClientUtils.connect());
            assertFalse(FtpClientUtils.isConnected());
        }
    }
}
