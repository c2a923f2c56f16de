package at.privatra.sdk.ui.features

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An activity of the host app showing one SDK screen in its content, as the navigation service places it. */
class ScreenHost(val fragment: Fragment) {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    init {
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        settle()
    }

    fun settle(ms: Long = 100) {
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5)) }
    }

    /** Runs the main looper (the screens' Rx work comes back on it) until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            settle(20)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    /** The texts the screen shows, in layout order. */
    fun texts(root: View = fragment.requireView()): List<String> = when (root) {
        is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() && root.isShown }
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
