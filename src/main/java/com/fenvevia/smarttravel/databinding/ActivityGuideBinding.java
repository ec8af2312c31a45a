/*
 * Typed view binding for the guide screen: inflate parses the layout and hands the root to bind,
 * which finds the agreement checkbox and the confirm, exit, requireOpenAdb and
 * requireOpenShellTest buttons by id. bind stops at the first view it cannot find and throws a
 * NullPointerException carrying that view's resource name, so a returned binding never holds a
 * null view.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel2.R;

public final class ActivityGuideBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
     * LinearLayoutCompat.
     */
    @NonNull
    private final LinearLayoutCompat rootView;

    @NonNull
    public final CheckBox agreed;

    @NonNull
    public final Button confirm;

    @NonNull
    public final Button exit;

    @NonNull
    public final Button requireOpenAdb;

    @NonNull
    public final Button requireOpenShellTest;

    private ActivityGuideBinding(@NonNull LinearLayoutCompat rootView, @NonNull CheckBox agreed,
            @NonNull Button confirm, @NonNull Button exit, @NonNull Button requireOpenAdb,
            @NonNull Button requireOpenShellTest) {
        this.rootView = rootView;
        this.agreed = agreed;
        this.confirm = confirm;
        this.exit = exit;
        this.requireOpenAdb = requireOpenAdb;
        this.requireOpenShellTest = requireOpenShellTest;
    }

    @Override
    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with a null parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent, when given, only supplies layout parameters during inflation; attaching
        // happens separately below so it is done once and only when asked.
        View root = inflater.inflate(R.layout.activity_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityGuideBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order and id is updated before each one, so after a break it
        // names the first missing view; if only confirm is absent, the error reports R.id.confirm,
        // even if later views are also missing.
        missingId: {
            id = R.id.agreed;
            CheckBox agreed = ViewBindings.findChildViewById(rootView, id);
            if (agreed == null) {
                break missingId;
            }

            id = R.id.confirm;
            Button confirm = ViewBindings.findChildViewById(rootView, id);
            if (confirm == null) {
                break missingId;
            }

            id = R.id.exit;
            Button exit = ViewBindings.findChildViewById(rootView, id);
            if (exit == null) {
                break missingId;
            }

            id = R.id.requireOpenAdb;
            Button requireOpenAdb = ViewBindings.findChildViewById(rootView, id);
            if (requireOpenAdb == null) {
                break missingId;
            }

            id = R.id.requireOpenShellTest;
            Button requireOpenShellTest = ViewBindings.findChildViewById(rootView, id);
            if (requireOpenShellTest == null) {
                break missingId;
            }

            // Succeeds only if the inflated root is a LinearLayoutCompat; otherwise the cast
            // throws ClassCastException.
            return new ActivityGuideBinding((LinearLayoutCompat) rootView, agreed, confirm, exit, requireOpenAdb,
                    requireOpenShellTest);
        }
        // Turns the numeric id into its resource name so the exception message states which view
        // the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
