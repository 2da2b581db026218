package com.zallazo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import backend.Backend
import com.squareup.picasso.PicassoProvider

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The start: `mvn -q test -Dtest=Start [-Dlang=hi]` opens the Add Points screen under Robolectric as a signed-in
// user, prints the texts that it shows and saves a picture of it as target/add.png
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Without -Dlang the property is null and no language is written.
        val add = open(System.getProperty("lang"))
        waitFor { add.tvAddMessage.text.isNotEmpty() }
        val screen = add.window.decorView
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/add.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

// Starts the backend stand-in when it isn't running, stores a signed-in user and opens the screen
fun open(lang: String? = null): Add {
    // Repeat calls keep the running server, since start ignores a taken port.
    Backend.start()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val editor = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE).edit()
    editor.putString("mobile", "9876543210").putString("admin_whatsapp", "9123456780")
    if (lang != null) editor.putString("lang", lang)
    // commit, not apply, so the values are written before the screen reads them.
    editor.commit()
    return Robolectric.buildActivity(Add::class.java).setup().get()
}

// Volley and Picasso answer on the main looper: idle it in small steps until done
fun waitFor(done: () -> Boolean) {
    // 2000 steps of 5 ms wait about 10 seconds before failing.
    repeat(2000) {
        if (done()) return
        // The sleep lets Volley's and Picasso's threads answer; idleFor then runs what they posted
        // to the main looper.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }
    throw AssertionError("Timed out")
}
