/*
 * Serves two unrelated callbacks from one class by casting its single stored target to the type
 * each needs: tab setup casts it to MainActivity, and swipe refresh casts it to RecordsFragment.
 */
package com.fenvevia.smarttravel.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvevia.smarttravel.fragments.RecordsFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class MainTabRefreshListener implements TabLayoutMediator.TabConfigurationStrategy, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept untyped so the same field can hold either owner; registering an instance for the
     * callback whose type does not match its target makes that cast throw ClassCastException.
     */
    public final Object target;

    public MainTabRefreshListener(Object target) {
        this.target = target;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        MainActivity.configureTabText((MainActivity) this.target, tab, position);
    }

    @Override
    public final void onRefresh() {
        RecordsFragment.refreshVideoListStatic((RecordsFragment) this.target);
    }
}
