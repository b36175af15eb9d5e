/*
 * The drone stand-in's part for the gesture detector and tracker stand-ins (stubs/native/native-lib.c).
 * Console line "hand record|photo|up|down|left|right" shows that gesture's marker in the video, the
 * square of src/main/assets/hand_model.txt (64 64 160 in 1280x720 units): a white top quarter over
 * grey 40 x the gesture's number + 20; "hand off" takes it away. The white square that crosses the video
 * gets a dark cross and corner, so that a tracker can tell where in it it is.
 */
package drone;

import java.util.Arrays;

class Scene {

    static final String[] GESTURES = {"record", "photo", "up", "down", "left", "right"};
    static volatile int gesture = -1;

    /** Takes a console line "hand ..."; false for any other line. */
    static boolean command(String line) {
        if (!line.startsWith("hand "))
            return false;
        gesture = Arrays.asList(GESTURES).indexOf(line.substring(5).trim());
        Drone.log(gesture < 0 ? "hand: none" : "hand: " + GESTURES[gesture]);
        return true;
    }

    /** Draws the target's face into the square at bx, by (side box) and the marker, if shown. */
    static void draw(byte[] f, int w, int h, int bx, int by, int box) {
        int bar = Math.max(box / 8, 1);
        fill(f, w, bx + (box - bar) / 2, by, bar, box, 30);
        fill(f, w, bx, by + (box - bar) / 2, box, bar, 30);
        fill(f, w, bx, by, box / 4, box / 4, 30);
        int g = gesture, x = 64 * w / 1280, y = 64 * h / 720, mw = 160 * w / 1280, mh = 160 * h / 720;
        if (g >= 0) {
            fill(f, w, x, y, mw, mh / 4, 255);
            fill(f, w, x, y + mh / 4, mw, mh - mh / 4, 40 * g + 20);
        }
    }

    private static void fill(byte[] f, int w, int x, int y, int fw, int fh, int luma) {
        for (int j = y; j < y + fh; j++)
            Arrays.fill(f, j * w + x, j * w + x + fw, (byte) luma);
    }
}
