package android.hardware;

import android.os.SystemProperties;

import java.util.ArrayList;

/**
 * @ingroup camera_group
 * @defgroup camera_info_group Camera Info
 * <p>
 * This is the camera information class, which can dynamically obtain camera information
 *
 * @{
 */
public class BmmCameraInfo {
    private static final String TAG = "BmmCameraInfo";

    /**
     * Tags of the cameras found by the last parse, in parse order. The parsing getters clear and
     * refill this list. getCameraTag and getValidCameraTag read it without parsing.
     */
    private static ArrayList<String> mValidCamera = new ArrayList();

    /**
     * Each id stays -1 until a parse finds its tag, and -1 means no such camera. reset() clears
     * only the tag list; every parse sets each id again.
     */
    private static int mRearCameraId = -1;
    private static int mFrontCameraId = -1;
    private static int mDmsCameraId = -1;
    private static int mFaceCameraId = -1;
    private static int mRFCameraId = -1;
    private static int mRVSCameraId = -1;
    private static int mPanoCameraHId = -1;
    private static int mPanoCameraLId = -1;
    private static int mPanoCameraAPAId = -1;
    private static int mBYDAPACameraId = -1;
    private static int mD954HMainCameraId = -1;
    private static int mD954HSubCameraId = -1;
    private static int mD954LMainCameraId = -1;
    private static int mD954LSubCameraId = -1;

    /**
     * @brief Camera resource configuration information
     *
     * Note:Property: vehicle.config.cam_sort, entries of the form "tag:id" separated by ';'
     * Function: Value is not defined as -1, obtain normal camera resources
     */
    private static final String CAMERA_CAR_PROPERTY = "vehicle.config.cam_sort";


    /**
     * @brief Camera tag
     */
    public static final String CAMERA_CAR_FRONT = "front";              ///< front camera
    public static final String CAMERA_CAR_REAR = "rear";                ///< rear camera

    public static final String CAMERA_CAR_PANO_L = "pano_l";            ///< pano_l camera
    public static final String CAMERA_CAR_PANO_H = "pano_h";            ///< pano_h camera

    public static final String CAMERA_CAR_PANO_APA = "apa";             ///< apa camera
    /**
     * This constant is private, but getCameraId and isValidCamera still accept the literal string
     * as a tag.
     */
    private static final String CAMERA_CAR_BYD_APA = "byd_apa";             ///< byd_apa camera

    public static final String CAMERA_CAR_RF = "rf";                    ///< rf camera
    public static final String CAMERA_CAR_DMS = "dms";                  ///< dms camera
    public static final String CAMERA_CAR_FACE = "face";                ///< face camera
    public static final String CAMERA_CAR_RVS = "rvs";                  ///< rvs camera

    public static final String CAMERA_CAR_D954_H_MAIN = "d954_h_m";     ///< d954_h main camera
    public static final String CAMERA_CAR_D954_H_SUB = "d954_h_s";      ///< d954_h sub camera
    public static final String CAMERA_CAR_D954_L_MAIN = "d954_l_m";     ///< d954_l main camera
    public static final String CAMERA_CAR_D954_L_SUB = "d954_l_s";      ///< d954_l sub camera


    /**
     * @brief Get the camera index corresponding to the camera tag
     *
     *  @return return -1, invalid camera
     */
    public static int getCameraId(String tag) {
        // The camera property is re-read on every call
        reset();

        // reset() has just emptied the list, so the property is parsed on every call.
        if (mValidCamera.size() == 0) {
            processCamProperty();
        }
        // The null check comes after parsing, so a null tag still refreshes the stored ids.
        if (tag == null) {
            BYDLog.e(TAG, "getCameraId: tag is invalid.");
            return -1;
        }
        if (tag.equals(CAMERA_CAR_FRONT)) {
            return mFrontCameraId;
        } else if (tag.equals(CAMERA_CAR_REAR)) {
            return mRearCameraId;
        } else if (tag.equals(CAMERA_CAR_PANO_L)) {
            return mPanoCameraLId;
        } else if (tag.equals(CAMERA_CAR_PANO_H)) {
            return mPanoCameraHId;
        } else if (tag.equals(CAMERA_CAR_PANO_APA)) {
            return mPanoCameraAPAId;
        } else if (tag.equals(CAMERA_CAR_BYD_APA)) {
            return mBYDAPACameraId;
        } else if (tag.equals(CAMERA_CAR_RF)) {
            return mRFCameraId;
        } else if (tag.equals(CAMERA_CAR_RVS)){
            return mRVSCameraId;
        } else if (tag.equals(CAMERA_CAR_DMS)) {
            return mDmsCameraId;
        } else if (tag.equals(CAMERA_CAR_FACE)) {
            return mFaceCameraId;
        } else if (tag.equals(CAMERA_CAR_D954_H_MAIN)) {
            return mD954HMainCameraId;
        } else if (tag.equals(CAMERA_CAR_D954_H_SUB)) {
            return mD954HSubCameraId;
        } else if (tag.equals(CAMERA_CAR_D954_L_MAIN)) {
            return mD954LMainCameraId;
        } else if (tag.equals(CAMERA_CAR_D954_L_SUB)) {
            return mD954LSubCameraId;
        }
        // An unknown tag gives -1, the same result as a known camera that is not configured.
        return -1;
    }

