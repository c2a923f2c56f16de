/*
 * Hosts a web app inside a bottom sheet and lets its content scroll only while the sheet is
 * expanded, forwarding nested scrolls to a parent through a NestedScrollingChildHelper. After
 * construction, setupWebView must be called: it hides the view, sets up JavaScript, storage, cache
 * mode and a bridge named "privatra", and installs clients that track errors and page readiness.
 * The first successful finish of the current page sets pageReady, which gates the delayed
 * javascript: calls that push card id, loyalty id and location into the page. Bridge calls from
 * the page are posted to the UI thread and handed to the navigation listener.
 */
package at.privatra.sdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import at.privatra.sdk.core.network.BCNetworkUtil;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.concurrent.CountDownLatch;

/**
 * Implements scrolling behavior which prevents the WebView from scrolling while the dialog is not expanded.
 */
public class BCWidgetWebViewPWA extends WebView implements NestedScrollingChild {

    /**
     * Null until setBottomSheetBehavior runs, and isExpanded and isCollapsed dereference it, so it
     * must be set before any scroll or bridge call that checks the sheet state.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    public void setBottomSheetBehavior(BottomSheetBehavior bsb) {
        bottomSheetBehavior = bsb;
    }

    private boolean isCollapsed() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    private boolean isExpanded() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Outside the expanded state the delta is dropped and false is returned, so the content
     * neither scrolls nor overscrolls while the sheet is collapsed or being dragged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        if (isExpanded()) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return false;
    }

    /**
     * Every scroll request, including ones WebView issues internally, is ignored unless the sheet
     * is expanded.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (isExpanded()) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Skipping computeScroll stops any running fling animation from moving the content once the
     * sheet leaves the expanded state.
     */
    @Override
    public void computeScroll() {
        if (isExpanded()) {
            super.computeScroll();
        }
    }

    /**
     * Scroll to top of the webview, regardless of the bottom sheet state.
     */
    public void scrollToTop() {
        // Calls super directly to bypass the expanded check in the scrollTo override.
        super.scrollTo(0, 0);
    }

    /**
     * Created in init, and each NestedScrollingChild method delegates to it.
     */
    private NestedScrollingChildHelper nestedScrollingHelper;

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        // Once this view has been moved down in its window, the scroll is reported as dispatched
        // without asking the parent; offsetInWindow must therefore be non-null here.
        if (offsetInWindow[1] > 0) {
            return true;
        }
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // A negative dy or a downward window offset is reported as dispatched without consulting
        // the parent, and consumed is left unchanged, so the parent never takes these scrolls.
        if (dy < 0 || offsetInWindow[1] > 0) {
            return true;
        }
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public BCWidgetWebViewPWA(Context context) {
        super(context);
        init();
    }

