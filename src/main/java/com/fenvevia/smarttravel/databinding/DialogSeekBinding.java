/*
 * Typed view binding for the seek dialog layout, holding an image tip, a progress bar and two text
 * views for the current position and total duration. inflate parses the layout and passes the root
 * to bind, which finds the four views by id in a fixed order and throws a NullPointerException
 * naming the first one it cannot find, so a returned binding holds all four.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

public final class DialogSeekBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView durationImageTip;

    @NonNull
    public final ProgressBar durationProgressbar;

    @NonNull
    public final TextView tvCurrent;

    @NonNull
    public final TextView tvDuration;

    private DialogSeekBinding(@NonNull LinearLayout rootView, @NonNull ImageView durationImageTip,
            @NonNull ProgressBar durationProgressbar, @NonNull TextView tvCurrent, @NonNull TextView tvDuration) {
        this.rootView = rootView;
        this.durationImageTip = durationImageTip;
        this.durationProgressbar = durationProgressbar;
        this.tvCurrent = tvCurrent;
        this.tvDuration = tvDuration;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSeekBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, giving a root that is not yet in any
        // hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSeekBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is always false here and addView runs afterwards only on request, so the root
        // joins the parent at most once.
        View root = inflater.inflate(R.layout.dialog_seek, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSeekBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup writes its id first, so a break leaves id naming the view that failed; if
        // the progress bar is missing, the exception reports R.id.duration_progressbar.
        missingId: {
            id = R.id.duration_image_tip;
            ImageView durationImageTip = ViewBindings.findChildViewById(rootView, id);
            if (durationImageTip == null) {
                break missingId;
            }

            id = R.id.duration_progressbar;
            ProgressBar durationProgressbar = ViewBindings.findChildViewById(rootView, id);
            if (durationProgressbar == null) {
                break missingId;
            }

            id = R.id.tv_current;
            TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrent == null) {
                break missingId;
            }

            id = R.id.tv_duration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            // Requires the inflated root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new DialogSeekBinding((LinearLayout) rootView, durationImageTip, durationProgressbar, tvCurrent,
                    tvDuration);
        }
        // Turns the numeric id into its resource name for the exception message, which names the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