    /**
     * @brief Gets the number of valid cameras for the car system
     *
     * @return The number of cameras
     */
    public static int getCameraNumbers() {
        // The camera property is re-read on every call
        reset();

        // This is always true after reset(), so the count always comes from a fresh parse.
        if (mValidCamera.size() == 0) {
            return processCamProperty();
        }
        return mValidCamera.size();
    }


    /**
     * @brief Gets the string corresponding to the camera id
     *
     * @return The camera tag, or an empty string if the id matches no camera
     */
    public static String getCameraTag(int cameraId) {
        // Negative ids are rejected first, so ids still at -1 can never match below.
        if (cameraId < 0) {
            BYDLog.e(TAG, "printCameraTag: cameraId is " + cameraId);
            return "";
        }
        // This uses the ids from the last parse and does not re-read the property. If two tags
        // share an id, the first tag in this order wins, e.g. rear over front.
        if (cameraId == mRearCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is rear");
            return CAMERA_CAR_REAR;
        } else if (cameraId == mFrontCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is front");
            return CAMERA_CAR_FRONT;
        } else if (cameraId == mRVSCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is rvs");
            return CAMERA_CAR_RVS;
        } else if (cameraId == mRFCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is rf");
            return CAMERA_CAR_RF;
        } else if (cameraId == mDmsCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is dms");
            return CAMERA_CAR_DMS;
        } else if (cameraId == mFaceCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is face");
            return CAMERA_CAR_FACE;
        } else if (cameraId == mBYDAPACameraId) {
            BYDLog.d("BydCameraParameter", "printCameraTag: camera is byd_apa");
            return CAMERA_CAR_BYD_APA;
        } else if (cameraId == mPanoCameraAPAId) {
            BYDLog.d(TAG, "printCameraTag: camera is apa");
            return CAMERA_CAR_PANO_APA;
        } else if (cameraId == mPanoCameraHId) {
            BYDLog.d(TAG, "printCameraTag: camera is pano_h");
            return CAMERA_CAR_PANO_H;
        } else if (cameraId == mPanoCameraLId) {
            BYDLog.d(TAG, "printCameraTag: camera is pano_l");
            return CAMERA_CAR_PANO_L;
        } else if (cameraId == mD954HMainCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is d954_h_m");
            return CAMERA_CAR_D954_H_MAIN;
        } else if (cameraId == mD954HSubCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is d954_h_s");
            return CAMERA_CAR_D954_H_SUB;
        } else if (cameraId == mD954LMainCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is d954_l_m");
            return CAMERA_CAR_D954_L_MAIN;
        } else if (cameraId == mD954LSubCameraId) {
            BYDLog.d(TAG, "printCameraTag: camera is d954_l_s");
            return CAMERA_CAR_D954_L_SUB;
        } else {
            BYDLog.e(TAG, "printCameraTag: cameraId is " + cameraId);
            return "";
        }
    }

    /**
     * @brief Get valid string labels for all cameras
     *
     *
     * @return The set of valid camera tags
     */
    public static ArrayList<String> getValidCameraTag() {
        // Returns the live list, not a copy. It is empty until a parsing getter has run, and the
        // next parsing call clears it.
        return mValidCamera;
    }

    /**
     * @brief Check if a camera is valid
     *
     * @return Whether the camera is valid
     */
    public static boolean isValidCamera(String tag) {
        // The camera property is re-read on every call
        reset();

        if (mValidCamera.size() == 0) {
            processCamProperty();
        }
        return mValidCamera.contains(tag);
    }

