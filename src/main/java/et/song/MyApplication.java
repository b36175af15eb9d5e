/*
 * Process-wide application object that stores itself in a static instance at startup. It sets up
 * logging, hand-recognition files and the album. It also answers feature checks from the current
 * drone type and from the PlayInfo device id, device type and firmware fields.
 */
package et.song;

import com.fh.lib.PlayInfo;
import com.bravetra.entity.Setting;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.utils.AppUtils;
import com.valdelix.baselibrary.utils.LogUtils;

import et.song.utils.HandRecUtils;

import java.util.Locale;

public class MyApplication extends BaseApplication {

    /**
     * Null until onCreate runs; getInstance returns this same field.
     */
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set right after super.onCreate, so the startup steps below and any later caller can
        // reach the instance.
        instance = this;

        ConfigureInfo.checkTcp = false;

        // Logging is turned on only when AppUtils reports a debug build.
        LogUtils.setShowLog(AppUtils.isDebug());

        HandRecUtils.initHandFile(this);

        //初始化相册
        initAlbum();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**初始化相册**/
    private void initAlbum(){
        Setting.init(Locale.ENGLISH, null, null, false, false);
    }

    public boolean showTrack() {
        // A null or no_drone type gives false; otherwise only the device ids "1080P", "720p" and
        // "720R" enable tracking, matched case-sensitively.
        return droneEnum != DroneEnum.no_drone && droneEnum != null && ("1080P".equals(PlayInfo.deviceId)
                || "720p".equals(PlayInfo.deviceId) || "720R".equals(PlayInfo.deviceId));
    }

    /**
     * 纠正方向反了的问题
     * 涉及范围 firmvision = "V2.3.9" ，"V2.4.0" ，"V2.4.1"
     */
    public static boolean isContraryDirection() {
        // Exact string matches, so any other firmware string, such as "V2.4.2", returns false even
        // on UDP_720.
        return PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720 && ("V2.3.9".equals(PlayInfo.firmwareVer)
                || "V2.4.0".equals(PlayInfo.firmwareVer) || "V2.4.1".equals(PlayInfo.firmwareVer));
    }

    protected void getDrone() {
        // Sends the bytes of "B" in the platform default charset through writeUDPCmd.
        byte[] buffer = "B".getBytes();
        writeUDPCmd(buffer);
    }

    /**
     * 飞机8 不支持手势
     **/
    public static boolean isSupportHand() {
        // Also true when droneEnum is null, since only drone8 is excluded.
        return DroneEnum.drone8 != droneEnum;
    }
}
