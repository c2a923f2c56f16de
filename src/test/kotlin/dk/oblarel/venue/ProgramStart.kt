package dk.oblarel.venue

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import at.privatra.sdk.ui.Initializer
import at.privatra.sdk.ui.example.ExampleHostActivity
import com.squareup.picasso.PicassoProvider
import dk.oblarel.privatra.HostForTests
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.token.TokenServer
import stubs.venue.VenueServer

/**
 * The program's start as its users meet it, run by the README's start command (not a test: surefire doesn't
 * pick it up by itself). The replacement servers from stubs/ run, Robolectric starts the launcher activity
 * that the manifest names, the main looper runs until the screen settles; then the texts on the screen are
 * printed and a PNG of it is written to target/screens/. Then the payment SDK's screen opens through the app's
 * deep link, its wallet registered on the token server replacement, and is shown the same way; last the example host
 * of the SDK's newer UI (at.privatra.sdk.ui.example.ExampleHostActivity).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStart {

    @Test
    fun start() {
        VenueServer.withSampleData().start().use {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launcher.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launcher).setup().get()

            show(activity)
            shadowOf(activity).peekNextStartedActivity()?.let { println("-> started ${it.component?.className}") }

            // the SDK's screen as the app's deep link opens it (the manifest's intent filter for the app's scheme), with
            // the wallet of the token SDK that the app started registered on the token server replacement, two cards
            val wallet = HostForTests.withWallet("c1" to "Girocard", "c2" to "Mastercard", fresh = false)
            try {
                val link = Intent(Intent.ACTION_VIEW, Uri.parse("bluecodesampleapp://retailer?retailerId=4711")).setPackage(app.packageName)
                @Suppress("UNCHECKED_CAST")
                val sdkType = Class.forName(app.packageManager.resolveActivity(link, 0)!!.activityInfo.name) as Class<Activity>
                show(Robolectric.buildActivity(sdkType, link).setup().get())
            } finally {
                wallet.stop()
            }

            // the example host of the SDK's newer UI, its token server replacement running; the SDK's Koin graph
            // starts as the manifest's androidx.startup provider starts it
            TokenServer().start().use { server ->
                server.verifySdkHost(ExampleHostActivity.CONFIG.sdkHost!!)
                AppInitializer.getInstance(app).initializeComponent(Initializer::class.java)
                show(Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get())
            }
        }
    }

    private fun show(activity: Activity) {
        var last = ""
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 15_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1_500) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts(activity.window.decorView).joinToString("\n")
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            Thread.sleep(20)
        }

        val name = activity.javaClass.simpleName
        println("== $name ==")
        println(last)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
