/*
 * Hosts the Privatra main fragment and lets that fragment drive the activity's toolbar. onCreate
 * inflates the layout and the toolbar menu and puts the default icons in place. It then copies any
 * deep link from the launching intent into the session and builds the fragment, whose config reads
 * that link. The fragment's callback sends overrideNavigation and resetNavigation to two private
 * helpers, which swap the navigation icon and the settings item's icon, enabled state and click
 * action. Back presses from the system or the toolbar go to the fragment first and reach default
 * handling only when it declines them.
 */
package dk.oblarel.privatra.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.databinding.DataBindingUtil
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.business.entities.BCUIEnvironment
import at.privatra.sdk.ui.business.entities.BCUIIMainFragmentCallback
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem
import at.privatra.sdk.ui.presentation.views.main.BCUIMainFragment
import dk.oblarel.privatra.R
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCTokenSDKHandler
import dk.oblarel.privatra.databinding.ActivityPrivatraBinding
import dk.oblarel.privatra.ui.base.BCBaseActivity
import dk.oblarel.privatra.ui.base.BCCustomApplication

/**
 * Activity hosting the Privatra main fragment
 */
class PrivatraActivity : BCBaseActivity() {
    private lateinit var binding: ActivityPrivatraBinding
    /**
     * Set in initViews; onBackPressed forwards to it, so it must exist before any back press is
     * handled.
     */
    private lateinit var mainFragment: BCUIMainFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_privatra)

        // Setup Toolbar
        setToolbarLeftNavigation(null, true)
        binding.toolbar.viewToolbar.setNavigationOnClickListener { onBackPressed() }
        // The menu must be inflated before the next call, which looks up the settings item in it.
        // Without the menu that lookup finds nothing and the right side is left untouched.
        binding.toolbar.viewToolbar.inflateMenu(R.menu.bc_activity_pin_menu) // Set the menu XML
        setToolbarRightNavigation(null, true)

        // Main code of the app is inside the fragment; it reads the deep link from the session
        intent?.data?.let { mSession.urlScheme = it.toString() }
        // This must run after the deep link is stored, because the fragment config captures
        // mSession.urlScheme when it is built. With no intent data, the session keeps whatever
        // value it already had.
        initViews()
    }

    /**
     * Build the Privatra main fragment by adding configs and callbacks
     */
    private fun initViews() {
        // Add the Privatra fragment
        val appScheme = BCCustomApplication.getAppScheme()

        // this callback is reserved for the BCUIMainFragment and provides optional functionalities
        val callback: BCUIIMainFragmentCallback =
            object : BCUIIMainFragmentCallback {
                override fun overrideNavigation(
                    title: String?,
                    leftItem: BCUIINavigationItem?,
                    rightItem: BCUIINavigationItem?,
                ) {
                    // A null item clears the left icon and disables the settings item on the
                    // right, so the fragment can hide either side.
                    this@PrivatraActivity.setToolbarLeftNavigation(leftItem, false)
                    this@PrivatraActivity.setToolbarRightNavigation(rightItem, false)
                }

                // Returns both sides to the activity's defaults: the back arrow, and the gear that
                // opens BCSettingsActivity.
                override fun resetNavigation() {
                    this@PrivatraActivity.setToolbarLeftNavigation(null, true)
                    this@PrivatraActivity.setToolbarRightNavigation(null, true)
                }

                override fun onError(exception: Exception) {
                    // empty body
                }

                override fun onReceiveNotification(
                    identifier: kotlin.Long,
                    title: String,
                    message: String,
                    isError: kotlin.Boolean,
                    notificationType: BCNotificationType,
                ) {
                    // empty body
                }

                override fun onReset() {
                    // empty body
                }

                // Read from the session on each call, so a changed setting applies the next time
                // the fragment asks.
                override fun isSound(): kotlin.Boolean {
                    return mSession.isSoundEnabled
                }

                override fun isVibration(): kotlin.Boolean {
                    return mSession.isVibrationEnabled
                }
            }

        // The config arguments are, in order: app scheme, callback, SDK host, sandbox environment
        // and stored deep link. Each onCreate builds a new instance, and replace swaps out any
        // fragment already in the container.
        mainFragment = BCUIMainFragment.createInstance(
            BCUIConfig(
                appScheme,
                callback,
                BCTokenSDKHandler.SDK_HOST,
                BCUIEnvironment.SANDBOX,
                mSession.urlScheme,
            ),
        )

        // add the Privatra fragment
        supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, mainFragment)
            ?.commit()
    }

    // The activity fills the toolbar itself (icons, menu, clicks); as the support action bar its first menu pass
    // would clear the inflated settings item.
    override fun useToolbar() = false

    /*
     * ---- Toolbar top navigation ----
     * The Privatra fragment can set the top bar contents.
     * All these methods are code related to this feature.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // The fragment reports whether it consumed the press. Only when it returns false does the
        // activity fall back to the default behaviour.
        if (!mainFragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    private fun setToolbarLeftNavigation(
        leftItem: BCUIINavigationItem? = null,
        reset: Boolean = false,
    ) {
        if (reset) {
            // Reset shows the standard AppCompat back arrow, and its clicks reach onBackPressed
            // through the listener set in onCreate.
            binding.toolbar.viewToolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        } else {
            // A null item or null drawable removes the navigation icon.
            binding.toolbar.viewToolbar
                .setNavigationIcon(leftItem?.drawable)
        }
    }

    private fun setToolbarRightNavigation(
        rightItem: BCUIINavigationItem? = null,
        reset: Boolean = false,
    ) {
        // Null when the menu lacks this item, in which case nothing below changes the toolbar.
        val item =
            binding.toolbar.viewToolbar.menu
                ?.findItem(R.id.menu_pin_settings)

        var drawable: Drawable? = null
        if (reset) {
            drawable = ContextCompat.getDrawable(
                this,
                R.drawable.ic_settings_black_24dp,
            )
        } else {
            drawable = rightItem?.drawable
        }
        // Both the default gear and the fragment's icon get a white tint; a missing drawable skips
        // tinting.
        if (drawable != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), Color.WHITE)
        }

        item?.let {
            it.setIcon(drawable)
            // Reset always enables the item; otherwise the item is enabled only if the fragment
            // supplied one.
            it.isEnabled = reset || rightItem != null

            it.setOnMenuItemClickListener(
                if (reset) {
                    object : MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // Starting the settings activity
                            val intent = Intent(
                                this@PrivatraActivity,
                                BCSettingsActivity::class.java,
                            )
                            startActivity(intent)
                            return true
                        }
                    }
                } else {
                    // Null when rightItem is null, which leaves the disabled item with no click
                    // action.
                    rightItem?.clickListener
                },
            )
        }
    }

    companion object {
        /**
         * Entry point for this activity
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, PrivatraActivity::class.java)
        }
    }
}
