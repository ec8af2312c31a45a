/*
 * Routes a click to one of three static handlers chosen by the index given at construction, and
 * casts the stored listener to the type that handler expects.
 */
package com.fenvevia.smarttravel.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fenvevia.smarttravel.fragments.AboutFragment;
import com.fenvevia.smarttravel.fragments.RecordsFragment;

public final class ViewClickDispatcher implements View.OnClickListener {
    public final int index;
    public final View.OnCreateContextMenuListener listener;

    public ViewClickDispatcher(View.OnCreateContextMenuListener listener, int index) {
        this.index = index;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 expects a MainActivityOld and 1 an AlertDialog; any other value, such as 2 or
        // -1, falls to the RecordsFragment branch. A listener of the wrong type for its index
        // fails the cast with ClassCastException.
        switch (index) {
            case 0 -> {
                MainActivityOld.onStartClick(
                    (MainActivityOld) listener, view
                );
            }
            case 1 -> {
                AboutFragment.dismissDialog(
                    (AlertDialog) listener, view
                );
            }
            default -> {
                RecordsFragment.onButtonClick(
                    (RecordsFragment) listener, view
                );
            }
        }
    }
}
