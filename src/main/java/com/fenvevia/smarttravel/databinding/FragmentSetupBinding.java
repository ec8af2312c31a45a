/*
 * Holds typed references to every control of the setup fragment layout: switches, spinners, a seek
 * bar with a text view, two buttons, and the row containers around several of them. Callers get an
 * instance by inflating the layout, which forwards the new root to bind, or by calling bind
 * directly on an existing tree. bind searches for 24 required child views by id, one after another
 * in a fixed order. It stops at the first missing one and reports that id by name in a thrown
 * exception. Only when all 24 are present does it hand them to the private constructor. The fields
 * are final and set once, so the binding always describes exactly the tree it was given.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

/**
 * Created only through bind, since the constructor is private, and bound to a single view tree for
 * its lifetime.
 */
public final class FragmentSetupBinding implements ViewBinding {
    /**
     * The top element of the setup layout, returned by getRoot. bind casts the given view to
     * LinearLayoutCompat, so the layout must use that type at its top.
     */
    @NonNull
    private final LinearLayoutCompat rootView;

    /**
     * Several controls are bound both as the control itself and as an enclosing LinearLayoutCompat
     * named with a Root suffix. The layout must keep both ids, since bind requires every one of
     * them.
     */
    @NonNull
    public final LinearLayoutCompat allowCoverDriveRecordRoot;

    @NonNull
    public final SwitchCompat allowCoverDriveRecordsSwitch;

    @NonNull
    public final SwitchCompat continueRecordWhenPowerOffSwitch;

    @NonNull
    public final SwitchCompat enableManuallyEachTimeSwitch;

    @NonNull
    public final LinearLayoutCompat internalMinRemainingFreeSpaceRoot;

    /**
     * Three AppCompatSpinner fields are bound in all: this one, the SD card one and the duration
     * one. Any view under these ids must be an AppCompatSpinner or a subclass, or the assignment
     * in bind throws ClassCastException.
     */
    @NonNull
    public final AppCompatSpinner internalMinRemainingFreeSpaceSpinner;

    @NonNull
    public final SwitchCompat reduceFPSWhenPowerOffSwitch;

    @NonNull
    public final LinearLayoutCompat reduceFPSWhenPowerOffSwitchRoot;

    @NonNull
    public final LinearLayoutCompat remainingBatteryPowerRoot;

    /**
     * The seek bar and the text view beside it are bound as separate fields. This binding does no
     * syncing between them; any link has to be set up by the code that uses the binding.
     */
    @NonNull
    public final SeekBar remainingBatteryPowerSeekBar;

    @NonNull
    public final TextView remainingBatteryPowerTextView;

    /**
     * The two Button fields are saveButton and seeLogsButton. Each must be a Button or a subclass
     * under its id.
     */
    @NonNull
    public final Button saveButton;

    @NonNull
    public final SwitchCompat saveToSdcardSwitch;

    @NonNull
    public final LinearLayoutCompat sdcardMinRemainingFreeSpaceRoot;

    @NonNull
    public final AppCompatSpinner sdcardMinRemainingFreeSpaceSpinner;

    @NonNull
    public final Button seeLogsButton;

    @NonNull
    public final SwitchCompat sentryModeSwitch;

    @NonNull
    public final SwitchCompat showLogoOnWallpaperSwitch;

    @NonNull
    public final SwitchCompat stopWhenPowerOnSwitch;

    @NonNull
    public final LinearLayoutCompat stopWhenPowerOnSwitchRoot;

    @NonNull
    public final SwitchCompat useSecondaryBatterySwitch;

    @NonNull
    public final LinearLayoutCompat useSecondaryBatterySwitchRoot;

    @NonNull
    public final AppCompatSpinner videoDurationSpinner;

    @NonNull
    public final SwitchCompat writeLogsSwitch;

