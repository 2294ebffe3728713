// The start: the app's host for a person at a terminal (tools/start.sh runs main()). Under
// Robolectric it starts the stand-ins, launches MainActivity as on a TV (MobileMainActivity as on a
// phone with -Dstart.mobile=true), reads one remote-control key a line from standard input (up down
// left right ok back menu chup chdown, "text <words>", "wait <seconds>", quit) and after each prints
// the texts on the screen ("> " marks the focused element's) and, where native graphics load, writes
// the screen to target/screens/NNN.png. Time runs as on a device: every step advances the clock in
// 16 ms frames, in step with the wall clock so that network and player threads keep up. Also "home"
// (the remote's Home key), "open" (the launcher opens the app) and "tap <text>" (a finger on a phone).
package com.obteto.host

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.obteto.androidtv.MainActivity
import com.obteto.androidtv.MobileMainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowUiAutomation

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
open class Start {
    private val mobile = System.getProperty("start.mobile").toBoolean()
    private var step = 0
    private val remote = InputDevice.Builder().setId(1).setName("Remote").setSources(REMOTE).build()
    private lateinit var controller: ActivityController<out MainActivity>

    @Test
    fun run() {
        System.setProperty("start.began", "true")
        AndroidKeyStoreStandIn.install()
        StandInDecoders.install()
        PortalStandIn.start()
        // The device lets the app set exact alarms (Alarmas y recordatorios) and has a USB drive in.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        StandInStorageVolumes.plugUsbDrive()
        // Frames come only as the clock advances (else an endless animation never lets the looper idle).
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        if (mobile) {
            RuntimeEnvironment.setQualifiers("w411dp-h891dp-port-xxhdpi")
        } else {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi-notouch-nokeys-dpad")
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        }
        launch()
        pass(1000)
        show("start")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when {
                line.isEmpty() -> continue
                word == "quit" -> break
                word == "wait" -> pass(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                word == "open" -> { open(); pass(1000) }
                word !in KEYS && word !in listOf("home", "text", "tap") -> {
                    println("? $line (keys: ${KEYS.keys.joinToString(" ")} home, text <words>, tap <text>, wait <seconds>, open, quit)")
                    continue
                }
                // At the TV's home (or with the app closed) keys and touches don't reach the app.
                !onScreen() -> pass(500)
                // The remote's Home: Android tells the activity the user leaves, pauses, stops it and saves its state.
                word == "home" -> { controller.userLeaving().pause().windowFocusChanged(false).stop().saveInstanceState(Bundle()); pass(500) }
                word == "text" -> { type(rest); pass(500) }
                word == "tap" -> if (tap(rest)) pass(500) else continue
                else -> { press(KEYS.getValue(word)); pass(500) }
            }
            // A finished activity is paused, stopped and destroyed, as Android does.
            val closed = controller.get().isFinishing && !controller.get().isDestroyed
            if (closed) controller.close()
            show(line)
            if (closed) println("(the app has closed)")
        }
    }

    /** A new activity as the launcher starts it, step by step: the window gets its first frame (and so its ViewRootImpl) as time passes. */
    private fun launch() {
        controller = Robolectric.buildActivity(if (mobile) MobileMainActivity::class.java else MainActivity::class.java)
            .create().start().postCreate(null).resume().visible().also { pass(100) }.windowFocusChanged(true)
    }

    /** The launcher opens the app: the stopped activity comes back, or after the app closed a new one starts. */
    private fun open() {
        if (controller.get().isDestroyed) launch() else if (!onScreen()) controller.restart().resume().windowFocusChanged(true)
    }

