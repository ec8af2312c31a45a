/*
 * Wraps an inflated item_folder row and its one required child, folderTextView. Both inflate
 * overloads inflate without attaching, add the root to parent themselves when attachToParent is
 * set, and then pass the view to bind. bind looks the TextView up by id and throws if it is
 * absent.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

/**
 * Binding for item_folder, one row of the folder list.
 */
public final class ItemFolderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView folderTextView;

    private ItemFolderBinding(@NonNull LinearLayout rootView, @NonNull TextView folderTextView) {
        this.rootView = rootView;
        this.folderTextView = folderTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToParent false lets the parent's layout params apply to the
        // row while still returning the row's own root rather than the parent.
        View root = inflater.inflate(R.layout.item_folder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFolderBinding bind(@NonNull View rootView) {
        // id is held in a local so that the failure path can name the missing view.
        int id = R.id.folderTextView;
        TextView folderTextView = ViewBindings.findChildViewById(rootView, id);
        if (folderTextView != null) {
            // The cast requires the layout's root to be a LinearLayout; a root of any other type
            // throws ClassCastException here.
            return new ItemFolderBinding((LinearLayout) rootView, folderTextView);
        }
        // getResourceName turns the numeric id into its "package:type/name" form for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
