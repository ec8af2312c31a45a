/*
 * Feeds a ViewPager2 from the caller's fragment list, where page i shows fragments[i] and the page
 * count equals the list size.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FolderPagerAdapter(activity: FragmentActivity, private val fragments: List<Fragment>) : FragmentStateAdapter(activity) {
    // 返回对应位置的 Fragment
    override fun createFragment(position: Int): Fragment = fragments[position]
    // Fragment 的数量
    override fun getItemCount(): Int = fragments.size
}
