/*
 * Builds the main screen: a ViewPager2 holding the records, setup and about fragments in that
 * order, with tabs attached through TabLayoutMediator. Other code switches pages with
 * setPagePosition. Back presses go to the visible tab first and reach the activity only when that
 * tab doesn't handle them.
 */
package com.fenvevia.smarttravel.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.adapters.FolderPagerAdapter
import com.fenvevia.smarttravel.databinding.ActivityMainBinding
import com.fenvevia.smarttravel.fragments.AboutFragment
import com.fenvevia.smarttravel.fragments.BaseTabFragment
import com.fenvevia.smarttravel.fragments.RecordsFragment
import com.fenvevia.smarttravel.fragments.SetupFragment
import com.fenvevia.smarttravel2.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The launcher: tabs Records, Setup and About over a ViewPager2.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.viewPager.adapter =
            FolderPagerAdapter(this, listOf(RecordsFragment(), SetupFragment(), AboutFragment()))
        // attach links tabs to pages, with each tab's label set through MainTabRefreshListener.
        TabLayoutMediator(binding.tabLayout, binding.viewPager, MainTabRefreshListener(this)).attach()
    }

    /**
     * Positions follow the fragment list: 0 records, 1 setup, 2 about.
     */
    fun setPagePosition(position: Int) {
        binding.viewPager.currentItem = position
    }

    /**
     * The current tab handles back first (the Records player leaves fullscreen); FragmentStateAdapter
     * tags each page "f" + its position.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Null before the current page has been created; super then handles back.
        val current = supportFragmentManager.findFragmentByTag("f${binding.viewPager.currentItem}")
        // Only a true result consumes the press; null, false or a page that isn't a
        // BaseTabFragment falls through.
        if ((current as? BaseTabFragment<*>)?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun configureTabText(activity: MainActivity, tab: TabLayout.Tab, position: Int) {
            tab.text = activity.getString(
                when (position) {
                    // Any position above 1 gets the about label, which fits the three-page list.
                    0 -> R.string.records
                    1 -> R.string.setup
                    else -> R.string.about
                }
            )
        }
    }
}
