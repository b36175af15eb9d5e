/*
 * Tests FunctionHelper's view settings against a RendererManager set up in setUp for a 640x360 dp
 * screen at mdpi, with onSurfaceCreated called by hand. The first test toggles VR twice and flips
 * twice against a local Drone server, with a too-early repeat that is ignored. It then checks zoom
 * and pan on the renderer and how they change the default photo save type. The second serves a
 * cut-short photo reply from a plain socket and expects the frame on screen to be saved instead.
 * The third checks the vertex and texture arrays for three scale types, and tearDown releases the
 * renderer and resets the static scale type and mirror flag.
 */
package com.valdelix.baselibrary.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BaseApplicationTest;
import com.valdelix.baselibrary.connect.image.RemoteImageHelper;
import com.valdelix.baselibrary.connect.image.TakePictureManager;
import com.valdelix.baselibrary.egl.manager.RendererManager;
import com.valdelix.baselibrary.egl.render.SurfaceRenderer;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.ScreenScaleType;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import drone.Drone;

/** View modes: VR, flip, and the GL settings FunctionHelper hands the renderer; saving a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FunctionHelperTest {

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // At mdpi, 640x360 dp is 640x360 px, the size the vertex arithmetic in screenScaleVertices
        // assumes.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-mdpi");
        SurfaceRenderer renderer = new SurfaceRenderer();
        RendererManager.getInstance().init(new GLSurfaceView(RuntimeEnvironment.getApplication()), renderer);
        renderer.onSurfaceCreated(null, null); // what the GL thread does once the surface exists
    }

    @After
    public void tearDown() {
        RendererManager.getInstance().release();
        PlayInfo.screenScaleType = null;
        PlayInfo.mirror = false;
    }

    @Test
    public void vrFlipZoomAndTranslation() throws Exception {
        OnSwitchVRModeListener vr = new OnSwitchVRModeListener() {
            public void onOpen() {
                events.add("vr on");
            }

            public void onClose() {
                events.add("vr off");
            }
        };
        // Two calls, first on then off, each calling its listener before returning.
        FunctionHelper.switchVRMode(vr);
        FunctionHelper.switchVRMode(vr);

        Drone drone = new Drone().start();
        try {
            BaseApplicationTest.waitFor("connected", BaseApplication::isDeviceConnected, 3000);
            OnRevListener rev = new OnRevListener() {
                public void onStart() {
                    events.add("flip");
                }

                public void onEnd() {
                    events.add("flipped");
                }
            };
            FunctionHelper.switchRev(rev);
            FunctionHelper.switchRev(rev); // too soon: ignored
            // Moves the main looper's clock on 1.5 s so the flip ends (onEnd) and the next call is
            // accepted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            FunctionHelper.switchRev(rev);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            BaseApplicationTest.waitFor("flips at the drone", () -> drone.commands().contains("flip off"), 2000);
            // Only the tail from the first "flip on" is compared, so earlier drone commands do not
            // matter; exactly one on and one off means the ignored call sent nothing.
            assertEquals(List.of("flip on", "flip off"), drone.commands().subList(drone.commands().indexOf("flip on"), drone.commands().size()));
        } finally {
            drone.stop();
        }
        assertEquals(List.of("vr on", "vr off", "flip", "flipped", "flip", "flipped"), events);

        RendererManager renderer = RendererManager.getInstance();
        // Before any zoom the frame-change flag is set, and photos default to the drone's
        // original.
        assertTrue(renderer.isFrameChange());
        assertEquals(RemoteImageHelper.SaveType.LOCAL_REMOTE_ORIGINAL, RemoteImageHelper.getDefaultSaveType());
        FunctionHelper.setTranslation(0.1f, 0.2f, true); // preview panning: not kept
        assertEquals(0f, renderer.getTranslationX(), 0);
        FunctionHelper.setZoomScale(Zoom.CENTER_VARIABLE, 2f);
        // Without the third argument the pan is kept.
        FunctionHelper.setTranslation(0.1f, 0.2f);
        assertEquals(2f, renderer.getZoomScale(), 0);
        assertEquals(0.2f, renderer.getTranslationY(), 0);
        assertFalse(renderer.isFrameChange());
        // a zoomed view is saved as shown, not fetched from the drone
        assertEquals(RemoteImageHelper.SaveType.LOCAL_REMOTE, RemoteImageHelper.getDefaultSaveType());
        // Puts zoom and pan back to their defaults on the shared RendererManager instance.
        FunctionHelper.setZoomScale(Zoom.CENTER_VARIABLE, 1f);
        FunctionHelper.setTranslation(0f, 0f);
    }

    @Test
    public void aPhotoTheDroneCutsShortIsSavedFromTheScreen() throws Exception {
        File photo = new File(BaseApplication.SAVE_PATH, "cut.jpg");
        // Listens at the drone's address and TCP port with a backlog of 1, so the photo request
        // made by saveFrame arrives here.
        try (ServerSocket drone = new ServerSocket(BaseApplication.TCP_PORT, 1, InetAddress.getByName(PlayInfo.targetIpAddr))) {
            TakePictureManager.getInstance().saveFrame(photo, 64, 36); // what the renderer does on a photo
            try (Socket s = drone.accept()) {
                new DataInputStream(s.getInputStream()).readFully(new byte[14]); // the original photo's request
                s.getOutputStream().write(new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 3, (byte) 0xE8, 1, 2, 3}); // 3 of 1000 bytes
            }
            BaseApplicationTest.waitStill("the frame on screen saved", () -> photo.length() > 0, 3000);
        }
    }

    @Test
    public void screenScaleVertices() {
        // a 640 x 360 screen
        FunctionHelper.setScreenScale(ScreenScaleType.CUT_1_TO_1);
        // For 1:1 on a 640x360 screen the quad is 360 px wide: its half-width is 360/640 = 0.5625
        // in normalized units, at full height.
        float d = 360f / 640f;
        assertArrayEquals(new float[]{-d, 1, -d, -1, d, 1, d, -1}, RendererManager.getInstance().getVertexArray(), 1e-6f);
        // The texture x range is the centre d of the frame, from 0.5 - d/2 to 0.5 + d/2, that is
        // 0.21875 to 0.78125.
        assertArrayEquals(new float[]{0.5f - d / 2, 0, 0.5f - d / 2, 1, 0.5f + d / 2, 0, 0.5f + d / 2, 1},
                RendererManager.getInstance().getTexCoordArray(), 1e-6f);
        FunctionHelper.setScreenScale(ScreenScaleType.FULL_4_TO_3);
        // 4:3 at full height is 360 * 4 / 3 = 480 px of 640, so the half-width is 0.75 and the
        // whole texture is shown.
        assertArrayEquals(new float[]{-0.75f, 1, -0.75f, -1, 0.75f, 1, 0.75f, -1}, RendererManager.getInstance().getVertexArray(), 1e-6f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, RendererManager.getInstance().getTexCoordArray(), 1e-6f);
        // 360 / 16 * 9 = 198 in whole pixels
        FunctionHelper.setScreenScale(ScreenScaleType.CUT_9_TO_16);
        // 198 / 640 = 0.309375; index 4 of the vertex array is the x of the third corner, the
        // right edge.
        d = 198f / 640f;
        assertEquals(d, RendererManager.getInstance().getVertexArray()[4], 1e-6f);
        assertEquals(0.5f - d / 2, RendererManager.getInstance().getTexCoordArray()[0], 1e-6f);
        // setScreenScale also stores the type in the static PlayInfo field, which tearDown clears.
        assertEquals(ScreenScaleType.CUT_9_TO_16, PlayInfo.screenScaleType);
    }
}
