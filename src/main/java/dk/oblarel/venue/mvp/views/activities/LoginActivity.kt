/*
 * On a button click the screen disables the button, hides the error text and passes the two field
 * values to ServiceHandler.login. Success stores the returned Token through TokenHandler and opens
 * MainActivity with LOGIN_TYPE set to the token login type. Failure re-enables the button and
 * shows the error text, so the user can try again.
 */
package dk.oblarel.venue.mvp.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import dk.oblarel.venue.R
import dk.oblarel.venue.generel.Constants
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.TokenHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Token

/**
 * Signs the user in at the venue API, stores the venue token and continues to the main screen with the
 * notification extras it was started with.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val email = findViewById<EditText>(R.id.activity_login_email)
        val password = findViewById<EditText>(R.id.activity_login_password)
        val error = findViewById<TextView>(R.id.activity_login_error)
        val button = findViewById<Button>(R.id.activity_login_button)

        button.setOnClickListener {
            // The button stays disabled while a request runs, so repeated taps send no parallel
            // logins; only onError enables it again, and success leaves the screen.
            button.isEnabled = false
            // Hides the message left by an earlier failed attempt before the new request starts.
            error.visibility = View.GONE
            ServiceHandler.getInstance(this).login(email.text.toString(), password.text.toString(),
                object : OnGetResponseCallback<Token> {
                    override fun onSuccess(data: Token) {
                        TokenHandler.instance(applicationContext).setJwtToken(data)
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        intent.putExtra("LOGIN_TYPE", Constants.LoginType.TOKEN.toString())
                        // getIntent() is this activity's own starting intent; a missing extra is
                        // passed on as null.
                        intent.putExtra("NOTIFICATION_TITLE", getIntent().getStringExtra("NOTIFICATION_TITLE"))
                        intent.putExtra("NOTIFICATION_MESSAGE", getIntent().getStringExtra("NOTIFICATION_MESSAGE"))
                        startActivity(intent)
                        // Finishing removes the login screen, so Back from the main screen does
                        // not return to it.
                        finish()
                    }

                    override fun onError(error: Throwable) {
                        button.isEnabled = true
                        // The view is looked up again because this method's parameter named error
                        // hides the outer TextView of the same name.
                        findViewById<TextView>(R.id.activity_login_error).visibility = View.VISIBLE
                    }
                })
        }
    }
}
