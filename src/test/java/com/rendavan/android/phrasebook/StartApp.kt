/*
 * Builds whichever activity the package's launch intent names, through Robolectric's full setup,
 * then drains the main looper so that posted work runs first. The window is measured and laid out
 * at a fixed 720 by 1280 pixels so that both the text walk and the drawing have real bounds.
 * printTexts walks the visible view tree depth first and prints each non-empty TextView, and a
 * showing dialog gets the same walk.
 */
package com.rendavan.android.phrasebook

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (not a test): Robolectric, the app's host here, launches the launcher activity as Android
 * would, prints what its first screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, launcher).setup().get()
        idle()
        val decor = activity.window.decorView
        // 720 by 1280 px matches the configured 360 by 640 dp at xhdpi, a density of 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 720, 1280)
        println("== ${activity.javaClass.simpleName} shows:")
        printTexts(decor)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== and over it a dialog:")
            printTexts(it.window!!.decorView)
        }
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and the target folder must
        // already exist or opening the stream throws.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: " + File("target/screenshot.png").absolutePath)
    }

    private fun printTexts(view: View) {
        // A view that is not visible hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
