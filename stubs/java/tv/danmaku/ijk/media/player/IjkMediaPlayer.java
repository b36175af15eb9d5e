/*
 * Stand-in for the ijkplayer media player (tv.danmaku.ijk.media.player.IjkMediaPlayer): only its
 * two static calls that BaseFilterActivity makes before it builds the IjkVideoView stand-in. The
 * stand-in player is plain Java, so there is no native library to load or profile: both calls
 * do nothing.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {

    /** Loads the player's libraries once; later calls do nothing. The loader may be null. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** Starts profiling the named library. */
    public static void native_profileBegin(String libName) {
    }
}
