package ie.zenbeza.zenbeza

import android.graphics.Bitmap
import android.graphics.Canvas

import ie.zenbeza.zenbeza.activities.BaseActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as Android would: the manifest's application and launcher activity, the main
 * looper run until the busy HUD is gone, then a screenshot in target/launch.png. Not a test; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<BaseActivity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        waitUntil(60000) { activity.visibleHud == null }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(File("target/launch.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.title}; screenshot in target/launch.png")
    }
}
