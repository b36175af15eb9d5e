/*
 * Tests the music merge and the MP3 decoding helpers under Robolectric. The first test uses the
 * ffmpeg command line to build a 2 s video and a 5 s 440 Hz sine mp3 and points RecordManager and
 * VideoManager at them. It then calls the encoder listener's prepared, stopped and released
 * callbacks in that order and waits for the plain recording to disappear. mp3() registers a fake
 * audio track and a copying decoder with Robolectric's shadows, so Mp3Decoder and Mp3ToPcmUtils
 * read 4096 bytes with no real file. The other tests check that decoding stops, and that a file
 * with no audio or a missing output folder ends without throwing.
 */
package com.valdelix.baselibrary.egl.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.valdelix.baselibrary.activity.VideoPlayFilterActivityTest;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BaseApplicationTest;
import com.valdelix.baselibrary.egl.encoder.MediaEncoder;
import com.valdelix.baselibrary.utils.Mp3Decoder;
import com.valdelix.baselibrary.utils.Mp3ToPcmUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music recording: once the recorder has released the recording, VideoManager merges the music
 * into it (FFmpegJni, handed on to ffmpeg). Robolectric's encoder writes no playable mp4, so the
 * recording and the music are made by ffmpeg, and the recorder's reports are given by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VideoManagerMusicTest {

    /**
     * A fresh folder per test for the generated media and the decode targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theMusicIsMergedIntoTheRecordingOnceItIsReleased() throws Exception {
        File video = new File(tmp.getRoot(), "recording.mp4");
        File music = new File(tmp.getRoot(), "music.mp3");
        // 2 s of a 64x64 test pattern at 10 fps in yuv420p, written before setOutputPath points
        // the recorder at it.
        VideoPlayFilterActivityTest.run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=64x64:rate=10", "-t", "2", "-pix_fmt", "yuv420p", video.getPath());
        // A 5 s sine tone, longer than the video it is merged into.
        VideoPlayFilterActivityTest.run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=5", music.getPath());
        RecordManager.getInstance().setOutputPath(video.getPath());
        VideoManager.getInstance().setMergeMusicPath(music.getPath());
        // The listener VideoManager registers with its encoder, read by reflection so the test can
        // call its callbacks with no encoder running.
        MediaEncoder.MediaEncoderListener recorder = ReflectionHelpers.getField(VideoManager.getInstance(), "mEncoderListener");
        recorder.onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the merged file is named a second on
        recorder.onStopped(null);
        recorder.onReleased(null);

        // A 20 s ceiling in nanoseconds, checked on each 20 ms poll.
        long end = System.nanoTime() + 20_000_000_000L;
        while (video.exists()) { // the plain recording goes once the merge has succeeded
            assertTrue("waited for the merge", System.nanoTime() < end);
            Thread.sleep(20);
        }
        // The merged file is found by its GL_ prefix in SAVE_PATH, and exactly one must exist.
        File[] merged = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.startsWith("GL_"));
        assertEquals(1, merged.length);
        // ffprobe prints one codec_type per stream, so "video\naudio" means the picture was kept
        // and one audio stream was added.
        assertEquals("video\naudio", VideoPlayFilterActivityTest.run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type", "-of", "csv=p=0", merged[0].getPath()));
    }

    /** An mp3 of 4096 bytes in 1 KB samples, which Robolectric's extractor and a copying decoder read. */
    private String mp3() {
        // The same name as the first test's mp3, but never written here; the extractor shadow
        // serves the data for this path.
        String path = new File(tmp.getRoot(), "music.mp3").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), new byte[4096]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        return path;
    }

    @Test
    public void theMp3DecoderStopsAfterTheEndOfTheFile() throws Exception {
        Mp3Decoder decoder = new Mp3Decoder(mp3());
        AtomicInteger decoded = new AtomicInteger();
        // Adds up the sizes of the decoded chunks; 4096 means the whole track went through.
        decoder.setListeners((size, buffer) -> decoded.addAndGet(size));
        decoder.start();
        BaseApplicationTest.waitStill("decoded", () -> decoded.get() == 4096, 5000);
        Thread.sleep(500); // past the end of the file
        // After stopDecode the decoder thread must end within 2 s.
        decoder.stopDecode();
        decoder.join(2000);
        assertFalse(decoder.isAlive());
    }

    @Test
    public void theMp3DecoderOfAFileWithNoAudioEndsQuietly() {
        // The file is never created; run() is called on the test thread, so any exception fails
        // the test.
        new Mp3Decoder(new File(tmp.getRoot(), "silent.mp4").getPath()).run();
    }

    @Test
    public void theMp3ConversionIntoAMissingFolderEndsQuietly() {
        // The output's parent folder does not exist, and run() must still return without throwing.
        new Mp3ToPcmUtils(mp3(), new File(tmp.getRoot(), "missing/music.pcm").getPath()).run();
    }
}