    /**
     * Copies all 25 references into final fields with no checks of its own. Non-null holds because
     * bind calls this only after every lookup has returned a view.
     */
    private FragmentSetupBinding(@NonNull LinearLayoutCompat rootView,
            @NonNull LinearLayoutCompat allowCoverDriveRecordRoot,
            @NonNull SwitchCompat allowCoverDriveRecordsSwitch,
            @NonNull SwitchCompat continueRecordWhenPowerOffSwitch,
            @NonNull SwitchCompat enableManuallyEachTimeSwitch,
            @NonNull LinearLayoutCompat internalMinRemainingFreeSpaceRoot,
            @NonNull AppCompatSpinner internalMinRemainingFreeSpaceSpinner,
            @NonNull SwitchCompat reduceFPSWhenPowerOffSwitch,
            @NonNull LinearLayoutCompat reduceFPSWhenPowerOffSwitchRoot,
            @NonNull LinearLayoutCompat remainingBatteryPowerRoot,
            @NonNull SeekBar remainingBatteryPowerSeekBar,
            @NonNull TextView remainingBatteryPowerTextView, @NonNull Button saveButton,
            @NonNull SwitchCompat saveToSdcardSwitch,
            @NonNull LinearLayoutCompat sdcardMinRemainingFreeSpaceRoot,
            @NonNull AppCompatSpinner sdcardMinRemainingFreeSpaceSpinner,
            @NonNull Button seeLogsButton, @NonNull SwitchCompat sentryModeSwitch,
            @NonNull SwitchCompat showLogoOnWallpaperSwitch,
            @NonNull SwitchCompat stopWhenPowerOnSwitch,
            @NonNull LinearLayoutCompat stopWhenPowerOnSwitchRoot,
            @NonNull SwitchCompat useSecondaryBatterySwitch,
            @NonNull LinearLayoutCompat useSecondaryBatterySwitchRoot,
            @NonNull AppCompatSpinner videoDurationSpinner, @NonNull SwitchCompat writeLogsSwitch) {
        this.rootView = rootView;
        this.allowCoverDriveRecordRoot = allowCoverDriveRecordRoot;
        this.allowCoverDriveRecordsSwitch = allowCoverDriveRecordsSwitch;
        this.continueRecordWhenPowerOffSwitch = continueRecordWhenPowerOffSwitch;
        this.enableManuallyEachTimeSwitch = enableManuallyEachTimeSwitch;
        this.internalMinRemainingFreeSpaceRoot = internalMinRemainingFreeSpaceRoot;
        this.internalMinRemainingFreeSpaceSpinner = internalMinRemainingFreeSpaceSpinner;
        this.reduceFPSWhenPowerOffSwitch = reduceFPSWhenPowerOffSwitch;
        this.reduceFPSWhenPowerOffSwitchRoot = reduceFPSWhenPowerOffSwitchRoot;
        this.remainingBatteryPowerRoot = remainingBatteryPowerRoot;
        this.remainingBatteryPowerSeekBar = remainingBatteryPowerSeekBar;
        this.remainingBatteryPowerTextView = remainingBatteryPowerTextView;
        this.saveButton = saveButton;
        this.saveToSdcardSwitch = saveToSdcardSwitch;
        this.sdcardMinRemainingFreeSpaceRoot = sdcardMinRemainingFreeSpaceRoot;
        this.sdcardMinRemainingFreeSpaceSpinner = sdcardMinRemainingFreeSpaceSpinner;
        this.seeLogsButton = seeLogsButton;
        this.sentryModeSwitch = sentryModeSwitch;
        this.showLogoOnWallpaperSwitch = showLogoOnWallpaperSwitch;
        this.stopWhenPowerOnSwitch = stopWhenPowerOnSwitch;
        this.stopWhenPowerOnSwitchRoot = stopWhenPowerOnSwitchRoot;
        this.useSecondaryBatterySwitch = useSecondaryBatterySwitch;
        this.useSecondaryBatterySwitchRoot = useSecondaryBatterySwitchRoot;
        this.videoDurationSpinner = videoDurationSpinner;
        this.writeLogsSwitch = writeLogsSwitch;
    }

    @Override
    @NonNull
    public LinearLayoutCompat getRoot() {
        // Returns the exact view passed to bind, already narrowed to LinearLayoutCompat, so
        // callers can use container methods without casting.
        return rootView;
    }

