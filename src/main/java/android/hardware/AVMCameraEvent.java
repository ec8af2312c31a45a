/*
 * Holds integer event codes as constants: single-bit values from 1 to 128, two values just above
 * 128, and a separate sequential run from 1000 to 1006.
 */
package android.hardware;

public class AVMCameraEvent {
    public static final int EVT_TYPE_MAP_UNMAP_DONE     = 1;
    public static final int EVT_TYPE_ZOOM_DONE          = 1<<2;
    public static final int EVT_TYPE_AUTO_FOCUS_DONE    = 1<<1;
//0x08 daemon died.
    public static final int EVT_TYPE_DAEMON_DIED        = (1<<3);

    public static final int EVT_TYPE_INT_TAKE_JPEG   = (1<<4);
    public static final int EVT_TYPE_INT_TAKE_RAW    = (1<<5);

    public static final int EVT_TYPE_DAEMON_PULL_REQ        = (1<<6);
    public static final int EVT_TYPE_CAC_DONE               = (1<<7);
    /**
     * 129 and 130 are EVT_TYPE_CAC_DONE's bit plus a low bit, so unlike the values above them they
     * cannot be tested as separate flags.
     */
    public static final int EVT_TYPE_STATUS_CHANGE          = (1<<7)+1;
    public static final int sEVT_TYPE_MAX                   = (1<<7)+2;    //one past the status_change.
    public static final int EVT_TYPE_ERR                = 1000;//err
    public static final int EVT_TYPE_FRAME_UPDATE       = 1001;//frame update
    public static final int EVT_TYPE_SERVER_DIED        = 1002;//server dies
    public static final int EVT_TYPE_FIRST_FRAME        = 1003;//first frame out.
    public static final int EVT_TYPE_SENSORLOCK         = 1004;//sensor lock
    public static final int EVT_TYPE_GRALLOC_BAD_BUFFER_ERR = 1005;
    public static final int EVT_TYPE_ERR_ZERO_LIEN = 1006;
}