    /** Whether the app is on the screen: its activity started and not stopped. */
    private fun onScreen() = controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** Lets [ms] of time pass: the main looper (and with it Compose's frames) runs frame by frame. */
    private fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            val frame = minOf(16, end - SystemClock.uptimeMillis())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame))
            StandInAlarms.run()
            StandInServices.run()
            Thread.sleep(frame)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The focusable window on top (a dialog over the activity), as the system would pick it. */
    private fun windows() = if (onScreen()) WindowManagerGlobal.getInstance().windowViews.filter { it.isShown } else emptyList()

    private fun focusedWindow() = windows().lastOrNull {
        ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
    }

    /** A key of the remote: a down and an up from a D-pad device, into the focused window. */
    private fun press(code: Int) {
        touchMode(false)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, REMOTE)
            // Its device: Compose reads D-pad keys from a (non-virtual) D-pad device as moves of focus.
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            ShadowUiAutomation.injectInputEvent(event)
        }
    }

    /** The phone's finger on the centre of the first shown element printed as [words]: a down and an up there. */
    private fun tap(words: String): Boolean {
        val at = screen().firstOrNull { it.words == words }?.centre ?: return false.also { println("? no \"$words\" on the screen") }
        touchMode(true)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(now, now, action, at.x, at.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            ShadowUiAutomation.injectInputEvent(event)
        }
        return true
    }

    /** As on a device, a key ends touch mode (Compose then lets its clickable elements take focus) and a touch starts it. */
    private fun touchMode(on: Boolean) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(on)
        windows().forEach { it.viewRootImpl?.touchModeChanged(on) }
    }

    /** Types as the on-screen keyboard does (into the focused field's input connection), else as keys. */
    private fun type(words: String) {
        val connection = focusedWindow()?.findFocus()?.onCreateInputConnection(EditorInfo())
        if (connection != null) {
            connection.commitText(words, 1)
        } else {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(words.toCharArray())
                ?.forEach { ShadowUiAutomation.injectInputEvent(it) }
        }
    }

    private fun show(command: String) {
        step++
        println("--- $step: $command")
        screen().forEach { println((if (it.focused) "> " else "  ") + it.words) }
        if (javaClass.getAnnotation(GraphicsMode::class.java)?.value == GraphicsMode.Mode.NATIVE) {
            runCatching {
                val screen = RuntimeEnvironment.getApplication().resources.displayMetrics
                val shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(shot)
                windows().forEach { window ->
                    val at = IntArray(2).also(window::getLocationOnScreen)
                    canvas.save()
                    canvas.translate(at[0].toFloat(), at[1].toFloat())
                    window.draw(canvas)
                    canvas.restore()
                }
                val file = File("target/screens/%03d.png".format(step))
                file.parentFile.mkdirs()
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("(screen: $file)")
            }
        }
    }

    /** A text on the screen: its words, whether it has the keys' focus, and its centre on the screen. */
    private class Shown(val words: String, val focused: Boolean, val centre: Offset)

    /** The texts of the windows on the screen, in tree order. */
    private fun screen(): List<Shown> {
        val top = focusedWindow()
        return mutableListOf<Shown>().also { out ->
            windows().forEach { window -> texts(window, Rect(0, 0, window.width, window.height), window === top, out) }
        }
    }

    /** The texts of a window in tree order; [focus]: the window that keys go to. */
    private fun texts(view: View, area: Rect, focus: Boolean, out: MutableList<Shown>) {
        if (!view.isShown) return
        if (view is ViewRootForTest) {
            view.measureAndLayoutForTest() // what the last recomposition changed, as the next frame would
            texts(view.semanticsOwner.rootSemanticsNode, false, area, focus, out)
        }
        // Views count as Compose's texts do: a text, else a description (an image button's). Those that
        // Compose hosts (an AndroidView's, such as the player's controls) follow its texts.
        val words = (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { if (view is EditText) "[$it]" else "$it" }
            ?: view.contentDescription?.takeIf { it.isNotBlank() && view !is ViewGroup }?.toString()
        when {
            words != null -> {
                val at = IntArray(2).also(view::getLocationOnScreen)
                out += Shown(words, focus && view.isFocused, Offset(at[0] + view.width / 2f, at[1] + view.height / 2f))
            }
            view is ViewGroup -> for (i in 0 until view.childCount) texts(view.getChildAt(i), area, focus, out)
        }
    }

    private fun texts(node: SemanticsNode, focusedAbove: Boolean, area: Rect, focus: Boolean, out: MutableList<Shown>) {
        val config = node.config
        val focused = focusedAbove || focus && config.getOrNull(SemanticsProperties.Focused) == true
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val words = listOfNotNull(
            text ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ).filter { it.isNotBlank() }
        val bounds = node.boundsInWindow
        val visible = bounds.width > 0 && bounds.height > 0 &&
            area.intersects(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
        if (words.isNotEmpty() && visible) {
            out += Shown(words.joinToString(" "), focused, bounds.center + node.positionOnScreen - node.positionInWindow)
        }
        node.children.forEach { texts(it, focused, area, focus, out) }
    }

    companion object {
        private const val REMOTE = InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD
        private val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
            "chup" to KeyEvent.KEYCODE_CHANNEL_UP, "chdown" to KeyEvent.KEYCODE_CHANNEL_DOWN,
        )

        /** Runs the start with native graphics for the PNGs; without them where they don't load (Arm). */
        @JvmStatic
        fun main(args: Array<String>) {
            var result = JUnitCore.runClasses(StartNative::class.java)
            if (!result.wasSuccessful() && System.getProperty("start.began") == null) {
                System.err.println("(native graphics don't load here: no PNGs)")
                result = JUnitCore.runClasses(Start::class.java)
            }
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The start with Robolectric's native graphics, for the PNGs of the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartNative : Start()
