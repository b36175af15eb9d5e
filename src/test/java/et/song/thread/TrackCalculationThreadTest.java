/*
 * Checks the distance and rotate trim that TrackCalculationThread works out from the current box
 * against a target box; 64 and 16 are expected whenever nothing moves them.
 */
package et.song.thread;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TrackCalculationThreadTest {

    private final TrackCalculationThread calc = new TrackCalculationThread();

    /**
     * Sets all three current values and runs one calculation, so each assertion reads the result
     * of exactly these inputs.
     */
    private void now(int centreX, int height, float scale) {
        calc.setNowRectWidthCenter(centreX);
        calc.setNowRectHeight(height);
        calc.setNowScaleFactor(scale);
        calc.calculate();
    }

    @Test
    public void holdsUntilTargetAndPositionAreKnown() {
        now(1000, 200, 1.5f);
        // No target height or scale is set, so the neutral values are expected even with the
        // centre far off at 1000.
        assertEquals(64, calc.getDistance());
        assertEquals(16, calc.getRotateTrim());
    }

    @Test
    public void distanceFromSize() {
        calc.setTargetRectHeight(100);
        calc.setTargetScaleFactor(1f);
        now(640, 105, 1.05f);
        assertEquals("within 10 % holds", 64, calc.getDistance());
        now(640, 150, 1.5f);
        assertEquals("nearer backs away", 96, calc.getDistance());
        now(640, 80, 0.8f);
        assertEquals("farther closes in", 51, calc.getDistance());
        now(640, 100, 3f);
        // Every expected distance here lies between 24 and 104, that is 64 plus or minus 40.
        assertEquals("height and scale count half each", 104, calc.getDistance());
        now(640, 10, 0.1f);
        assertEquals(24, calc.getDistance());
        // Cancelling makes the next calculation on the same inputs give 64 again.
        calc.cancelCalculation();
        calc.calculate();
        assertEquals(64, calc.getDistance());
    }

    @Test
    public void rotateTrimFromCentre() {
        calc.setTargetRectHeight(100);
        calc.setTargetScaleFactor(1f);
        now(700, 100, 1f);
        // Centres 840, 440, 1280 and 0 expect centreX / 40 (21, 11, 32, 0), while 700 still
        // expects 16.
        assertEquals(16, calc.getRotateTrim());
        now(840, 100, 1f);
        assertEquals(21, calc.getRotateTrim());
        now(440, 100, 1f);
        assertEquals(11, calc.getRotateTrim());
        now(1280, 100, 1f);
        assertEquals(32, calc.getRotateTrim());
        now(0, 100, 1f);
        assertEquals(0, calc.getRotateTrim());
    }
}
