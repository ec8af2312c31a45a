// Stand-in for the car SDK's bodywork listener (part of the head unit's android.hardware.bydauto
// library, not available off the car). Receives the car's system state from BYDAutoBodyworkDevice.
package android.hardware.bydauto.bodywork;

public abstract class AbsBYDAutoBodyworkListener {
    public void onAutoSystemStateChanged(int state) {
    }
}
