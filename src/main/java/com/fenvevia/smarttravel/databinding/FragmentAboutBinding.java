/*
 * Typed view binding for the about page, holding two image views, a text view and five buttons.
 * inflate parses the layout and passes the root to bind, which finds all eight views by id in a
 * fixed order. The first absent view stops bind with a NullPointerException naming its resource,
 * so a returned binding never has a null field.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

/**
 * Only bind creates instances, through the private constructor, so every binding has passed the
 * full set of lookups.
 */
public final class FragmentAboutBinding implements ViewBinding {
    @NonNull
    private final LinearLayoutCompat rootView;

    @NonNull
    public final ImageView alipay;

    @NonNull
    public final Button checkIsSupported;

    @NonNull
    public final TextView expired;

    @NonNull
    public final Button openLocalCameraActivity;

    @NonNull
    public final Button openRemoteCameraActivity;

    @NonNull
    public final Button supportedModels;

    @NonNull
    public final Button updateLogs;

    @NonNull
    public final ImageView wechat;

    /**
     * Private so that instances come only from bind, which has already checked each view for null.
     */
    private FragmentAboutBinding(@NonNull LinearLayoutCompat rootView, @NonNull ImageView alipay,
            @NonNull Button checkIsSupported, @NonNull TextView expired, @NonNull Button openLocalCameraActivity,
            @NonNull Button openRemoteCameraActivity, @NonNull Button supportedModels, @NonNull Button updateLogs,
            @NonNull ImageView wechat) {
        this.rootView = rootView;
        this.alipay = alipay;
        this.checkIsSupported = checkIsSupported;
        this.expired = expired;
        this.openLocalCameraActivity = openLocalCameraActivity;
        this.openRemoteCameraActivity = openRemoteCameraActivity;
        this.supportedModels = supportedModels;
        this.updateLogs = updateLogs;
        this.wechat = wechat;
    }

    @Override
    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with a null parent and no attaching; the returned root
        // is detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and adds the root afterwards only if asked; passing true with
        // a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.fragment_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAboutBinding bind(@NonNull View rootView) {
        int id;
        // Views are checked in a fixed order, and id is set before each lookup, so the error names
        // the first missing view: if expired and wechat are both absent, it reports R.id.expired.
        missingId: {
            id = R.id.alipay;
            ImageView alipay = ViewBindings.findChildViewById(rootView, id);
            if (alipay == null) {
                break missingId;
            }

            id = R.id.checkIsSupported;
            Button checkIsSupported = ViewBindings.findChildViewById(rootView, id);
            if (checkIsSupported == null) {
                break missingId;
            }

            id = R.id.expired;
            TextView expired = ViewBindings.findChildViewById(rootView, id);
            if (expired == null) {
                break missingId;
            }

            id = R.id.openLocalCameraActivity;
            Button openLocalCameraActivity = ViewBindings.findChildViewById(rootView, id);
            if (openLocalCameraActivity == null) {
                break missingId;
            }

            id = R.id.openRemoteCameraActivity;
            Button openRemoteCameraActivity = ViewBindings.findChildViewById(rootView, id);
            if (openRemoteCameraActivity == null) {
                break missingId;
            }

            id = R.id.supportedModels;
            Button supportedModels = ViewBindings.findChildViewById(rootView, id);
            if (supportedModels == null) {
                break missingId;
            }

            id = R.id.updateLogs;
            Button updateLogs = ViewBindings.findChildViewById(rootView, id);
            if (updateLogs == null) {
                break missingId;
            }

            id = R.id.wechat;
            ImageView wechat = ViewBindings.findChildViewById(rootView, id);
            if (wechat == null) {
                break missingId;
            }

            // Requires the inflated root to be a LinearLayoutCompat; any other root type throws
            // ClassCastException.
            return new FragmentAboutBinding((LinearLayoutCompat) rootView, alipay, checkIsSupported, expired,
                    openLocalCameraActivity, openRemoteCameraActivity, supportedModels, updateLogs, wechat);
        }
        // Reached only through a break, with id holding the failed lookup, whose resource name
        // goes into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
