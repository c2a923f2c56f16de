/*
 * Loads club configurations through the REST handler, stores them with ClubConfigurationService,
 * and then either picks the only club automatically or shows all clubs in a two-column grid.
 * Choosing a club, whether from the grid, the single-club path or a notification launch, records
 * it, fetches three web-content items in parallel, and then routes on. It goes to the main screen
 * if a stored JWT passes server validation, and to login otherwise. Notification title and body
 * from the launching intent are carried to whichever screen opens. prepareUi must run before the
 * recycler is touched, because mRecycler is lateinit.
 */
package dk.oblarel.venue.mvp.clubselector

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.oblarel.venue.R
import dk.oblarel.venue.generel.Constants
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.SettingsHandler
import dk.oblarel.venue.handlers.TokenHandler
import dk.oblarel.venue.handlers.VenueRestHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.WebContent
import dk.oblarel.venue.models.venueapi.WebContentContainer
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration
import dk.oblarel.venue.mvp.views.activities.LoginActivity
import dk.oblarel.venue.mvp.views.activities.MainActivity
import dk.oblarel.venue.services.configuration.ClubConfigurationService
import dk.oblarel.venue.services.webcontent.WebContentLabel
import dk.oblarel.venue.services.webcontent.WebContentService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class ClubSelectorActivity : AppCompatActivity() {
    /**
     * Looked up in prepareUi; updates reach it from network callbacks, so each one is posted with
     * runOnUiThread and uses a safe call.
     */
    private var mLoading: ProgressBar? = null
    /**
     * Stays null when the extra is missing or blank, which lets onContinueToMain skip adding
     * notification extras.
     */
    private var mNotificationTitle: String? = null
    private var mNotificationBody: String? = null
    /**
     * Set in prepareUi; using it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mRecycler: RecyclerView

    /**
     * Shared by grid taps, the single-club path and the notification path. doFinishActivity
     * decides whether this activity closes once navigation starts.
     */
    private val mClubSelectorListener = object: ClubSelectorAdapter.ClubSelectorAdapterListener{
        override fun clubSelected(club: ClubConfiguration, doFinishActivity: Boolean) {
            val venueId = club.venueId
            ClubConfigurationService.setSelectedClub(this@ClubSelectorActivity, venueId)
            // The handler is updated before getWebContent builds its three requests from the same
            // handler instance.
            VenueRestHandler.getInstance(applicationContext).updateSelectedClub(club)
            getWebContent(doFinishActivity)
        }
    }

    /**
     * zip emits once, after all three requests have each emitted, and packs their bodies into one
     * container. Navigation follows on completion and on error, so a failed fetch never blocks
     * routing; content is stored only when all three succeed.
     */
    private fun getWebContent(doFinishActivity: Boolean) {
        val impressum = VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.Impressum)
        val aboutApp = VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.AboutApp)
        val terms = VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.Terms)

        Observable.zip(impressum, aboutApp, terms,
            Function3 { impress: Response<WebContent>,
                        about: Response<WebContent>,
                        term: Response<WebContent>
            ->
                WebContentContainer(impress.body(), about.body(), term.body())
            })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object: DisposableObserver<WebContentContainer>() {
            // On success onNext runs first, so the web content is stored before navigation begins.
            override fun onComplete() {
                navigateToSelectedClub(doFinishActivity)
            }

            override fun onNext(t: WebContentContainer) {
                WebContentService.setWebContent(applicationContext, t)
            }

            // The error is swallowed; the app moves on with whatever web content was stored
            // earlier.
            override fun onError(e: Throwable) {
                navigateToSelectedClub(doFinishActivity)
            }
        })
    }

    // A single club is selected automatically; several are offered in the grid
    private fun handleUpdatedConfigurations() {
        // On success this reads the list just saved; on a failed refresh it reads the previously
        // stored list.
        val configurations = ClubConfigurationService.getConfigurations(this)
        // An empty stored list shows an empty grid instead of triggering another fetch.
        if(configurations.size == 0) {
            runOnUiThread { mLoading?.visibility = View.GONE }
            setClubSelectorAdapter()
        } else if(configurations.size == 1) {
            // For example, a list of size 1 selects that club and passes true, so the selector
            // closes and is not left in the back stack.
            val configuration = configurations[0]
            ClubConfigurationService.setSelectedClub(this, configuration.venueId)
            mClubSelectorListener.clubSelected(configuration, true)
        } else {
            // runOnUiThread is needed because this method is reached from the REST callback.
            runOnUiThread {
                mLoading?.visibility = View.GONE
                findViewById<View>(R.id.activity_club_selector_title)?.visibility = View.VISIBLE
            }
            setClubSelectorAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A blank title counts as absent.
        val title = intent.getStringExtra("NOTIFICATION_TITLE")
        if(title != null && title.isNotBlank()){
            mNotificationTitle = title
        }

        val body = intent.getStringExtra("NOTIFICATION_BODY")
        if(body != null && body.isNotBlank()){
            mNotificationBody = body
        }

        // The layout must be set before prepareUi, or findViewById finds no views.
        setContentView(R.layout.activity_club_selector)
        prepareUi()
    }

    override fun onResume() {
        super.onResume()

        // With exactly one stored club, no grid is built and the refresh routes straight on. With
        // zero or several, the stored list is shown at once while the refresh runs.
        if(ClubConfigurationService.getConfigurations(this).size == 1){
            updateClubConfigurations()
        } else {
            prepareRecyclerView()
            setClubSelectorAdapter()
            updateClubConfigurations()
        }

        // This looks the views up again and installs a fresh two-column layout manager.
        prepareUi()
        prepareRecyclerView()

        // One club was already routed by the refresh above. With several the selector stays in the
        // back stack so the user can pick again.
        if(SettingsHandler.getBooleanConfig(this, "NOTIFICATION_OPENED")){
            val selectedClub = ClubConfigurationService.getSelectedClub(this)
            val configurations = ClubConfigurationService.getConfigurations(this)

            if(selectedClub != null && configurations.size != 1) {
                if (configurations.size == 1) {
                    mClubSelectorListener.clubSelected(selectedClub, true)
                } else {
                    mClubSelectorListener.clubSelected(selectedClub, false)
                }
            }
        }
    }

    private fun prepareUi() {
        mLoading = findViewById<ProgressBar>(R.id.activity_club_selector_loading_progressbar)
        mRecycler = findViewById<RecyclerView>(R.id.activity_club_selector_recyclerview)
    }

    /**
     * Shows the spinner and fetches. Both outcomes continue to handleUpdatedConfigurations, but
     * only success overwrites the stored list.
     */
    private fun updateClubConfigurations() {
        runOnUiThread { mLoading?.visibility = View.VISIBLE }
        VenueRestHandler.getInstance(this).doGetClubConfigurations(this, object:
            OnGetResponseCallback<List<ClubConfiguration>> {
            override fun onSuccess(data: List<ClubConfiguration>) {
                ClubConfigurationService.setConfigurations(this@ClubSelectorActivity, data)
                handleUpdatedConfigurations()
            }

            override fun onError(error: Throwable?) {
                handleUpdatedConfigurations()
            }
        })
    }

    /**
     * The adapter copies the stored list as it is at call time, so later changes need another
     * call. The assignment is posted to the UI thread because callers include network callbacks.
     */
    private fun setClubSelectorAdapter() {
        val adapter = ClubSelectorAdapter(this, ClubConfigurationService.getConfigurations(this), mClubSelectorListener)
        runOnUiThread {
            mRecycler.adapter = adapter
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * A stored token plus a selected club leads to server validation: success opens main and
     * failure opens login. If either is missing, login opens directly. The activity finishes only
     * when doFinishActivity is true, so grid taps keep the selector underneath.
     */
    private fun navigateToSelectedClub(doFinishActivity: Boolean) {
        val selectedClub = ClubConfigurationService.getSelectedClub(applicationContext)
        if(TokenHandler.instance(applicationContext).getJwtToken() != null && selectedClub != null){

            ServiceHandler.getInstance(application).validateToken(object: OnGetResponseCallback<Response<Void>> {
                override fun onSuccess(response: Response<Void>) {
                    onContinueToMain()
                    if(doFinishActivity) {
                        finish()
                    }
                }

                override fun onError(error: Throwable) {
                    goToLoginActivity()
                    if(doFinishActivity) {
                        finish()
                    }
                }
            })
        } else {
            goToLoginActivity()
            if(doFinishActivity) {
                finish()
            }
        }
    }

    private fun onContinueToMain(){
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("LOGIN_TYPE", Constants.LoginType.TOKEN.toString())
        // The notification extras are added only when both were non-blank. The body goes under
        // NOTIFICATION_MESSAGE, not the NOTIFICATION_BODY key it was read from.
        if(mNotificationTitle != null && mNotificationBody != null){
            intent.putExtra("NOTIFICATION_TITLE", mNotificationTitle)
            intent.putExtra("NOTIFICATION_MESSAGE", mNotificationBody)
        }
        startActivity(intent)
    }

    private fun goToLoginActivity(){
        val intent = Intent(this, LoginActivity::class.java)
        // Unlike onContinueToMain, both extras are always added here, even when null.
        intent.putExtra("NOTIFICATION_TITLE", mNotificationTitle)
        intent.putExtra("NOTIFICATION_MESSAGE", mNotificationBody)
        startActivity(intent)
    }

    private fun prepareRecyclerView() {
        // The span count is 2, so the clubs fill two columns row by row.
        mRecycler.layoutManager = GridLayoutManager(this, 2)
    }
}