    public BCWidgetWebViewPWA(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BCWidgetWebViewPWA(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Page used as a neutral placeholder; URLs are compared with it ignoring case.
     */
    public static String ABOUT_BLANK = "about:blank";

    /**
     * Set once by the first successful matching onPageFinished and never reset afterwards; the
     * delayed JavaScript pushes only run once it is true.
     */
    private boolean pageReady;
    /**
     * Card id waiting to be sent to the page; it is cleared once sent.
     */
    private String currentCardId;
    private String loyaltyId;
    /**
     * Cleared in onPageStarted and set by handleError; while it is true, onPageFinished returns
     * before marking the page ready or revealing the view.
     */
    private boolean hasError;
    private NativeBridge jsBridge;
    /**
     * Starts at count 0, so await returns at once; each error callback replaces it with a count of
     * 1 and counts it down when done, and onPageStarted resets it to 0.
     */
    private CountDownLatch pageLatch = new CountDownLatch(0);
    /**
     * Set by loadIntentUrl and consumed by the next successful finish, so that the placeholder and
     * earlier pages drop out of the back stack.
     */
    private boolean clearHistoryOnLoad;

    /**
     * Shared by all three constructors; the helper must exist before setNestedScrollingEnabled
     * delegates to it.
     */
    private void init() {
        this.pageReady = false;
        this.currentCardId = null;
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("AddJavascriptInterface, SetJavaScriptEnabled")
    public void setupWebView(final BCWebViewNavigationPWA listener) {
        setVisibility(View.INVISIBLE);
        this.navigationListener = listener;

        try {
            // Remote debugging is enabled only for the staging environment; any RuntimeException
            // from reading the environment is swallowed and leaves debugging off.
            if (BCTokenManager.Instance.get().getEnvironment() == BCTokenManager.Environment.STAGING) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (RuntimeException ignored) {
        }

        CookieManager.getInstance().setAcceptCookie(true);

        getSettings().setJavaScriptEnabled(true);
        // With multiple windows enabled, window.open and target=_blank links go through
        // onCreateWindow below instead of being followed directly.
        getSettings().setSupportMultipleWindows(true);

        getSettings().setDomStorageEnabled(true);

        getSettings().setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);

        // The cache mode is chosen only here; forceCacheIfOffline must be called again to react to
        // later connectivity changes.
        forceCacheIfOffline();

        jsBridge = new NativeBridge();
        // Page scripts reach the bridge as window.privatra, and only its @JavascriptInterface
        // methods are exposed.
        addJavascriptInterface(jsBridge, "privatra");
        // Replaces the whole user agent string with the device info string.
        getSettings().setUserAgentString(BCUtilDeviceInfo.INSTANCE.getDeviceInfo(getContext()));

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Reads the "url" entry that requestFocusNodeHref puts in the message; if a URL is
                // found it is loaded in this same view and true is returned, otherwise false
                // refuses the new window. resultMsg is never sent.
                final Message con = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(con);
                final String url = con.getData().getString("url");
                if (url != null) {
                    loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so they are not logged.
                return true;
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // A new navigation starts with no error and an open latch.
                pageLatch = new CountDownLatch(0);
                hasError = false;
                if (navigationListener != null) {
                    navigationListener.onPageStarted();
                }

                // mailto: and tel: URLs are passed to external apps; the return value is ignored,
                // so the navigation itself is not cancelled here.
                handleSpecialUrl(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The latch is raised while the error is handled and released at the end, so an
                // onPageFinished waiting on it sees hasError already set.
                pageLatch = new CountDownLatch(1);
                //ignored on 23+, because onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) is called
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleError(errorCode);
                }
                pageLatch.countDown();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                pageLatch = new CountDownLatch(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Ignore query part of the URLs
                    String urlCurrent = view.getUrl() != null ? view.getUrl().split("\\?")[0] : null;
                    String urlFailed = request.getUrl() != null ? request.getUrl().toString().split("\\?")[0] : null;

                    // Only failures of the main document, or failures while on about:blank, count
                    // as page errors; a failing subresource at another URL is ignored. Example: a
                    // current URL a/b?x=1 and a failed URL a/b?y=2 both reduce to a/b, so the
                    // error is handled.
                    if (urlCurrent != null && (urlCurrent.equalsIgnoreCase(ABOUT_BLANK) || urlCurrent.equals(urlFailed))) {
                        handleError(error.getErrorCode());
                    }
                }

                pageLatch.countDown();
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                //Ignore query part of the URLs
                String urlCurrent = view.getUrl() != null ? view.getUrl().split("\\?")[0] : null;
                String urlFinished = url != null ? url.split("\\?")[0] : null;

                // Only the finish of the current main URL counts, and the placeholder page is
                // excluded.
                if (urlCurrent != null && !urlCurrent.equalsIgnoreCase(ABOUT_BLANK) && urlCurrent.equals(urlFinished)) {
                    try {
                        // Normally returns at once, because the latch only has a count while an
                        // error callback is running.
                        pageLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (hasError || urlFinished.equalsIgnoreCase(ABOUT_BLANK)) {
                        return;
                    }

                    // The first ready page flushes a card id that was set before the page was
                    // ready.
                    if (!pageReady) {
                        pageReady = true;
                        setCurrentCardId(currentCardId);
                    }

                    if (navigationListener != null) {
                        navigationListener.onPageFinished();
                    }

                    if (clearHistoryOnLoad) {
                        clearHistoryOnLoad = false;
                        clearHistory();
                    }

                    // setupWebView hid the view; it is revealed 500 ms after a successful finish.
                    postDelayed(new Runnable() {
                        public void run() {
                            setVisibility(View.VISIBLE);
                        }
                    }, 500);

                }
            }
        });
    }

    /**
     * The Boolean is unboxed, so a null argument would throw; the only caller passes a primitive.
     */
    private void applyCacheMode(Boolean isOffline) {
        int mode;
        if (isOffline) {
            mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        } else {
            mode = WebSettings.LOAD_DEFAULT;
        }
        getSettings().setCacheMode(mode);
    }

    /**
     * Makes the WebView prefer cached content while offline or on a bad network.
     */
    public void forceCacheIfOffline() {
        // Example: a connected but bad network gives true, so the cache is used first
        // (LOAD_CACHE_ELSE_NETWORK); a good connection gives false and LOAD_DEFAULT.
        applyCacheMode(!BCNetworkUtil.isNetworkConnected(getContext()) || BCNetworkUtil.isBadNetwork(getContext()));
    }

    /**
     * Marks the load as failed. An unsupported scheme is not reported; instead the view goes back
     * after 100 ms, on the looper of the thread that called this method.
     */
    private void handleError(int errorCode) {
        hasError = true;
        if (errorCode != -10) { //-10 unsupported URL scheme
            if (navigationListener != null) {
                navigationListener.onError(errorCode);
            }
        } else {
            // go back, don't show error
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            }, 100);
        }
    }

    /**
     * Returns true when the URL was handed to an external app.
     */
    private boolean handleSpecialUrl(String url) {
        if (url.startsWith("mailto:")) {
            launchViewIntent(url);
            return true;
        } else if (url.startsWith("tel:")) {
            launchDialIntent(url);
            return true;
        }
        return false;
    }

