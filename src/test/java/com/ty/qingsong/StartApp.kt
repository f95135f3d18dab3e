/*
 * Runs the app from the welcome activity with native graphics at 360x720 dp, xhdpi. It accepts the
 * agreement dialog, advances the main looper 2 s, then builds whichever activity the welcome
 * screen started and waits until its level list has items. Along the way it prints each screen's
 * texts and writes PNG screenshots under target/screenshots.
 */
package com.ty.qingsong

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.ui.activity.WelcomeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host does (README): the backend stand-in, then the launcher activity;
 * taps 同意, lets the 2 s pass, and prints and screenshots both screens under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val backendRule = BackendRule()

    @Test
    fun start() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        println("Welcome screen: " + texts(welcome.window.decorView) + " / dialog: " + texts(dialog.window!!.decorView))
        screenshot(welcome, "welcome.png", dialog.window!!.decorView)
        dialog.findViewById<TextView>(R.id.tv_dialog_positive).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(welcome).nextStartedActivity
        // Builds the started activity from the class name in the intent instead of a fixed class.
        val main = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        waitFor { main.findViewById<RecyclerView>(R.id.recycler_all_level)?.adapter?.itemCount ?: 0 > 0 }
        println("Main screen: " + texts(main.window.decorView))
        screenshot(main, "main.png")
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its size. The optional overlay, such as a
     * dialog's decor view, is drawn centred on top, because it is not part of that view tree.
     * Example: a root 720 px wide and a dialog 600 px wide give a left offset of 60.
     */
    private fun screenshot(activity: Activity, name: String, overlay: android.view.View? = null) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        overlay?.let {
            canvas.translate(((root.width - it.width) / 2).toFloat(), ((root.height - it.height) / 2).toFloat())
            it.draw(canvas)
        }
        // Creates the parent directories before writing.
        val file = File("target/screenshots/$name").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
