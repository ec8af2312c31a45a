/*
 * Typed view binding for a layout that has a single start button. inflate parses the layout and
 * passes the root to bind, which throws a NullPointerException naming the button's resource if it
 * is absent.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

public final class ActivityMainOldBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button start;

    private ActivityMainOldBinding(@NonNull FrameLayout rootView, @NonNull Button start) {
        this.rootView = rootView;
        this.start = start;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainOldBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainOldBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached and adds the root to the parent only when asked; passing true with a
        // null parent throws from addView.
        View root = inflater.inflate(R.layout.activity_main_old, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainOldBinding bind(@NonNull View rootView) {
        // With one required view no labelled block is needed: the lookup either succeeds and
        // returns, or falls through to the error path with id still set.
        int id = R.id.start;
        Button start = ViewBindings.findChildViewById(rootView, id);
        if (start != null) {
            // Requires the layout root to be a FrameLayout, or the cast throws ClassCastException.
            return new ActivityMainOldBinding((FrameLayout) rootView, start);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