    /**
     * Bridge methods run on a WebView background thread, so each one posts its listener call to
     * the UI thread; the listener is null-checked before posting.
     */
    private final class NativeBridge {

        @JavascriptInterface
        public void native_bc_app_focus() {
            // Focus is forwarded only when the sheet is settled expanded or collapsed, not while
            // it is dragging, settling or hidden.
            if (navigationListener != null && (isExpanded() || isCollapsed())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onFocused();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_refresh_history() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onRefreshed();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_ask_geo() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onRequestLocationPermission();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_ask_loyalty() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onRequestLoyaltyId();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_vibrate() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onVibrate();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_play_sound(final String sound) {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onPlaySound(sound);
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_minimize_webview() {
            // Minimizing is forwarded only while the sheet is expanded.
            if (navigationListener != null && isExpanded()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onMinimizeWebview();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_close_miniapp() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onCloseMiniApp();
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_initiate_payment(final String data) {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onInitiatePayment(data);
                    }
                });
            }
        }

        @JavascriptInterface
        public void native_bc_start_onboarding() {
            if (navigationListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onStartOnboarding();
                    }
                });
            }
        }
    }

    /**
     * Loads the placeholder first, and the target 200 ms later with history clearing, so the back
     * stack starts at the target page.
     */
    public void loadHome(String intentUrl) {
        loadUrl(ABOUT_BLANK);
        loadIntentUrl(intentUrl);
    }

    public void loadIntentUrl(final String intentUrl) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is set right before the load, so the finish of this load clears the
                // history.
                clearHistoryOnLoad = true;
                loadUrl(intentUrl);
            }
        }, 200);
    }

    /**
     * Stores the id and tries to send it after 200 ms. If the page is not ready yet, the id stays
     * stored and the first successful onPageFinished sends it.
     */
    protected void setCurrentCardId(String cardId) {
        this.currentCardId = cardId;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageReady && currentCardId != null) {
                    // escape backslashes and quotes so the value stays inside the JS string literal
                    loadUrl("javascript:switch_privatra_card(\"" + currentCardId.replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
                    // Cleared so the same id is sent only once.
                    currentCardId = null;
                }
            }
        }, 200);
    }

    /**
     * Unlike the card id, a value that finds the page not ready is not re-sent when the page
     * becomes ready; it waits in the field until the next sendLoyaltyId call.
     */
    protected void sendLoyaltyId(String loyalty) {
        this.loyaltyId = loyalty;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageReady && loyaltyId != null) {
                    // escape backslashes and quotes so the value stays inside the JS string literal
                    loadUrl("javascript:set_loyalty_data(\"" + loyaltyId.replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
                    loyaltyId = null;
                }
            }
        }, 200);
    }

    /**
     * Only the latest location is kept; a newer call overwrites one that has not been sent.
     */
    private Location pendingLocation;

    protected void sendLocation(Location location) {
        this.pendingLocation = location;
        // Each call posts another run; extra runs do nothing once the first has sent the location
        // and nulled the field.
        postDelayed(locationRunnable, 200);
    }

    /**
     * Re-posts itself every 200 ms until the page is ready. The coordinates are sent as quoted
     * strings, e.g. latitude 48.2 and longitude 16.37 become "48.2", "16.37".
     */
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingLocation != null) {
                if (pageReady) {
                    loadUrl("javascript:externalSetLocation(" + "\"" + pendingLocation.getLatitude()
                            + "\", " + "\"" + pendingLocation.getLongitude() + "\");");
                    pendingLocation = null;
                } else {
                    postDelayed(locationRunnable, 200);
                }
            }
        }
    };

    /**
     * Assigned in setupWebView and null-checked before every use.
     */
    private BCWebViewNavigationPWA navigationListener;

    /**
     * Try to navigate inside the WebView back, else do nothing.
     *
     * @return true if we were able to navigate back
     */
    public boolean navigateBack() {
        // Goes back only within this WebView's own history.
        if (canGoBack()) {
            goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bridge callbacks arrive on the UI thread through post, and the page callbacks come from the
     * WebViewClient.
     */
    protected interface BCWebViewNavigationPWA {
        public static final String SOUND_NO = "NO";
        public static final String SOUND_YES = "YES";
        public static final String SOUND_NOTIFICATION = "NOTIFICATION";
        void onPageStarted();

        void onPageFinished();

        void onError(int error);

        void onRefreshed();

        void onFocused();

        void onRequestLocationPermission();

        void onRequestLoyaltyId();

        void onVibrate();

        void onPlaySound(String sound);

        void onMinimizeWebview();

        void onCloseMiniApp();

        void onInitiatePayment(String data);

        void onStartOnboarding();
    }

    /**
     * If no app can handle the URL, the exception is swallowed and nothing happens.
     */
    private void launchViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; a missing dialer is ignored.
     */
    private void launchDialIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse(url);
        intent.setData(data);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

}
