/*
 * Launches the app the way the launcher does, on a 1280 × 720 landscape screen, and checks that
 * the first screen has the Records, Setup and About tabs in that order. The printed view tree and
 * the PNG help to look at the layout, but the tab names are the only thing the test asserts.
 */
package com.fenvevia.smarttravel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenvevia.smarttravel2.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start: launches the app from its launcher activity, as the home screen does, prints the
 * view tree of its first screen and writes a screenshot to target/start.png.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartAppTest {
    @Test
    fun launcherShowsMainScreenWithThreeTabs() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs the activity through create, start and resume with a layout pass, which gives
        // the decor view a size for the bitmap.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val root = activity.window.decorView
        println(tree(root, ""))
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(
            listOf(R.string.records, R.string.setup, R.string.about).map(activity::getString),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
    }

    private fun tree(view: View, indent: String): String {
        // Returns nothing for a view that is invisible or gone, so its whole subtree is left out.
        if (view.visibility != View.VISIBLE) return ""
        // getResourceEntryName throws for a view without an id or with one it cannot resolve, so
        // those lines get no #name.
        val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val line = "$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}$text\n"
        // Children are indented two more spaces for each level, depth first.
        return line + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).joinToString("") { tree(group.getChildAt(it), "$indent  ") }
        } ?: "")
    }
}
