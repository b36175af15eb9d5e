package et.song.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The control screen's settings: right-hand mode and the three fine tunes (trims), which
 * ControlActivity saves on leaving and restores on the next first show of the controls.
 */
public class AppSPreferences {

    private static final String SP_NAME = "AppSettings";

    private static final String KEY_RIGHT_HAND_MODE = "right_hand_mode";
    private static final String KEY_FINE_TUNE_LEFT = "fine_tune_left";
    private static final String KEY_FINE_TUNE_RIGHT = "fine_tune_right";
    private static final String KEY_FINE_TUNE_SIDE = "fine_tune_side";

    /**
     * Until a trim is saved it reads as the centre of the trim views' default range (0 to 32),
     * where the views start.
     */
    private static final int FINE_TUNE_CENTRE = 16;

    private final SharedPreferences sharedPreferences;

    public AppSPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRightHandMode() {
        return sharedPreferences.getBoolean(KEY_RIGHT_HAND_MODE, false);
    }

    public int getFineTuneLeft() {
        return sharedPreferences.getInt(KEY_FINE_TUNE_LEFT, FINE_TUNE_CENTRE);
    }

    public int getFineTuneRight() {
        return sharedPreferences.getInt(KEY_FINE_TUNE_RIGHT, FINE_TUNE_CENTRE);
    }

    public int getFineTuneSide() {
        return sharedPreferences.getInt(KEY_FINE_TUNE_SIDE, FINE_TUNE_CENTRE);
    }

    public void saveFineTuneLeft(int value) {
        sharedPreferences.edit().putInt(KEY_FINE_TUNE_LEFT, value).apply();
    }

    public void saveFineTuneRight(int value) {
        sharedPreferences.edit().putInt(KEY_FINE_TUNE_RIGHT, value).apply();
    }

    public void saveFineTuneSide(int value) {
        sharedPreferences.edit().putInt(KEY_FINE_TUNE_SIDE, value).apply();
    }
}