    /**
     * @brief Parse the camera property, store the camera ids and collect the valid camera tags
     *
     * @return The number of valid cameras
     */
    private static int processCamProperty() {
        // SystemProperties.get returns an empty string for an unset property. No tag is found in
        // that case, so the result is 0.
        String camera_property = SystemProperties.get(CAMERA_CAR_PROPERTY);

        // get camera rear/front/rvs/dms/face id
        mRearCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_REAR);
        if (mRearCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_REAR);
        }
        mFrontCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_FRONT);
        if (mFrontCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_FRONT);
        }
        mRVSCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_RVS);
        if (mRVSCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_RVS);
        }
        mDmsCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_DMS);
        if (mDmsCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_DMS);
        }
        mFaceCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_FACE);
        if (mFaceCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_FACE);
        }
        mD954HMainCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_D954_H_MAIN);
        if (mD954HMainCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_D954_H_MAIN);
        }
        mD954HSubCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_D954_H_SUB);
        if (mD954HSubCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_D954_H_SUB);
        }
        mD954LMainCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_D954_L_MAIN);
        if (mD954LMainCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_D954_L_MAIN);
        }
        mD954LSubCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_D954_L_SUB);
        if (mD954LSubCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_D954_L_SUB);
        }
        mRFCameraId = processCameraPropertyString(camera_property, CAMERA_CAR_RF);
        if (mRFCameraId >= 0) {
            mValidCamera.add(CAMERA_CAR_RF);
        }
        // only the first of pano_h, pano_l, byd_apa and apa that is found is taken
        mPanoCameraLId = mBYDAPACameraId = mPanoCameraAPAId = -1;
        mPanoCameraHId = processCameraPropertyString(camera_property, CAMERA_CAR_PANO_H);
        if (mPanoCameraHId >= 0) {
            mValidCamera.add(CAMERA_CAR_PANO_H);
        } else {
            mPanoCameraLId = processCameraPropertyString(camera_property, CAMERA_CAR_PANO_L);
            if (mPanoCameraLId >= 0) {
                mValidCamera.add(CAMERA_CAR_PANO_L);
            } else {
                // byd_apa is checked before apa because the lookup uses indexOf, and "apa" also
                // matches inside "byd_apa".
                mBYDAPACameraId = processCameraPropertyString(camera_property, CAMERA_CAR_BYD_APA);
                if (mBYDAPACameraId >= 0) {
                    mValidCamera.add(CAMERA_CAR_BYD_APA);
                } else {
                    mPanoCameraAPAId = processCameraPropertyString(camera_property, CAMERA_CAR_PANO_APA);
                    if (mPanoCameraAPAId >= 0) {
                        mValidCamera.add(CAMERA_CAR_PANO_APA);
                    }
                }
            }
        }

        // Each tag is added at most once per parse, since the list was cleared before the parse.
        return mValidCamera.size();
    }

    /**
     * @brief Get the camera valid id from camera property
     *
     * @return camera id, or -1 if the tag is missing or its value is invalid
     */
    private static int processCameraPropertyString(String property, String camera_tag) {
        int camera_id = -1;

        // Example: for property "rear:0;front:1;dms:2" and tag "front", the index is 7. The value
        // starts at 7+5+1=13, which gives "1;dms:2". Cutting at ';' leaves "1", so the result is
        // 1. indexOf matches the tag anywhere, including inside a longer tag.
        int camera_tag_index = property.indexOf(camera_tag);
        if (camera_tag_index < 0) {
            // not found tag
            return camera_id;  // return -1
        }
        // The +1 skips the one separator character that follows the tag; a bare tag at the end
        // has no value.
        int value_index = camera_tag_index + camera_tag.length() + 1;
        String subS1 = value_index <= property.length() ? property.substring(value_index) : null;
        BYDLog.d(TAG, "processCameraPropertyString: subS1 is " + subS1);

        if (subS1 == null) {
            // no data in camera tag
            BYDLog.e(TAG, "processCameraPropertyString: not found tag " + camera_tag);
            return camera_id;   // return -1, invalid camera id
        }

        String subS2 = subS1;
        int camera_tag_index1 = subS1.indexOf(";");
        BYDLog.d(TAG, "processCameraPropertyString: camera tag index1 is " + camera_tag_index1);
        // With no ';' the entry is the last one, and the rest of the string is the value.
        if (camera_tag_index1 >= 0) {
            subS2 = subS1.substring(0, camera_tag_index1);
            BYDLog.d(TAG, "processCameraPropertyString: subS2 is " + subS2);
        }
        if (subS2 == null) {
            return camera_id;
        } else {
            try {
                // Integer.valueOf rejects empty text and spaces. The exception is logged and -1 is
                // returned.
                Integer tag = Integer.valueOf(subS2);
                if (tag < 0) {  // making sure camera_id is valid value
                    return camera_id;  // return -1, invalid camera id
                } else {
                    camera_id = tag;
                }
            } catch (NumberFormatException e) {
                BYDLog.e("", "", e);
            }
        }

        return camera_id;
    }
    private static void reset() {
        if (mValidCamera != null) {
            mValidCamera.clear();
        }
    }
public static boolean isValidCamera(int cameraId) {
        // The camera property is re-read on every call
        reset();

        if (mValidCamera.size() == 0) {
            processCamProperty();
        }
        // An unknown or negative id maps to a tag the list never holds, so the result is false.
        String cameraTag = BmmCameraInfo.getCameraTag(cameraId);
        return mValidCamera.contains(cameraTag);
    }

}
/** @} */
