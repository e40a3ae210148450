package com.example.bluetoothtest

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: Surefire's name patterns leave it out). It runs the app as
 * Android does, under Robolectric: the application from the manifest, then its launcher activity with
 * the extras of `-Dextras=key=value,...`, and an activity that one starts at once; it idles the main
 * looper, saves a screenshot of the top window to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            println("no launcher activity is declared in the manifest")
            return
        }
        for ((key, value) in extras(System.getProperty("extras").orEmpty())) {
            when (value) {
                is Boolean -> launch.putExtra(key, value)
                is Int -> launch.putExtra(key, value)
                else -> launch.putExtra(key, value.toString())
            }
        }
        var activity = open(launch)
        // An activity the launcher starts at once (the onboarding on a first start, a crash report)
        // covers its window: that one is what the user sees.
        generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.packageName == app.packageName }
            ?.let { activity = open(it) }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.path}")
        }
        texts(root).forEach { println("text: $it") }
    }

    private fun open(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("activity: ${type.name}")
        return activity
    }

    companion object {
        /** `key=value,...`: true/false become booleans, whole numbers ints, `key:s=value` keeps a string. */
        fun extras(spec: String): List<Pair<String, Any>> = spec.split(',').filter { '=' in it }.map { item ->
            val (rawKey, value) = item.split('=', limit = 2)
            if (rawKey.endsWith(":s")) {
                rawKey.removeSuffix(":s") to value
            } else {
                rawKey to (value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value)
            }
        }

        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