    @NonNull
    public static FragmentSetupBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a detached inflate: no parent is used, so the root gets no layout params
        // from a parent and is not added anywhere.
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must not be null, because addView is then called on it. If
     * a parent is given with false, it only supplies layout params for the root, and the root is
     * not added.
     */
    @NonNull
    public static FragmentSetupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. When attaching, it would return the parent
        // instead of the layout root, so attaching is done by hand below to keep root pointing at
        // the layout's own top view.
        View root = inflater.inflate(R.layout.fragment_setup, parent, false);
        if (attachToParent) {
            // The root is added as the last child of parent, after inflation and before binding. A
            // failure in bind therefore leaves the root already attached.
            parent.addView(root);
        }
        // Binding happens on the freshly inflated root, so the same id rules and exceptions apply
        // here as for a direct call to bind.
        return bind(root);
    }

    /**
     * Accepts a tree built anywhere, not only by inflate here, provided its top view is a
     * LinearLayoutCompat holding all 24 ids. It returns a full binding or throws; it never returns
     * null.
     */
    @NonNull
    public static FragmentSetupBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // The order of lookups fixes which id is named when several are absent: only the earliest
        // missing one in this sequence is reported. id is set before every search, so at any break
        // it holds the id that failed.
        missingId: {
            id = R.id.allowCoverDriveRecordRoot;
            // Each lookup searches the views under rootView for the given id. A null result means
            // the layout has no view with that id, and control jumps straight past the block.
            LinearLayoutCompat allowCoverDriveRecordRoot = ViewBindings.findChildViewById(rootView, id);
            if (allowCoverDriveRecordRoot == null) {
                break missingId;
            }

            id = R.id.allowCoverDriveRecordsSwitch;
            SwitchCompat allowCoverDriveRecordsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (allowCoverDriveRecordsSwitch == null) {
                break missingId;
            }

            id = R.id.continueRecordWhenPowerOffSwitch;
            SwitchCompat continueRecordWhenPowerOffSwitch = ViewBindings.findChildViewById(rootView, id);
            if (continueRecordWhenPowerOffSwitch == null) {
                break missingId;
            }

            id = R.id.enableManuallyEachTimeSwitch;
            SwitchCompat enableManuallyEachTimeSwitch = ViewBindings.findChildViewById(rootView, id);
            if (enableManuallyEachTimeSwitch == null) {
                break missingId;
            }

            id = R.id.internalMinRemainingFreeSpaceRoot;
            LinearLayoutCompat internalMinRemainingFreeSpaceRoot = ViewBindings.findChildViewById(rootView, id);
            if (internalMinRemainingFreeSpaceRoot == null) {
                break missingId;
            }

            id = R.id.internalMinRemainingFreeSpaceSpinner;
            AppCompatSpinner internalMinRemainingFreeSpaceSpinner = ViewBindings.findChildViewById(rootView, id);
            if (internalMinRemainingFreeSpaceSpinner == null) {
                break missingId;
            }

            id = R.id.reduceFPSWhenPowerOffSwitch;
            SwitchCompat reduceFPSWhenPowerOffSwitch = ViewBindings.findChildViewById(rootView, id);
            if (reduceFPSWhenPowerOffSwitch == null) {
                break missingId;
            }

            id = R.id.reduceFPSWhenPowerOffSwitchRoot;
            LinearLayoutCompat reduceFPSWhenPowerOffSwitchRoot = ViewBindings.findChildViewById(rootView, id);
            if (reduceFPSWhenPowerOffSwitchRoot == null) {
                break missingId;
            }

            id = R.id.remainingBatteryPowerRoot;
            LinearLayoutCompat remainingBatteryPowerRoot = ViewBindings.findChildViewById(rootView, id);
            if (remainingBatteryPowerRoot == null) {
                break missingId;
            }

            id = R.id.remainingBatteryPowerSeekBar;
            SeekBar remainingBatteryPowerSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (remainingBatteryPowerSeekBar == null) {
                break missingId;
            }

            id = R.id.remainingBatteryPowerTextView;
            TextView remainingBatteryPowerTextView = ViewBindings.findChildViewById(rootView, id);
            if (remainingBatteryPowerTextView == null) {
                break missingId;
            }

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.saveToSdcardSwitch;
            SwitchCompat saveToSdcardSwitch = ViewBindings.findChildViewById(rootView, id);
            if (saveToSdcardSwitch == null) {
                break missingId;
            }

            id = R.id.sdcardMinRemainingFreeSpaceRoot;
            LinearLayoutCompat sdcardMinRemainingFreeSpaceRoot = ViewBindings.findChildViewById(rootView, id);
            if (sdcardMinRemainingFreeSpaceRoot == null) {
                break missingId;
            }

            id = R.id.sdcardMinRemainingFreeSpaceSpinner;
            AppCompatSpinner sdcardMinRemainingFreeSpaceSpinner = ViewBindings.findChildViewById(rootView, id);
            if (sdcardMinRemainingFreeSpaceSpinner == null) {
                break missingId;
            }

            id = R.id.seeLogsButton;
            Button seeLogsButton = ViewBindings.findChildViewById(rootView, id);
            if (seeLogsButton == null) {
                break missingId;
            }

            id = R.id.sentryModeSwitch;
            SwitchCompat sentryModeSwitch = ViewBindings.findChildViewById(rootView, id);
            if (sentryModeSwitch == null) {
                break missingId;
            }

            id = R.id.showLogoOnWallpaperSwitch;
            SwitchCompat showLogoOnWallpaperSwitch = ViewBindings.findChildViewById(rootView, id);
            if (showLogoOnWallpaperSwitch == null) {
                break missingId;
            }

            id = R.id.stopWhenPowerOnSwitch;
            SwitchCompat stopWhenPowerOnSwitch = ViewBindings.findChildViewById(rootView, id);
            if (stopWhenPowerOnSwitch == null) {
                break missingId;
            }

            id = R.id.stopWhenPowerOnSwitchRoot;
            LinearLayoutCompat stopWhenPowerOnSwitchRoot = ViewBindings.findChildViewById(rootView, id);
            if (stopWhenPowerOnSwitchRoot == null) {
                break missingId;
            }

            id = R.id.useSecondaryBatterySwitch;
            SwitchCompat useSecondaryBatterySwitch = ViewBindings.findChildViewById(rootView, id);
            if (useSecondaryBatterySwitch == null) {
                break missingId;
            }

            id = R.id.useSecondaryBatterySwitchRoot;
            LinearLayoutCompat useSecondaryBatterySwitchRoot = ViewBindings.findChildViewById(rootView, id);
            if (useSecondaryBatterySwitchRoot == null) {
                break missingId;
            }

            id = R.id.videoDurationSpinner;
            AppCompatSpinner videoDurationSpinner = ViewBindings.findChildViewById(rootView, id);
            if (videoDurationSpinner == null) {
                break missingId;
            }

            id = R.id.writeLogsSwitch;
            SwitchCompat writeLogsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (writeLogsSwitch == null) {
                break missingId;
            }

            // Reached only when none of the 24 searches returned null. The cast of rootView is the
            // last step and throws ClassCastException, not NullPointerException, if the top view
            // has another type.
            return new FragmentSetupBinding((LinearLayoutCompat) rootView,
                    allowCoverDriveRecordRoot, allowCoverDriveRecordsSwitch,
                    continueRecordWhenPowerOffSwitch, enableManuallyEachTimeSwitch,
                    internalMinRemainingFreeSpaceRoot, internalMinRemainingFreeSpaceSpinner,
                    reduceFPSWhenPowerOffSwitch, reduceFPSWhenPowerOffSwitchRoot,
                    remainingBatteryPowerRoot, remainingBatteryPowerSeekBar,
                    remainingBatteryPowerTextView, saveButton, saveToSdcardSwitch,
                    sdcardMinRemainingFreeSpaceRoot, sdcardMinRemainingFreeSpaceSpinner,
                    seeLogsButton, sentryModeSwitch, showLogoOnWallpaperSwitch, stopWhenPowerOnSwitch,
                    stopWhenPowerOnSwitchRoot, useSecondaryBatterySwitch,
                    useSecondaryBatterySwitchRoot, videoDurationSpinner, writeLogsSwitch);
        }
        // Example: if every view up to saveButton is found but saveToSdcardSwitch is not, id still
        // holds R.id.saveToSdcardSwitch at the break. getResourceName yields a name ending in
        // id/saveToSdcardSwitch, which is appended to the message below.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing required view surfaces as this NullPointerException carrying the resource
        // name, rather than as a null field discovered later when the control is first used.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
