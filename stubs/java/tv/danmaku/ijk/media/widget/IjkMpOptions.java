/*
 * Stand-in for the ijkplayer widget's player options (tv.danmaku.ijk.media.widget.IjkMpOptions):
 * the options are kept as given, by name; the IjkVideoView stand-in reads "readtimeout"
 * (microseconds) as its stream's read timeout.
 */
package tv.danmaku.ijk.media.widget;

import java.util.LinkedHashMap;
import java.util.Map;

public class IjkMpOptions {

    private final Map<String, Object> playerOptions = new LinkedHashMap<>();

    public static IjkMpOptions defaultOptions() {
        return new IjkMpOptions();
    }

    public void setPlayerOption(String name, long value) {
        playerOptions.put(name, value);
    }

    public void setPlayerOption(String name, String value) {
        playerOptions.put(name, value);
    }

    /** The value set under the name, or null. */
    public Object getPlayerOption(String name) {
        return playerOptions.get(name);
    }
}
