/*
 * Shows one web page in an embedded web view, taking its URL, toolbar title and exit animation
 * from the launching intent. initialize reads the extras, then initWebView either shows a
 * no-network dialog that ends the activity or wires up the view's callback and loads the page. The
 * callback drives the progress bar and, after each refresh, the close menu item. Back presses and
 * the home button step back through the page history before the activity finishes. mCanGoBack
 * keeps the close item's state when the menu is inflated again.
 */
package dk.oblarel.privatra.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler;
import at.privatra.sdk.ui.presentation.widgets.BCUIWebViewPWA;

import dk.oblarel.privatra.R;
import dk.oblarel.privatra.ui.base.BCBaseActivity;
import at.privatra.sdk.core.network.BCNetworkUtil;

public class BCWebViewActivity extends BCBaseActivity {

    /**
     * Intent extra keys. When they are absent, the URL defaults to an empty string, the title to
     * the menu header string and the animation flag to false.
     */
    public static final String EXTRA_ANIMATION = "EXTRA_ANIMATION";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TOOLBAR_TITLE = "EXTRA_TOOLBAR_TITLE";

    private ProgressBar mProgressBar;
    private BCUIWebViewPWA mWebView;
    private boolean mActivityAnimation;
    private String mTitleToolbar;
    private boolean mCanGoBack;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_webview);

        initialize();
    }

    protected void initialize() {
        if (getIntent().hasExtra(EXTRA_TOOLBAR_TITLE)) {
            mTitleToolbar = getIntent().getStringExtra(EXTRA_TOOLBAR_TITLE);
        }

        setToolbarTitle(mTitleToolbar == null ? getString(R.string.header_menu) : mTitleToolbar);
        final String extraUrl = getIntent().hasExtra(EXTRA_URL) ? getIntent().getStringExtra(EXTRA_URL) : "";
        if (getIntent().hasExtra(EXTRA_ANIMATION)) {
            mActivityAnimation = getIntent().getBooleanExtra(EXTRA_ANIMATION, false);
        }
        mWebView = findViewById(R.id.webview);

        mProgressBar = findViewById(R.id.progressbar);
        // Progress values from the view are treated as percentages: a reported 40 fills 40 of the
        // 100 steps.
        mProgressBar.setMax(100);

        initWebView(extraUrl);
    }

    private void initWebView(final String extraUrl) {
        // An empty URL is handled the same way as a missing connection, so no blank address is
        // loaded, and pressing OK ends the activity.
        if (extraUrl.isEmpty() || !BCNetworkUtil.isNetworkConnected(this)) {
            showNoNetworkDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BCWebViewActivity.this.finish();
                }
            });
        } else {

            mWebView.setWebViewPWAListener(new BCUIWebViewPWA.BCUIWebViewPWACallback() {
                @Override public void showLoading(boolean loading) {
                    mProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                }

                @Override public void requestLocationPermission(final BCUIPermissionResultHandler callback) {
                    // Passes the SDK's handler to the base class, which calls granted() at once
                    // when fine location is already held and otherwise waits for the system
                    // prompt's answer.
                    BCWebViewActivity.this.requestPermissions(
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, callback);
                }

                @Override public void allowResume(boolean allowed) {
                }

                @Override public void showNetworkError() {
                    showNoNetworkDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inside this listener, finish() resolves to the callback's own finish
                            // method below, which forwards to the activity.
                            finish();
                        }
                    });
                }

                @Override public void showHttpError() {
                    showNoNetworkDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                @Override public void finish() {
                    BCWebViewActivity.this.finish();
                }

                @Override public void onRefreshed() {
                    // Runs after every page load so the close item appears only when there is
                    // history to go back through.
                    updateToolbar(mWebView.canGoBack());
                }

                @Override public void onLoadingProgressChanged(int progress) {
                    mProgressBar.setProgress(progress);
                }
            });

            mWebView.load(extraUrl);
        }
    }


    @Override protected void onPause() {
        super.onPause();

        if (mActivityAnimation) {
            // Replaces the pause transition with a hold plus a slide-down when the launcher asked
            // for animation.
            overridePendingTransition(R.anim.privatra_anim_hold, R.anim.privatra_anim_bottom_down);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        // The menu is inflated again on each invalidateOptionsMenu call, so visibility is restored
        // from mCanGoBack rather than from the previous menu.
        menu.findItem(R.id.item_close).setVisible(mCanGoBack);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.item_close) {
            finish();
        }
        else if (id == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key and steps back in the page history
            // first.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateToolbar(final boolean canGoBack) {
        mCanGoBack = canGoBack;
        mToolbar.getMenu().findItem(R.id.item_close).setVisible(canGoBack);
        // invalidateOptionsMenu rebuilds the menu from mCanGoBack, which is stored first so the
        // rebuilt menu matches the item set here.
        invalidateOptionsMenu();
    }

    @Override public void onBackPressed() {
        // navigateBack reports whether it moved back in history. When it did not, or the view was
        // never set up, the activity closes instead.
        if (mWebView == null || !mWebView.navigateBack()) {
            finish();
        }
        else {
            updateToolbar(mWebView.canGoBack());
        }
    }

}
