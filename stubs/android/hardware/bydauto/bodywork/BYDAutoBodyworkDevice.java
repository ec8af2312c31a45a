// Stand-in for the car SDK's bodywork device (part of the head unit's android.hardware.bydauto
// library, not available off the car). Keeps the car's system state (0: power off, the value the
// recorder's listener treats as the car switched off) and tells the registered listeners when it
// changes.
package android.hardware.bydauto.bodywork;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class BYDAutoBodyworkDevice {
    private static BYDAutoBodyworkDevice instance;
    private final CopyOnWriteArrayList<AbsBYDAutoBodyworkListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int autoSystemState = 1;

    private BYDAutoBodyworkDevice() {
    }

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoBodyworkDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoBodyworkListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(AbsBYDAutoBodyworkListener listener) {
        listeners.remove(listener);
    }

    public int getAutoSystemState() {
        return autoSystemState;
    }

    public void setAutoSystemState(int state) {
        autoSystemState = state;
        for (AbsBYDAutoBodyworkListener listener : listeners) {
            listener.onAutoSystemStateChanged(state);
        }
    }
}
