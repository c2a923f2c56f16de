package dk.oblarel.venue.mvp.views.activities

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import dk.oblarel.venue.R

/**
 * The venue's main screen. It is started with LOGIN_TYPE and, when the app was opened from a notification,
 * NOTIFICATION_TITLE and NOTIFICATION_MESSAGE, which it shows once.
 */
class MainActivity : AppCompatActivity() {
    var mLoginType: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mLoginType = intent.getStringExtra("LOGIN_TYPE")

        val title = intent.getStringExtra("NOTIFICATION_TITLE")
        val message = intent.getStringExtra("NOTIFICATION_MESSAGE")
        if (savedInstanceState == null && (title != null || message != null)) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show()
        }
    }
}
