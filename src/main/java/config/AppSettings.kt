/*
 * Exposes typed, read-only settings backed by PropertyStore's in-memory map, falling back to a
 * fixed default for each key. The object's initializer points PropertyStore at a data directory
 * and loads it, so the first access to any setting does that setup before any getter runs. Each
 * getter checks initialization, then reads the current map on every call, so values reloaded by
 * the store's file observer show through without caching here.
 */
package config

import android.app.ActivityThread

object AppSettings {
    const val VERSION = 0

    init {
        ActivityThread.currentApplication().externalCacheDir
        // Runs once, on first access to AppSettings; without it every getter below would throw
        // from checkInitialized, because the store's file would still be null.
        PropertyStore.init(RecordingStore.dataDir)
    }

    val internalMinRemainingFreeSpace: Long
        get() {
            PropertyStore.checkInitialized("readProperty")
            // A stored value of the wrong type counts as missing: if the map holds the Int 5 under
            // this key, as? Long yields null and the getter returns 10737418240L.
            return PropertyStore.properties["InternalMinRemainingFreeSpace"] as? Long ?: 10737418240L
        }

    val minRemainingBatteryPower: Int
        get() {
            PropertyStore.checkInitialized("readProperty")
            // Needs an Int exactly, so a Long 30 stored under this key falls back to 25.
            return (PropertyStore.properties["MinRemainingBatteryPower"] as? Int) ?: 25
        }

    val sdcardMinRemainingFreeSpace: Long
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["SdcardMinRemainingFreeSpace"] as? Long ?: 5368709120L
        }

    val videoDuration: Long
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["VideoDuration"] as? Long ?: 60000L
        }

    /**
     * Boolean flags follow the same rule: only a stored Boolean overrides the default, so a String
     * "false" here still yields true.
     */
    val allowCoverDriveRecords: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["AllowCoverDriveRecords"] as? Boolean ?: true
        }

    val continueRecordWhenPowerOff: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["ContinueRecordWhenPowerOff"] as? Boolean ?: false
        }

    val oneOff: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["OneOff"] as? Boolean ?: false
        }

    val playContinuously: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["PlayContinuously"] as? Boolean ?: false
        }

    val reduceFPSWhenPowerOff: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["ReduceFPSWhenPowerOff"] as? Boolean ?: true
        }

    val saveOnSdcard: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["SaveOnSdcard"] as? Boolean ?: true
        }

    val sentryModeEnabled: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["SentryModeEnabled"] as? Boolean ?: false
        }

    val showLogoOnWallpaper: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["ShowLogoOnWallpaper"] as? Boolean ?: true
        }

    val stopWhenPowerOn: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["StopWhenPowerOn"] as? Boolean ?: false
        }

    val useSecondaryBattery: Boolean
        get() {
            PropertyStore.checkInitialized("readProperty")
            return PropertyStore.properties["UseSecondaryBattery"] as? Boolean ?: false
        }
}
