// Stand-in for the car SDK's setting device (part of the head unit's android.hardware.bydauto
// library, not available off the car). The app only obtains the instance.
package android.hardware.bydauto.setting;

import android.content.Context;

public class BYDAutoSettingDevice {
    private static BYDAutoSettingDevice instance;

    private BYDAutoSettingDevice() {
    }

    public static synchronized BYDAutoSettingDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSettingDevice();
        }
        return instance;
    }
}
