/*
 * Typed view binding for the BYD camera layout: inflate parses the layout and passes the root to
 * bind, which finds the error layout, error message, surface view and switch button by id and
 * stores them as non-null fields. If any one is absent, bind throws a NullPointerException naming
 * the missing resource, so a returned binding always holds all four views.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

public final class ActivityBydCameraBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FrameLayout errorLayout;

    @NonNull
    public final TextView errorMsg;

    @NonNull
    public final SurfaceView surfaceView;

    @NonNull
    public final Button switchCamera;

    private ActivityBydCameraBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout errorLayout,
            @NonNull TextView errorMsg, @NonNull SurfaceView surfaceView, @NonNull Button switchCamera) {
        this.rootView = rootView;
        this.errorLayout = errorLayout;
        this.errorMsg = errorMsg;
        this.surfaceView = surfaceView;
        this.switchCamera = switchCamera;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBydCameraBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching, giving a detached root view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBydCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attach set to false and adds the view by hand afterwards, so the root is
        // attached at most once; passing true with a null parent makes addView throw
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_byd_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBydCameraBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets any failed lookup break straight to the shared error path while
        // id still holds the resource id that was not found; if surface_view is missing, id equals
        // R.id.surface_view and the message names it.
        missingId: {
            id = R.id.error_layout;
            FrameLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
            if (errorLayout == null) {
                break missingId;
            }

            id = R.id.error_msg;
            TextView errorMsg = ViewBindings.findChildViewById(rootView, id);
            if (errorMsg == null) {
                break missingId;
            }

            id = R.id.surface_view;
            SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
            if (surfaceView == null) {
                break missingId;
            }

            id = R.id.switch_camera;
            Button switchCamera = ViewBindings.findChildViewById(rootView, id);
            if (switchCamera == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a RelativeLayout; any other root type
            // throws ClassCastException.
            return new ActivityBydCameraBinding((RelativeLayout) rootView, errorLayout, errorMsg, surfaceView,
                    switchCamera);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
