/*
 * Builds a TabLayout from the selected club's tab list and replaces the fragment container's
 * content when a tab is chosen. Tab positions and the tabs list share indices because tabs are
 * added in list order and the listener looks them up by position. On a fresh start the first tab's
 * fragment is shown by hand. After recreation the saved position restores the selection. A
 * returned video only enqueues work, and the upload itself runs in UploadWorker.
 */
package dk.oblarel.venue.mvp.views.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.android.material.tabs.TabLayout

import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.azurestorage.upload.UploadWorker
import dk.oblarel.venue.models.venueapi.config.TabConfiguration
import dk.oblarel.venue.mvp.views.fragments.tabs.main.MainFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories.SellableCategoriesContainerFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.ticket.TicketFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.voucher.VoucherFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.WalletFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.webview.WebViewFragment
import dk.oblarel.venue.services.configuration.ClubConfigurationService

/**
 * The venue's main screen: the tabs the selected club configures. It is started with LOGIN_TYPE and, when the app
 * was opened from a notification, NOTIFICATION_TITLE and NOTIFICATION_MESSAGE, which it shows once. A video
 * recorded from the home tab (request 9000) is handed to UploadWorker.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Holds the LOGIN_TYPE extra, or null when it is absent; other classes can read it, but only
     * this class sets it.
     */
    var mLoginType: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mLoginType = intent.getStringExtra("LOGIN_TYPE")

        val title = intent.getStringExtra("NOTIFICATION_TITLE")
        val message = intent.getStringExtra("NOTIFICATION_MESSAGE")
        // Shown only on a first creation, so recreation after rotation does not show it again; a
        // title or a message alone is enough to show it.
        if (savedInstanceState == null && (title != null || message != null)) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show()
        }

        // No selected club, or a club without tabs, gives an empty list, and then the screen has
        // no tabs and no fragment.
        val tabs = ClubConfigurationService.getSelectedClub(this)?.tabs.orEmpty()
        val tabLayout = findViewById<TabLayout>(R.id.activity_main_tablayout)
        tabs.forEach { tabLayout.addTab(tabLayout.newTab().setText(it.title)) }
        // The selection is restored before the listener exists, so restoring it triggers no
        // showTab. The fragment manager restores the shown fragment itself. An out-of-range or -1
        // position gives null and is skipped.
        savedInstanceState?.let { tabLayout.getTabAt(it.getInt("SELECTED_TAB"))?.select() }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // tab.position indexes tabs because the tabs were added in the same order as the list.
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tabs[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // This call is needed because TabLayout selects the first added tab before the listener is
        // attached, so no callback shows that tab.
        if (savedInstanceState == null && tabs.isNotEmpty()) {
            showTab(tabs[0])
        }
    }

    /**
     * Maps the tab's type to a new fragment; only HOME and WEBVIEW receive their TabConfiguration.
     * An unknown type returns without changing anything, so the previous fragment stays on screen
     * while the new tab is highlighted.
     */
    private fun showTab(tab: TabConfiguration) {
        val fragment: Fragment = when (tab.type) {
            "HOME" -> MainFragment.newInstance(tab)
            "SHOP" -> SellableCategoriesContainerFragment.newInstance()
            "TICKETS" -> TicketFragment()
            "WALLET" -> WalletFragment()
            "VOUCHERS" -> VoucherFragment()
            "WEBVIEW" -> WebViewFragment.newInstance(tab)
            else -> return
        }
        // Pops the whole back stack so that a tab switch keeps no entries that Back could return
        // to.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.activity_main_fragment_container, fragment).commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read by onCreate on recreation; the value is -1 when no tab is selected, and getTabAt
        // turns that into null.
        outState.putInt("SELECTED_TAB", findViewById<TabLayout>(R.id.activity_main_tablayout).selectedTabPosition)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val video = data?.data
        // Only request 9000 with RESULT_OK and a returned URI is handled, and every other result
        // is ignored. The URI goes to the worker in string form because WorkManager input data
        // holds only primitives and strings.
        if (requestCode == 9000 && resultCode == RESULT_OK && video != null) {
            val upload = OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(workDataOf(UploadWorker.EXTRAS_URI to video.toString()))
                .build()
            WorkManager.getInstance(this).enqueue(upload)
        }
    }
}
