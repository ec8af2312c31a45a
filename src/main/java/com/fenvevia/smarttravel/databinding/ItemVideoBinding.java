/*
 * Wraps an inflated item_video row and the four children it requires. inflate and bind work as in
 * the other row bindings. bind looks the children up in a fixed order, duration, preview, sd and
 * then title, inside a labelled block. The first lookup that fails breaks out with id still naming
 * that child, so the exception reports the first missing view.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

/**
 * Binding for item_video, one row of the video list: thumbnail, name, duration and the SD mark.
 */
public final class ItemVideoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView durationTextView;

    @NonNull
    public final ImageView previewImageView;

    @NonNull
    public final ImageView sd;

    @NonNull
    public final TextView titleTextView;

    private ItemVideoBinding(@NonNull LinearLayout rootView, @NonNull TextView durationTextView,
            @NonNull ImageView previewImageView, @NonNull ImageView sd, @NonNull TextView titleTextView) {
        this.rootView = rootView;
        this.durationTextView = durationTextView;
        this.previewImageView = previewImageView;
        this.sd = sd;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent without attaching lets its layout params apply while returning
        // the row itself; attaching is then done by hand.
        View root = inflater.inflate(R.layout.item_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoBinding bind(@NonNull View rootView) {
        // Declared outside the block so that, after a break, it still holds the id whose lookup
        // failed.
        int id;
        // Each break skips the constructor and the remaining lookups. For example, if
        // previewImageView is missing, id is left at R.id.previewImageView, and the sd and title
        // lookups never run.
        missingId: {
            id = R.id.durationTextView;
            TextView durationTextView = ViewBindings.findChildViewById(rootView, id);
            if (durationTextView == null) {
                break missingId;
            }

            id = R.id.previewImageView;
            ImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
            if (previewImageView == null) {
                break missingId;
            }

            id = R.id.sd;
            ImageView sd = ViewBindings.findChildViewById(rootView, id);
            if (sd == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            // Reached only when all four lookups succeeded. The cast requires the layout root to
            // be a LinearLayout, otherwise ClassCastException is thrown.
            return new ItemVideoBinding((LinearLayout) rootView, durationTextView, previewImageView, sd,
                    titleTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
