/*
 * Forwards a click on whichever view it is attached to, along with the stored guide binding and
 * activity, to the static GuideActivity.onButtonClick handler, so one instance can serve several
 * buttons that share that handler.
 */
package com.fenvevia.smarttravel.activities;

import android.view.View;

import com.fenvevia.smarttravel.databinding.ActivityGuideBinding;

public final class GuideClickListener implements View.OnClickListener {
    public final ActivityGuideBinding binding;
    public final GuideActivity activity;

    public GuideClickListener(GuideActivity activity, ActivityGuideBinding binding) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideActivity.onButtonClick(this.binding, this.activity, view);
    }
}
