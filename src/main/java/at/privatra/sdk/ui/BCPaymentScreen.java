/*
 * Hosts a swipeable pager of payment cards and a bottom-sheet web view on one screen, and keeps
 * both in step with the token handler. Cards are loaded at creation: a cached list is used at once
 * and a fresh list arrives later through a callback. Each list is wrapped, sorted by timestamp and
 * handed to a pager adapter, which reports card events back here through the implemented listener
 * interfaces. An int payment state, the loyalty banner's visibility and flags for page loading,
 * paging and barcode expiry together decide whether paging, the tab strip, the banner and the
 * sheet are offered. Most UI changes are posted to one shared handler, some after 200 or 400 ms,
 * so the order of posts matters. Events for a listener that the host has not set through the
 * setters are dropped.
 */
package at.privatra.sdk.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import at.privatra.sdk.core.BCDisplayUtil;
import at.privatra.sdk.token.BCAcknowledgeType;
import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCLog;
import at.privatra.sdk.token.BCLoyaltyNotification;
import at.privatra.sdk.token.BCNotificationType;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.token.BCTokenQRCodeResponse;
import dk.oblarel.privatra.util.BCLocationUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for QR-Code display and handling.
 */
public class BCPaymentScreen extends BCPermissionFragment implements BCTokenManager.BCTokenLoyalityCallback,
		BCCardFragmentPagerAdapter.BCNotificationListener, BCCardFragmentPagerAdapter.BCPaymentRequestListener,
		BCFragmentCard.BCBarcodeExpiredListener, BCFragmentCard.BCCardInternalListener, BCFragmentCard.BCCardMenuClickListener,
		BCFragmentCard.BCCrashReportListener, BCFragmentCard.BCPaymentResultListener, BCFragmentCardSelect.BCFragmentCardSelectCallback,
		BCCardTracker.BCCardTrackerListener {
	/**
	 * Created in loadCards during onCreate, before any view exists, so onViewCreated can attach it
	 * to the pager straight away; it holds the wrapped cards plus one trailing page that is never
	 * treated as a card.
	 */
	private BCCardFragmentPagerAdapter cardPagerAdapter;

	/**
	 * Created in loadCards from onCreate, so every runnable posted to it runs on the main thread
	 * in post order; delayed paging and sheet updates depend on that order.
	 */
	private Handler handler;
	/**
	 * Interface to listen to UI events
	 */
	public interface BCUICardsViewListener {
		//CHECKSTYLE:OFF
		enum BCUIUrlType {
			/**
			 * The enum constants tag each showUrl call with its source: portal menu, onboarding,
			 * new card, or a notification, loyalty message or QR response.
			 */
			PORTAL,
			ONBOARDING,
			NEW_CARD,
			MESSAGE
		}
		//CHECKSTYLE:ON

		void showUrl(String url, BCUIUrlType type);
		/**
		 * Receives failures from URL requests, card removal and portal menu errors.
		 */
		void showError(BCTokenException e);
	}

	private BCUICardsViewListener uiCardsViewListener;

	/**
	 * Begins with an ampersand and is appended unchanged to portal, new-card and onboarding URLs
	 * before they go to showUrl.
	 */
	private static final String PARAM_URL_SUFFIX = "&uses_new_url_scheme=1";

	/**
	 * Results arriving from card fragments are first handled here for a pending web payment and
	 * then forwarded to this host listener.
	 */
	private BCFragmentCard.BCPaymentResultListener paymentResultListener;
	private BCFragmentCard.BCCrashReportListener crashReportListener;
	private BCCardFragmentPagerAdapter.BCNotificationListener notificationListener;

	/**
	 * Paging on this pager is switched through updatePagingState and directly in
	 * onPaymentRequestReceived.
	 */
	private BCWidgetViewPager cardsViewPager;
	private TabLayout tabLayout;
	private CardView retailerCard;
	private CardView loyaltyCard;

	private BCWebViewNavigation webViewNavigation;
	private BCLoyaltyListener loyaltyListener;
	/**
	 * Set when the timeout manager confirms a barcode expired; while true, paging stays off and
	 * the tab strip stays invisible even when paging is asked for.
	 */
	private boolean barcodeExpired;
	/**
	 * Built in onCreate; when it reports a commerce session, the view starts in card selection,
	 * and pausing the screen cancels the session.
	 */
	private BCMCommerceManager mCommerceManager;
	/**
	 * True between a payment confirmation request and paymentDidSucceed or paymentDidFail; while
	 * it is true, an expired barcode does not re-enable paging.
	 */
	private boolean paymentConfirmationPending;
	/**
	 * Holds the last delayed paging-enable task so a later disable, or an incoming payment
	 * request, can cancel it before it runs.
	 */
	private Runnable pendingPagingEnable;

	//bottom sheet
	private BCWidgetBottomSheetCoordinatorLayout rootLayout;
	/**
	 * Starts GONE and disabled; only updateBottomSheetVisibility shows it again, after its
	 * conditions hold.
	 */
	private FrameLayout bottomSheetContainer;
	/** Behavior of the bottom sheet holding the web view. */
	private BottomSheetBehavior bottomSheetBehavior;
	/**
	 * Set when the sheet's toolbar is shown on expansion, so the next non-expanded state scrolls
	 * the web view to the top and clears the toolbar exactly once.
	 */
	private boolean scrollToTopPending;
	/**
	 * Starts true so the sheet stays hidden until the first page finishes; a web view error sets
	 * it true again and hides the sheet.
	 */
	private boolean pageLoading = true;
	private boolean navigatedBack = false;

	/**
	 * Found in setupBottomSheet, so it is null before the first view is created; methods that can
	 * run earlier check it first.
	 */
	private BCWidgetWebViewPWA webViewPWA;
	/**
	 * Obtained in onCreate; location updates requested through it are removed again in onPause.
	 */
	private FusedLocationProviderClient locationClient;
	/**
	 * Guards the one-time setup in onViewCreated, so a re-created view does not reselect pages,
	 * restart commerce selection or replay the promo code.
	 */
	private boolean initialized = false;
	/**
	 * Appended to the sheet's home URL fragment; an empty string is kept until setRetailer gets a
	 * non-empty name.
	 */
	private String retailerName = "";
	/**
	 * Static, so the value set through any instance applies to every screen instance; it is read
	 * when the web view asks for a sound.
	 */
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	/**
	 * The payment started from the web view; a later success or failure loads its matching URL and
	 * clears it, and onPause drops it.
	 */
	private PaymentIntent pendingPayment;
	/**
	 * The last home URL built by loadBottomSheetUrl; onPause clears it, so the next reloadHome
	 * requests the URL anew instead of reusing it.
	 */
	private String homeUrl;
	/**
	 * Chooses INVISIBLE rather than VISIBLE for the loyalty banner when a notification is set up.
	 * Payment, scanner and selection flows turn it off, and portal, removal and expiry flows turn
	 * it back on.
	 */
	private boolean loyaltyVisible = true;
	/**
	 * One of the PaymentState ints; only DEFAULT allows the bottom sheet, so every other state
	 * hides it on the next visibility update.
	 */
	private int paymentState;
	/**
	 * True while the card selection child fragment is attached; it keeps the tab strip invisible
	 * and tells onSelectedCard to remove that fragment.
	 */
	private boolean cardSelectShown = false;
	/**
	 * The last paging state requested through updatePagingState, reapplied when the view is
	 * re-created.
	 */
	private boolean pagingEnabled = true;
	/**
	 * Stored by setPromoCode and submitted once from onViewCreated; it is not cleared afterwards.
	 */
	private String promoCode;

	/**
	 * Plain int constants rather than an enum; paymentState holds one of them and is compared with
	 * ==.
	 */
	private static final class PaymentState {
		protected PaymentState() { }
		/**
		 * The only state in which the bottom sheet may be shown; the other three hide it.
		 */
		public static final int DEFAULT = 1;
		public static final int CARD_SELECT = 2;
		public static final int TIPPING = 3;
		public static final int SCANNER = 4;

		private static final int[] VALUES = new int[] {
				DEFAULT,
				CARD_SELECT,
				TIPPING,
				SCANNER
		};
	}

	/**
	 * Creates a new PaymentScreen
	 * @return a freshly created and initializes PaymentScreen instance
	 */
	public static BCPaymentScreen newInstance() {
		// Fields start at their declared defaults; cards, handler and listeners are set up later
		// by onCreate, onViewCreated and the setters.
		return new BCPaymentScreen();
	}

	/**
	 * Runs before the view exists. The barcode timeouts are cleared and the cards are loaded here,
	 * so the adapter already has pages when onViewCreated attaches it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets vector drawables be loaded from resources on older platform levels through
		// AppCompat.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		mCommerceManager = BCMCommerceManager.Builder.create();
		//remove all barcode timeouts from the map
		BCUtilBarcodeTimeoutManager.clearBarcodeTimeoutMap();

		// Must run before the location client and the view, because it creates the handler and
		// adapter that nearly everything else uses.
		loadCards();
		locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
	}

	/**
	 * Builds the handler and adapter, then asks the token handler for cards. A non-null
	 * synchronous result is shown immediately, and the callback later replaces it with the fresh
	 * list.
	 */
	private void loadCards() {
		handler = new Handler();
		// The screen itself fills all seven listener roles the adapter reports to.
		cardPagerAdapter = new BCCardFragmentPagerAdapter(getChildFragmentManager(), handler, this, this, this, this, this, this, this);

		// The returned list may be non-null (cached) while the callback still fires later with
		// current data, so cards can be applied twice.
		List<BCCard> bcCards = BCUtilTokenHandler.getInstance().getCards(new BCTokenManager.BCTokenResultCallback<List<BCCard>>() {
			@Override
			public void onResult(final List<BCCard> cards) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Wrapping builds new card objects for the current context, and sorting
						// puts them in ascending timestamp order before the adapter compares them.
						cardPagerAdapter.updateCards(sortCardsByTimeStamp(wrapCards(cards)));
						cardPagerAdapter.notifyDataSetChanged();
						// Before the view is set up there is no pager to select on; onViewCreated
						// then selects the last index itself.
						if (initialized) {
							updateTabLayoutVisibility();
							//select onboarding card or last cached page
							int onboardingCardPosition = cardPagerAdapter.getOnboardingCardPosition();
							// A negative position means the adapter found no onboarding card, so
							// the last cached index is used; selectPage maps an index on the
							// trailing page to the page before it.
							if (onboardingCardPosition >= 0) {
								selectPage(onboardingCardPosition);
							} else {
								selectPage(BCUtilTokenHandler.getInstance().getLastCardIndex());
							}
						}
						// showHintOverlay returns early when the fragment is detached or the root
						// layout does not exist yet, so calling it this early is harmless.
						showHintOverlay(cards);
					}
				});
			}

			@Override
			public void onError(final BCTokenException exception) {
			}
		});

		// Only a synchronous cached result is applied here; a null result leaves the adapter empty
		// until the callback arrives.
		if (bcCards != null) {
			cardPagerAdapter.addCards(sortCardsByTimeStamp(wrapCards(bcCards)));
			cardPagerAdapter.notifyDataSetChanged();

			if (hasActiveCard(bcCards)) {
				HintOverlayPreferences.getInstance(getContext()).shouldShow();
			}
			showHintOverlay(bcCards);
		}
	}

	/**
	 * Only inflates; all view lookups and wiring happen in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.privatra_sdk_ui_payment_screen, container, false);
		return rootView;
	}

	/**
	 * Wires the pager, tab strip, bottom sheet and loyalty callback each time a view is created.
	 * The first-time setup behind the initialized flag runs once.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootLayout = (BCWidgetBottomSheetCoordinatorLayout) view.findViewById(R.id.payment_root_layout);
		cardsViewPager = (BCWidgetViewPager) view.findViewById(R.id.payment_screen_cards_viewpager);
		tabLayout = (TabLayout) view.findViewById(R.id.payment_screen_cards_tablayout);
		retailerCard = (CardView) view.findViewById(R.id.payment_screen_retailer);
		loyaltyCard = (CardView) view.findViewById(R.id.payment_screen_loyalty_notification);

		// The adapter was filled in onCreate, so pages are available as soon as it is attached.
		cardsViewPager.setAdapter(cardPagerAdapter);
		// Keeps up to ten pages on each side of the current one alive, so card fragments are kept
		// rather than destroyed while paging.
		cardsViewPager.setOffscreenPageLimit(10);
		// 9 dp between pages, converted to pixels for this context.
		cardsViewPager.setPageMargin(BCUtilAmount.dpToPixels(9, getContext()));

		// Tabs mirror the pager's pages; their visibility is set separately by
		// updateTabLayoutVisibility.
		tabLayout.setupWithViewPager(cardsViewPager);
		cardsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				//ignore
			}

			@Override
			public void onPageSelected(int position) {
				// Saves the index so a later screen reselects the same card through
				// getLastCardIndex.
				BCUtilTokenHandler.getInstance().setCardIndex(position);
				// Keeps the web view told which card is shown; the trailing non-card page sends
				// null.
				updateCurrentCardId(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				//ignore
			}
		});

		// Must run after the tab layout lookup, because the peek height is measured from the tab
		// strip's position.
		setupBottomSheet(view);

		// Loyalty notifications arrive through onReceiveLoyaltyNotification from now on.
		BCUtilTokenHandler.getInstance().setBCTokenLoyaltyCallback(this);

		// DEFAULT is set first, so the sheet visibility checks made during setup see a valid
		// state.
		if (!initialized) {
			initialized = true;
			paymentState = PaymentState.DEFAULT;

			// In a commerce session the normal page selection is skipped and the user must pick an
			// active card first.
			if(mCommerceManager.isMCommerceSession()){
				startMCommerceSelection();
			} else {
				// With no cards the tab strip keeps its layout visibility until
				// updateTabLayoutVisibility runs later.
				if (cardPagerAdapter.hasCards()) {
					updateTabLayoutVisibility();
				}

				updateLoyaltyNotification();

				// selectPage posts its work, so the actual page change happens after this method
				// returns.
				selectPage(BCUtilTokenHandler.getInstance().getLastCardIndex());

				// notify web app on initial card selection
				updateCurrentCardId(BCUtilTokenHandler.getInstance().getLastCardIndex());

				// a promo code handed over before the view existed: posted with the page selected above
				if (promoCode != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							handleQRCode(promoCode);
						}
					});
				}
			}

			// Shows the first-run hint only when no card is active and the hint preferences allow
			// it.
			showHintOverlay(cardPagerAdapter.getCards());
		}

		// Applies the last requested paging state to the new pager, for example after the view is
		// re-created during a payment.
		updatePagingState(pagingEnabled);
	}

	/**
	 * Hides the pager and blocks paging until a card is picked; onSelectedCard makes the pager
	 * visible again.
	 */
	private void startMCommerceSelection() {
		cardsViewPager.setVisibility(View.INVISIBLE);

		updatePagingState(false);

		final List<BCCardImpl> activeCards = cardPagerAdapter.getActiveCardList();
		// Zero active cards ends the session with a NO_ACTIVE_CARD error, one is selected
		// directly, and two or more open the selection fragment.
		if (activeCards.size() == 0) {
			mCommerceManager.finishWithError(getActivity(), new BCTokenException("NO_ACTIVE_CARD"));
		} else if (activeCards.size() == 1) {
			// Posted so the selection runs after the current view setup finishes.
			handler.post(new Runnable() {
				@Override
				public void run() {
					onSelectedCard(activeCards.get(0));
				}
			});
		} else {
			// The user picks a card in the child fragment, which calls back into onSelectedCard.
			showCardSelectFragment(activeCards);
		}
	}

	/**
	 * Switching to CARD_SELECT first makes the next sheet update hide the bottom sheet behind the
	 * selection.
	 */
	private void showCardSelectFragment(List<BCCardImpl> activeCards) {
		paymentState = PaymentState.CARD_SELECT;
		updateBottomSheetVisibility();

		cardSelectShown = true;
		loyaltyVisible = false;
		tabLayout.setVisibility(View.INVISIBLE);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		BCFragmentCardSelect cardSelect = BCFragmentCardSelect.newInstance(activeCards, this);
		// The tag is the one hideCardSelectFragment uses to find and remove this fragment.
		ft.add(R.id.payment_container, cardSelect , "bcfragmentcardselecttag");
		// commitAllowingStateLoss lets the commit go through even after the state was saved, at
		// the cost of losing it on restore; the back stack entry lets back dismiss the selection.
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(null)
				.commitAllowingStateLoss();

	}

	/**
	 * Returns to DEFAULT so the sheet can show again, and removes the selection fragment found by
	 * its tag.
	 */
	@Override
	public void hideCardSelectFragment() {
		paymentState = PaymentState.DEFAULT;
		updateBottomSheetVisibility();

		cardSelectShown = false;

		getChildFragmentManager().beginTransaction()
				.remove(getChildFragmentManager().findFragmentByTag("bcfragmentcardselecttag"))
				.commitAllowingStateLoss();
	}

	/**
	 * Sorts the given list in place in ascending timestamp order and returns that same list.
	 */
	private List<BCCardImpl> sortCardsByTimeStamp(List<BCCardImpl> bcCardList) {
		Collections.sort(bcCardList, new Comparator<BCCardImpl>() {
			@Override
			public int compare(BCCardImpl card1, BCCardImpl card2) {
				// Relies on getTimeStamp returning a Comparable; for example, stamps 5, 2, 9 give
				// the order 2, 5, 9.
				return card1.getTimeStamp().compareTo(card2.getTimeStamp());
			}
		});

		return bcCardList;
	}

	/**
	 * Wraps each card for the adapter, passing this screen to the wrapper; the result keeps input
	 * order, and an empty input gives an empty list.
	 */
	private List<BCCardImpl> wrapCards(List<BCCard> bcCardList) {
		List<BCCardImpl> wrappedList = new ArrayList<>(bcCardList.size());
		for (BCCard card: bcCardList) {
			// Uses getContext, so it depends on the fragment being attached when the card callback
			// runs.
			BCCardImpl cardImplementation = new BCCardImpl(getContext(), card, this);
			wrappedList.add(cardImplementation);
		}
		return wrappedList;
	}

	/**
	 * Posts the selection so it runs after pending adapter changes, and never lands on the
	 * trailing page unless that is the only page.
	 */
	private void selectPage(final int position) {
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				// With four pages (0 to 3), index 3 is the trailing page and fails this test, so
				// the next branch selects 2; index 1 is selected as is.
				if (position < cardPagerAdapter.getCount()  - 1) { // the last page is not selected directly
					cardsViewPager.setCurrentItem(position, false);
				} else if (position > 0) {
					cardsViewPager.setCurrentItem(position - 1, false);
				} else {
					cardsViewPager.setCurrentItem(position, false);
				}
			}
		});
	}

	/**
	 * Leaving the screen cancels a commerce session and drops the home URL and any pending web
	 * payment. It also pauses the web view and stops location updates, so no location callback
	 * fires while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mCommerceManager != null && mCommerceManager.isMCommerceSession()) {
			mCommerceManager.finishWithCancel(getActivity());
		}

		// Cleared so the next reloadHome requests a fresh URL and location instead of reusing the
		// old one.
		homeUrl = null;
		pendingPayment = null;
		pauseWebView();
		locationClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * On resume the web view restarts and the sheet's visibility is re-evaluated.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// While the token handler is locked, the cards, tabs, retailer card and loyalty banner are
		// hidden; this method does not show them again when it is unlocked.
		if (!BCUtilTokenHandler.getInstance().isUnlocked()) {
			cardsViewPager.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
			retailerCard.setVisibility(View.GONE);
			loyaltyCard.setVisibility(View.GONE);
		}
		// forceCacheIfOffline is called right after resuming the web view.
		resumeWebView();
		updateBottomSheetVisibility();
	}

	//
	// Public interface
	//

	public void setBCUICardsViewListener(BCUICardsViewListener listener) {
		this.uiCardsViewListener = listener;
	}

	public void setBCPaymentResultListener(BCFragmentCard.BCPaymentResultListener listener) {
		paymentResultListener = listener;
	}

	public void setBCCrashReportListener(BCFragmentCard.BCCrashReportListener listener) {
		crashReportListener = listener;
	}

	public void setNotificationListener(BCCardFragmentPagerAdapter.BCNotificationListener listener) {
		notificationListener = listener;
	}

	//CHECKSTYLE:OFF
	public interface BCWebViewNavigation {
		/**
		 * Called with a title and icons when the sheet expands, and with three nulls to clear the
		 * toolbar when it leaves the expanded state.
		 */
		void updateToolbar(final String title, final Drawable leftIcon, final Drawable rightIcon);
	}
	//CHECKSTYLE:ON

	public void setWebViewNavigationListener(BCWebViewNavigation listener) {
		webViewNavigation = listener;
	}

	//CHECKSTYLE:OFF
	public interface BCLoyaltyListener {
		/**
		 * The returned string is sent to the web view as its loyalty id; without a listener the
		 * literal text "null" is sent instead.
		 */
		String getLoyaltyData();
	}
	//CHECKSTYLE:ON

	public void setLoyaltyListener(BCLoyaltyListener listener) {
		loyaltyListener = listener;
	}

	//
// Public methods
//

	/**
	 * In case of outdated card list, call this method to update the cards, e.g. on onResume()
	 */
	public void updateCards() {
		// Unlike loadCards, this ignores any cached return value and acts only in the callback.
		BCUtilTokenHandler.getInstance().getCards(new BCTokenManager.BCTokenResultCallback<List<BCCard>>() {
			@Override
			public void onResult(final List<BCCard> cards) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The page is reselected only when updateCards reports a change; the tab
						// strip is refreshed either way.
						if (cardPagerAdapter.updateCards(sortCardsByTimeStamp(wrapCards(cards)))) {
							cardPagerAdapter.notifyDataSetChanged();
							// Selects the last card: three cards give index 2, and an empty list
							// gives -1, which is raised to 0.
							int position = cards.size() - 1;
							if (position < 0) {
								position = 0;
							}
							selectPage(position);
							updateCurrentCardId(position);
						}
						// Page count may have changed, which decides whether the tab strip is
						// shown.
						updateTabLayoutVisibility();
					}
				});

				// Runs in the callback's own thread context, not on the handler like the update
				// above.
				showHintOverlay(cards);
			}

			@Override
			public void onError(final BCTokenException e) {
				BCLog.e("PAYMENTSCREEN", "Update failed", e);
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps the strip's space, so the bottom sheet's peek height,
	 * measured from it, stays the same.
	 */
	public void updateTabLayoutVisibility() {
		// Shown only with more than one page while no card selection is open and no barcode has
		// expired.
		tabLayout.setVisibility(!cardSelectShown && !barcodeExpired && cardPagerAdapter.getCount() > 1
				? View.VISIBLE
				: View.INVISIBLE);
	}

	/**
	 * Kept until the card pages are there (onViewCreated), which post it.
	 */
	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	/**
	 * Submits a scanned or web-issued code along with the current card's offline barcode. The
	 * response is handled on the handler and either opens a URL or raises a notification.
	 */
	private void handleQRCode(String code) {
		// On the trailing page there is no card, so null is sent as the offline barcode.
		String offlineBarcode = cardsViewPager.getCurrentItem() < cardPagerAdapter.getCount() - 1
				? cardPagerAdapter.getCardImpl(cardsViewPager.getCurrentItem()).getOfflineBCBarcode()
				: null;
		BCUtilTokenHandler.getInstance().postQRCode(code, offlineBarcode, new BCTokenManager.BCTokenResultCallback<BCTokenQRCodeResponse>() {
			@Override
			public void onResult(final BCTokenQRCodeResponse response) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// WEBVIEW goes to the host as a message URL, while WEBVIEW_INTERNAL loads
						// in the bottom sheet; both return without reaching the notification
						// cases.
						switch (response.getAction()) {
							case WEBVIEW:
								onOpenNotificationUrl(response.getUrl());
								return;
							case WEBVIEW_INTERNAL:
								onOpenWebViewUrlInternal(response.getUrl());
								return;
							// Success and error both become alert notifications with id -1,
							// differing only in the error flag.
							case SUCCESS:
								if (notificationListener != null) {
									notificationListener.onReceiveNotification(-1L, response.getTitle(), response.getMessage(),
											false, BCNotificationType.ALERT);
								}
								break;
							case ERROR:
								if (notificationListener != null) {
									notificationListener.onReceiveNotification(-1L, response.getTitle(), response.getMessage(),
											true, BCNotificationType.ALERT);
								}
								break;
							default:
								break;
						}
					}
				});
			}

			@Override
			public void onError(final BCTokenException e) {
				// Any request failure is shown as an invalid promo alert.
				showAlert(0, getString(R.string.privatra_sdk_ui_promo_invalid_title),
						getString(R.string.privatra_sdk_ui_promo_invalid_text),
						getString(R.string.privatra_sdk_ui_button_ok), null, null, null);
			}
		});
	}

	/**
	 * Takes effect only for home URLs built after the call, since loadBottomSheetUrl reads the
	 * name when its request returns; null or empty input keeps the previous name.
	 */
	public void setRetailer(String retailer) {

		if (!TextUtils.isEmpty(retailer)) {
			retailerName = retailer;
		}
	}

	/**
	 * Shows, hides or removes the loyalty banner from the token handler's validated notification,
	 * then rechecks the sheet, because a visible banner keeps the sheet hidden.
	 */
	private void updateLoyaltyNotification() {
		BCLoyaltyNotification loyaltyNotification = BCUtilTokenHandler.getInstance().getValidatedLoyaltyNotification();
		if (loyaltyNotification != null) {
			setupLoyaltyCard(loyaltyCard, loyaltyNotification);
			// A notification that arrives while a payment or scanner flow is active is kept
			// INVISIBLE, and updatePagingState shows it later.
			if (loyaltyVisible) {
				loyaltyCard.setVisibility(View.VISIBLE);
			} else {
				loyaltyCard.setVisibility(View.INVISIBLE);
			}
			// Vibrates each time a notification is set up, whether the banner is visible or not.
			HapticFeedbackHelper.vibrate(getActivity());
		} else {
			loyaltyCard.setVisibility(View.GONE);
		}
		updateBottomSheetVisibility();
	}

	/**
	 * Colors, click target, icon and message are all taken from the notification; unusable colors
	 * fall back to resource colors.
	 */
	private void setupLoyaltyCard(CardView cardView, final BCLoyaltyNotification notification) {
		int backgroundColor;
		try {
			// Null or empty uses the white resource color, and a string that Color.parseColor
			// rejects falls through to the catch below with the same result.
			backgroundColor = notification.getBackgroundColor() != null && !notification.getBackgroundColor().isEmpty()
					? Color.parseColor(notification.getBackgroundColor())
					: ContextCompat.getColor(getContext(), R.color.blue_code_white);
		} catch (Exception e) {
			backgroundColor = ContextCompat.getColor(getContext(), R.color.blue_code_white);
		}
		int fontColor;
		try {
			fontColor = notification.getFontColor() != null && !notification.getFontColor().isEmpty()
					? Color.parseColor(notification.getFontColor())
					: ContextCompat.getColor(getContext(), R.color.blue_code_blue);
		} catch (Exception e) {
			fontColor = ContextCompat.getColor(getContext(), R.color.blue_code_blue);
		}
		// The background is applied before the click handler and icon, so every banner gets a
		// color even if there is no URL.
		cardView.setCardBackgroundColor(backgroundColor);

		// Without a URL the click listener is removed, so an older notification's handler cannot
		// fire on the reused card view.
		if (notification.getUrl() != null && !notification.getUrl().isEmpty()) {
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The web-view target only acts when a host listener exists; it clears the
					// notification on the token handler before opening the URL and hiding the
					// banner.
					if (notification.isTargetWebView()) {
						if (uiCardsViewListener != null) {
							BCUtilTokenHandler.getInstance().clearLoyaltyNotification();
							uiCardsViewListener.showUrl(notification.getUrl(), BCUICardsViewListener.BCUIUrlType.MESSAGE);
							loyaltyCard.setVisibility(View.GONE);
						}
					} else if (notification.isTargetBrowser()) {
						// The browser target clears the notification and hides the banner.
						BCUtilTokenHandler.getInstance().clearLoyaltyNotification();
						loyaltyCard.setVisibility(View.GONE);
					}
				}
			});
		} else {
			cardView.setOnClickListener(null);
		}

		final ImageView iconView = (ImageView) cardView.findViewById(R.id.loyalty_icon);
		// The icon view is only changed here when no inline icon data is present; with data
		// present it keeps its previous state.
		if (notification.getIconData() == null || notification.getIconData().isEmpty()) {
			if (notification.getIconUrl() != null && !notification.getIconUrl().isEmpty()) {
				// Loads the icon from its URL asynchronously; it becomes visible only after a
				// complete load and is hidden on failure.
				ImageLoader.getInstance().displayImage(notification.getIconUrl(), iconView, null, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						iconView.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						iconView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				}, null);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}

		// The message text always gets the resolved font color and is made visible.
		TextView messageView = (TextView) cardView.findViewById(R.id.loyalty_message);
		messageView.setText(notification.getMessage());
		messageView.setTextColor(fontColor);
		messageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes a static flag, so the setting is shared by all screen instances.
	 */
	public void enableSound(boolean check) {
		soundEnabled = check;
	}

	/**
	 * Read when the web view asks to play a sound.
	 */
	public static boolean isSoundAvailable() {
		return soundEnabled;
	}

	/**
	 * Also static and shared; checked when the web view asks for vibration.
	 */
	public void enableVibration(boolean check) {
		vibrationEnabled = check;
	}

	/**
	 * Read when the web view asks for vibration.
	 */
	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	//
// Callbacks
//


	@Override
	public void onOpenNotificationUrl(final String url) {
		// Used for notification URLs and WEBVIEW responses to QR codes; with no host listener the
		// URL is dropped.
		if (uiCardsViewListener != null) {
			uiCardsViewListener.showUrl(url, BCUICardsViewListener.BCUIUrlType.MESSAGE);
		}
	}

	/**
	 * Also receives card removal errors from onRemoveCardClicked.
	 */
	@Override
	public void onCardPortalMenuClickError(BCTokenException exception) {
		if (uiCardsViewListener != null) {
			uiCardsViewListener.showError(exception);
		}
	}

	/**
	 * Only requests a URL when a host listener exists; the reply is forwarded with the URL suffix,
	 * and failures go to showError.
	 */
	@Override
	public void onAddCardClicked() {
		if (uiCardsViewListener != null) {
			BCUtilTokenHandler.getInstance().requestNewCardUrl(new BCTokenManager.BCTokenResultCallback<String>() {
				@Override
				public void onResult(final String url) {
					uiCardsViewListener.showUrl(url + PARAM_URL_SUFFIX, BCUICardsViewListener.BCUIUrlType.NEW_CARD);
				}

				@Override
				public void onError(final BCTokenException e) {
					uiCardsViewListener.showError(e);
				}
			});
		}
	}

	/**
	 * Opening the portal returns the screen to DEFAULT, shows the banner again and schedules
	 * paging on before the URL is chosen.
	 */
	@Override
	public void onCardPortalMenuClick(BCCard bcCard) {
		paymentState = PaymentState.DEFAULT;
		loyaltyVisible = true;
		updatePagingState(true);

		//hide unread messages badge after user opens a portal for which the unread messages badge is visible
		cardPagerAdapter.hideUnreadMessagesBagde();

		if (uiCardsViewListener != null) {
			// A card's own portal URL is used when present; otherwise the token handler is asked
			// for a general portal URL.
			if (bcCard != null && bcCard.getMenuPortalUrl() != null) {
				uiCardsViewListener.showUrl(bcCard.getMenuPortalUrl() + PARAM_URL_SUFFIX, BCUICardsViewListener.BCUIUrlType.PORTAL);
			} else {
				BCUtilTokenHandler.getInstance().requestPortalUrl(new BCTokenManager.BCTokenResultCallback<String>() {
					@Override
					public void onResult(final String url) {
						uiCardsViewListener.showUrl(url + PARAM_URL_SUFFIX, BCUICardsViewListener.BCUIUrlType.PORTAL);
					}

					@Override
					public void onError(final BCTokenException e) {
						uiCardsViewListener.showError(e);
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the card has no onboarding URL.
	 */
	@Override
	public void onCardContinueOnboarding(final BCCard bcCard) {
		if (bcCard.getOnboardingPortalUrl() != null) {
			if (bcCard.getOnboardingPortalUrl().startsWith("externalbrowser://")) {
				openExternalUrl("https://" + bcCard.getOnboardingPortalUrl().substring(18, bcCard.getOnboardingPortalUrl().length()));
			} else {
				if (uiCardsViewListener != null) {
					uiCardsViewListener.showUrl(bcCard.getOnboardingPortalUrl() + PARAM_URL_SUFFIX, BCUICardsViewListener.BCUIUrlType.ONBOARDING);
				}
			}
		}
	}

	/**
	 * enabled false means the scanner is open: state SCANNER, banner and paging off. True returns
	 * to DEFAULT with paging scheduled on.
	 */
	@Override
	public void onCardPortalScannerClicked(BCCard bcCard, boolean enabled) {
		paymentState = enabled ? PaymentState.DEFAULT : PaymentState.SCANNER;
		loyaltyVisible = enabled;

		updatePagingState(enabled);
		updateBottomSheetVisibility();
	}

	/**
	 * A scanned promotion code closes the scanner state the same way re-enabling does.
	 */
	@Override
	public void onPromotionCodeScanned(BCCard bcCard) {
		onCardPortalScannerClicked(bcCard, true);
	}

	/**
	 * Resets to DEFAULT first, then asks for confirmation; the card is removed only after OK.
	 */
	@Override
	public void onRemoveCardClicked(final BCCard bcCard) {
		paymentState = PaymentState.DEFAULT;
		loyaltyVisible = true;
		updatePagingState(true);

		//hide unread messages badge after user opens a portal for which the unread messages badge is visible
		cardPagerAdapter.hideUnreadMessagesBagde();

		updateBottomSheetVisibility();
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				BCUtilTokenHandler.getInstance().removeCard(bcCard.getReference(), new BCTokenManager.BCTokenResultCallback<Boolean>() {
					@Override
					public void onResult(Boolean result) {
						// The adapter drops the card only when the token handler confirms removal,
						// and refreshes only if the adapter actually held it.
						if (result) {
							if (cardPagerAdapter.removeCard(bcCard)) {
								cardPagerAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onError(BCTokenException exception) {
						onCardPortalMenuClickError(exception);
					}
				});
			}
		};

		// The negative button has no listener, so cancelling just closes the dialog.
		String dialogTitle = getString(R.string.privatra_sdk_ui_onboarding_cancel) + "?";
		String dialogMessage = getString(R.string.privatra_sdk_ui_onboarding_cancel_desc);
		String positiveButton = getString(R.string.privatra_sdk_ui_button_ok);
		String negativeButton = getString(R.string.privatra_sdk_ui_payment_value_header_cancel);
		showAlert(-1, dialogTitle, dialogMessage, positiveButton, okListener, negativeButton, null);
	}

	/**
	 * Posted so the fragment lookup happens on the handler after pending page changes, then locks
	 * the pager on the card that got the request.
	 */
	@Override
	public void onPaymentRequestReceived(final int position) {
		loyaltyVisible = true;
		// Runs before any runnable that onPaymentConfirmationRequestReceived posts after calling
		// this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				//hide the key pad and reactivate the menu buttons on all visible tabs, the fragment on the activated payment request stays hidden
				BCFragmentCard fragment = (BCFragmentCard) cardPagerAdapter.getRegisteredFragment(cardsViewPager.getCurrentItem());
				// With no registered fragment for the current page, nothing in the pager changes.
				if (fragment != null) {
					fragment.deactivateMenuButtons();
					// True only when the request is for the current page, so hidePrisaNoFragment
					// and hideScannerFragment get a per-page flag.
					fragment.hidePrisaNoFragment(cardsViewPager.getCurrentItem() == position);
					fragment.hideScannerFragment(cardsViewPager.getCurrentItem() == position);

					// Switches to the requested page and deactivates that page's menu buttons too.
					if (cardsViewPager.getCurrentItem() != position) {
						cardsViewPager.setCurrentItem(position);
						//hide key pad on current fragment when payment request received with delay
						fragment = (BCFragmentCard) cardPagerAdapter.getRegisteredFragment(cardsViewPager.getCurrentItem());
						fragment.deactivateMenuButtons();
					}

					// Cancels any delayed enable from updatePagingState, so paging cannot come
					// back on during the payment.
					handler.removeCallbacks(pendingPagingEnable);
					cardsViewPager.setPagingEnabled(false);
					tabLayout.setVisibility(View.INVISIBLE);

					if (loyaltyCard.getVisibility() == View.INVISIBLE) {
						loyaltyCard.setVisibility(View.VISIBLE);
					}

					// A tipping fragment sets TIPPING, which hides the sheet; otherwise DEFAULT.
					paymentState = fragment.isTippingState() ? PaymentState.TIPPING : PaymentState.DEFAULT;
					updateBottomSheetVisibility();
				}
			}
		});
	}

	/**
	 * Treats a confirmation request like a payment request, then keeps the loyalty banner hidden
	 * while confirmation is pending.
	 */
	@Override
	public void onPaymentConfirmationRequestReceived(int position) {
		// Set before forwarding so an expired barcode during confirmation does not re-enable
		// paging.
		paymentConfirmationPending = true;
		onPaymentRequestReceived(position);

		// The call above posts a runnable that shows the banner; this later post runs after it and
		// hides it again.
		loyaltyVisible = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loyaltyCard.getVisibility() == View.VISIBLE) {
					loyaltyCard.setVisibility(View.INVISIBLE);
				}

			}
		});
	}

	/**
	 * Enabling is delayed and cancellable, while disabling is immediate in post order. Both also
	 * flip the tab strip and loyalty banner to match.
	 */
	private void updatePagingState(final boolean enabled) {
		pagingEnabled = enabled;
		if (enabled) {
			// Enabling waits 400 ms, while disabling is only posted. A disable issued within 400
			// ms of an enable cancels the delayed enable.
			pendingPagingEnable = new Runnable() {
				@Override
				public void run() {
					//enable paging unless the barcode has expired
					cardsViewPager.setPagingEnabled(enabled && !barcodeExpired);

					updateTabLayoutVisibility();

					if (loyaltyCard.getVisibility() == View.INVISIBLE) {
						loyaltyCard.setVisibility(View.VISIBLE);
					}
				}
			};
			// A second enable within 400 ms replaces the stored task, and only the newest task can
			// be cancelled.
			handler.postDelayed(pendingPagingEnable, 400);
		} else {
			// Removing the task with a null reference before any enable removes nothing.
			handler.removeCallbacks(pendingPagingEnable);
			handler.post(new Runnable() {
				@Override
				public void run() {
					//disable paging
					cardsViewPager.setPagingEnabled(enabled);
					tabLayout.setVisibility(View.INVISIBLE);

					if (loyaltyCard.getVisibility() == View.VISIBLE) {
						loyaltyCard.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Called by the token handler; updating is posted so view changes happen on the handler
	 * thread.
	 */
	@Override
	public void onReceiveLoyaltyNotification() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateLoyaltyNotification();
			}
		});
	}

	/**
	 * Called from the selection fragment or directly for a single active card; it shows the pager,
	 * removes the selector and selects the card.
	 */
	@Override
	public void onSelectedCard(BCCardImpl card) {
		// Undoes the INVISIBLE set in startMCommerceSelection.
		cardsViewPager.setVisibility(View.VISIBLE);

		if (cardSelectShown) {
			hideCardSelectFragment();
		}

		int cardPosition = cardPagerAdapter.getCardPosition(card);
		// Paging is turned off only when the page changes, before the posted selection runs.
		if (cardsViewPager.getCurrentItem() != cardPosition) {
			updatePagingState(false);
			selectPage(cardPosition);
		}

		// The adapter starts the commerce session on the card at its position.
		if (mCommerceManager.isMCommerceSession()) {
			cardPagerAdapter.startMCommerceSession(cardPosition);
		}
	}

	/**
	 * Loads the pending web payment's success URL, then forwards the result to the host listener.
	 */
	@Override
	public void paymentDidSucceed() {
		paymentConfirmationPending = false;
		// A payment that did not come from the web view leaves pendingPayment null and loads
		// nothing.
		if (pendingPayment != null) {
			webViewPWA.loadIntentUrl(pendingPayment.getSuccessUrl());
			pendingPayment = null;
		}
		if (paymentResultListener != null) {
			paymentResultListener.paymentDidSucceed();
		}
	}

	/**
	 * Mirrors paymentDidSucceed but loads the failure URL.
	 */
	@Override
	public void paymentDidFail() {
		paymentConfirmationPending = false;
		if (pendingPayment != null) {
			webViewPWA.loadIntentUrl(pendingPayment.getFailureUrl());
			pendingPayment = null;
		}
		if (paymentResultListener != null) {
			paymentResultListener.paymentDidFail();
		}
	}

	/**
	 * Forwards adapter notifications to the host listener unchanged.
	 */
	@Override
	public void onReceiveNotification(long id, String title, String body, boolean error, BCNotificationType notificationType) {
		if (notificationListener != null) {
			notificationListener.onReceiveNotification(id, title, body, error, notificationType);
		}
	}

	/**
	 * Passes the acknowledgment to the token handler.
	 */
	public void acknowledgeNotification(long id, BCAcknowledgeType bcAcknowledgeType) {
		BCUtilTokenHandler.getInstance().acknowledgeNotification(id, bcAcknowledgeType);
	}

	/**
	 * Acts only when the timeout manager confirms the barcode has expired, so a callback for a
	 * renewed code changes nothing.
	 */
	@Override
	public void onBarcodeExpired(final String barcode) {
		if (BCUtilBarcodeTimeoutManager.isBarcodeExpired(barcode)) {
			// Set before the post so any paging enable that runs in between already sees it and
			// keeps paging off.
			barcodeExpired = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					cardPagerAdapter.onBarcodeExpired(barcode);
					// During a pending confirmation the pager stays locked; otherwise the banner
					// returns and paging is asked for, which the expiry flag still blocks.
					if (!paymentConfirmationPending) {
						loyaltyVisible = true;
						updatePagingState(true);
					}
				}
			});
		}
	}

	/**
	 * The refresh button is handled as a back press on the hosting activity, but only while
	 * attached.
	 */
	@Override
	public void onRefreshBarcodeClicked() {
		if (isAdded() && getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Forwards card crash reports to the host listener.
	 */
	@Override
	public void onReportCrash(Exception exception) {
		if (crashReportListener != null) {
			crashReportListener.onReportCrash(exception);
		}
	}

	/**
	 * Shows the hint overlay only when no card is active, the view exists and the hint preferences
	 * allow it.
	 */
	public void showHintOverlay(List<BCCard> cards) {
		// An empty list has no active card, so the overlay can appear when there are no cards.
		if (!isAdded() || hasActiveCard(cards) || rootLayout == null) {
			return;
		}

		if (HintOverlayPreferences.getInstance(getContext()).shouldShow()) {
			// Posted on the root layout so it is measured before its screen position and size are
			// read.
			rootLayout.post(new Runnable() {
				@Override
				public void run() {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					// Example: a root at screen position (0, 96) sized 1080 by 1824 gives the
					// rectangle (0, 96, 1080, 1920).
					final int[] location = new int[2];
					rootLayout.getLocationOnScreen(location);
					BCFragmentDialogOverlay.getInstance(
							new Rect(
									location[0],
									location[1],
									location[0] + rootLayout.getWidth(),
									location[1] + rootLayout.getHeight()
							)
					).show(ft, "privatra_sdk_ui_dialog_overlay");
				}
			});
		}
	}

	/**
	 * Returns true at the first active card; null or empty lists are not guarded, and empty gives
	 * false.
	 */
	private static boolean hasActiveCard(List<BCCard> cards) {
		for (BCCard card : cards) {
			if (card.isActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets up the sheet container, web view and sheet behavior, then starts loading the home page.
	 * A location fetch starts at once if permission and location services are already on.
	 */
	private void setupBottomSheet(final View rootView) {
		//bottom sheet
		bottomSheetContainer = (FrameLayout) rootView.findViewById(R.id.payment_screen_bottom_sheet_container);

		// Starts hidden and disabled until updateBottomSheetVisibility sees DEFAULT state, no
		// visible banner and a finished page.
		bottomSheetContainer.setVisibility(View.GONE);
		bottomSheetContainer.setEnabled(false);
		// Both container and web view get the display height as minimum, so the expanded sheet
		// covers the screen.
		bottomSheetContainer.setMinimumHeight(BCDisplayUtil.getDisplayHeight(getContext()));

		webViewPWA = (BCWidgetWebViewPWA) rootView.findViewById(R.id.fragment_payment_screen_bottom_sheet_webview_pwa);
		webViewPWA.setMinimumHeight(BCDisplayUtil.getDisplayHeight(getContext()));

		//setup sheet behavior
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);
		webViewPWA.setBottomSheetBehavior(bottomSheetBehavior);
		// Posted so the tab strip is laid out before its position is measured.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {
				int[] location = BCDisplayUtil.getLocationInViewGroup(tabLayout, (ViewGroup) rootView);
				int height = rootView.getHeight();
				// Peek height is the space below the tab strip: a 2000 px root with tabs at 1200
				// px and 48 px tall peeks 752 px.
				int collapsedHeight = height - location[1] - tabLayout.getHeight();
				bottomSheetBehavior.setPeekHeight(collapsedHeight);
			}
		});

		// Every state change refreshes the toolbar through onBottomSheetStateChanged.
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				onBottomSheetStateChanged(newState);
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
				//do nothing
			}
		});

		// Only a swipe reported as direction 1 expands the sheet; other directions are ignored.
		rootLayout.setGestureDetector(new BCUtilSimpleGestureFilter(getActivity(), new BCUtilSimpleGestureFilter.SwipeListener() {
			@Override
			public void onSwipe(int direction) {
				if (direction == 1) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}
		}));

		// The web view reports page, location, loyalty, sound, payment and navigation events
		// through this callback.
		webViewPWA.setupWebView(new BCWidgetWebViewPWA.BCWebViewNavigationPWA() {
			@Override
			public void onPageStarted() {
				// Marks the page as loading; the sheet is hidden on the next visibility update
				// until onPageFinished.
				pageLoading = true;
			}

			@Override
			public void onPageFinished() {
				// The toolbar is refreshed for the current state before loading ends, since back
				// history may have changed.
				onBottomSheetStateChanged(bottomSheetBehavior.getState());
				pageLoading = false;
				updateBottomSheetVisibility();
			}

			@Override
			public void onRefreshed() {
				onBottomSheetStateChanged(bottomSheetBehavior.getState());
			}

			@Override
			public void onFocused() {
				// Focus inside the web view expands the sheet.
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}

			@Override
			public void onRequestLocationPermission() {
				requestLocationPermission();
			}

			@Override
			public void onRequestLoyaltyId() {
				String loyaltyData;
				if (loyaltyListener != null) {
					loyaltyData = loyaltyListener.getLoyaltyData();
				} else {
					// A missing listener sends the four-letter text null, not a null reference.
					loyaltyData = "null";
				}
				webViewPWA.sendLoyaltyId(loyaltyData);
			}

			@Override
			public void onVibrate() {
				if (isVibrationEnabled()) {
					HapticFeedbackHelper.vibrate(getActivity());
				}
			}

			@Override
			public void onPlaySound(String soundType) {
				if (isSoundAvailable()) {
					BCUtilMediaPlayer privatraPlay = new BCUtilMediaPlayer(getContext());

					// Compared case-insensitively; a type other than YES, NO or NOTIFICATION plays
					// nothing.
					if (soundType.compareToIgnoreCase("YES") == 0) {
						privatraPlay.playSound("sounds/Blue_Code_Beep_YES.wav");
					} else if (soundType.compareToIgnoreCase("NO") == 0) {
						privatraPlay.playSound("sounds/Blue_Code_Beep_NO.wav");
					} else if (soundType.compareToIgnoreCase("NOTIFICATION") == 0) {
						privatraPlay.playSound("sounds/Blue_Code_Beep_NOTIFICATION.mp3");
					}
				}
			}

			@Override
			public void onCloseMiniApp() {
				// Closing always collapses and reloads the home page.
				navigateBackOrCollapse(true, true);
			}

			@Override
			public void onMinimizeWebview() {
				// Minimizing always collapses but keeps the current page.
				navigateBackOrCollapse(true, false);
			}

			@Override
			public void onInitiatePayment(String url) {
				// A null URL is ignored; parsing errors from PaymentIntent are logged and abandon
				// the payment.
				if (url == null) {
					return;
				}

				try {
					// Stored before the QR request so paymentDidSucceed or paymentDidFail can load
					// its success or failure URL.
					pendingPayment = new PaymentIntent(url);
					// Collapsing shows the card pages while the code is processed.
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					handleQRCode(pendingPayment.getQrCode());
				} catch (Exception e) {
					BCLog.e("BCPaymentScreen", e.getMessage(), e);
				}
			}

			@Override
			public void onStartOnboarding() {
				onAddCardClicked();
			}

			@Override
			public void onError(int errorCode) {
				// An error counts as loading, so the sheet is hidden.
				pageLoading = true;
				updateBottomSheetVisibility();
			}
		});

		// The home URL is requested 200 ms later by loadBottomSheetUrl.
		loadBottomSheetUrl();

		// Only fetches a location when coarse location is already granted and location services
		// are on; otherwise it waits for the web view to ask.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED && BCLocationUtil.isLocationServiceEnabled(getContext())) {
			fetchLastLocation();
		}
	}

	/**
	 * The title and message are filled in with the application name, the message using it twice.
	 * The same pair is passed for both prompt variants.
	 */
	private void requestLocationPermission() {
		String applicationName = getApplicationName(getContext());
		String title = String.format(getString(R.string.privatra_sdk_ui_permission_request_coarse_location_title), applicationName);
		String message = String.format(
				getString(R.string.privatra_sdk_ui_permission_request_coarse_location_message_webview),
				applicationName,
				applicationName);

		// Granting permission leads to ensureLocationEnabled; denial is ignored.
		PermissionManager.getInstance().requestPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				new PermissionCallback() {
					@Override
					public void onGranted() {
						ensureLocationEnabled();
					}

					@Override
					public void onDenied() {
						// no op
					}
				},
				title,
				message,
				title,
				message);
	}

	/**
	 * Fetches a location when services are on; otherwise offers a dialog that opens the system
	 * location settings.
	 */
	private void ensureLocationEnabled() {
		if (BCLocationUtil.isLocationServiceEnabled(getContext())) {
			fetchLastLocation();
		} else {
			showAlert(-1,
					getString(R.string.privatra_sdk_ui_permission_activate_location_title),
					String.format(getString(R.string.privatra_sdk_ui_permission_activate_location_message), getApplicationName(getContext())),
					getString(R.string.privatra_sdk_ui_permission_dialog_open_settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// NEW_TASK starts the settings screen in its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					},
					getString(R.string.privatra_sdk_ui_permission_dialog_cancel),
					null);
		}
	}

	/**
	 * Sends the last known fused location when there is one. Otherwise it requests high-accuracy
	 * updates until one arrives or location is reported unavailable.
	 */
	private void fetchLastLocation() {
		locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				// A null last location starts live updates instead of sending nothing.
				if (location != null) {
					sendLocation(location);
				} else {
					LocationRequest locationRequest = new LocationRequest();
					locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					// Updates every 5 seconds, never faster than every 2; the callback removes
					// itself after the first result.
					locationRequest.setInterval(5000);
					locationRequest.setFastestInterval(2000);
					locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
				}
			}
		}).addOnFailureListener(getActivity(), new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// without Play services: the location the device last had
				LocationManager manager = getActivity().getSystemService(LocationManager.class);
				// On fused provider failure, the last network provider location from the system
				// manager is used; sendLocation ignores null.
				sendLocation(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
		});
	}

	/**
	 * Sends only the first result and then stops updates; if location is reported unavailable it
	 * also stops, and sends nothing.
	 */
	private LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			sendLocation(locationResult.getLastLocation());
			locationClient.removeLocationUpdates(this);
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			// Unavailability removes this callback and passes null, which sendLocation discards.
			if (!locationAvailability.isLocationAvailable()) {
				locationClient.removeLocationUpdates(this);
				sendLocation(null);
			} else {
				super.onLocationAvailability(locationAvailability);
			}
		}
	};

	/**
	 * Null locations are dropped, so the web view only ever receives real positions.
	 */
	private void sendLocation(Location location) {
		if (location != null) {
			webViewPWA.sendLocation(location);
		}
	}

	/**
	 * Requests the bottom sheet url and loads it as home page of the web view.
	 */
	private void loadBottomSheetUrl() {
		//load with a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BCUtilTokenHandler.getInstance().requestBottomSheetWebViewUrl(new BCTokenManager.BCTokenResultCallback<String>() {
					@Override
					public void onResult(String result) {
						// The retailer name goes into the URL fragment after #?retailer=; with no
						// name set the value is empty.
						String url = result + String.format("#?retailer=%1$s", retailerName);
						// Stored even when the web view is missing, so reloadHome can reuse it
						// until onPause clears it.
						homeUrl = url;
						if (webViewPWA != null) {
							webViewPWA.loadHome(url);
						}
					}

					@Override
					public void onError(BCTokenException exception) {
					}
				});
			}
		}, 200);
	}

	/**
	 * Passes the metadata of the card at the given position to the web view.
	 */
	private void updateCurrentCardId(int position) {
		// The trailing non-card page or a card without its wrapped card sends null metadata.
		BCCardImpl card = cardPagerAdapter.getCardImpl(position);
		if (webViewPWA != null) {
			webViewPWA.setCurrentCardId(card == null || card.getBCCard() == null ? null : card.getBCCard().getCardMetaData());
		}
	}

	/**
	 * Safe to call before the view exists; it does nothing without the web view.
	 */
	private void pauseWebView() {
		if (webViewPWA != null) {
			webViewPWA.onPause();
		}
	}

	/**
	 * Also tells the web view to force its cache when offline.
	 */
	private void resumeWebView() {
		if (webViewPWA != null) {
			webViewPWA.onResume();
			webViewPWA.forceCacheIfOffline();
		}
	}

	/**
	 * Update visibility of the bottom sheet container. The container is only visible in the default
	 * state while no loyalty notification is shown and the page has finished loading.
	 */
	private void updateBottomSheetVisibility() {
		if (webViewPWA == null) {
			return;
		}

		// The first check only picks the delay: 400 ms when the sheet would be enabled,
		// immediately when it would be hidden.
		boolean enableSheet = paymentState == PaymentState.DEFAULT && loyaltyCard.getVisibility() != View.VISIBLE && !pageLoading;
		int delay = 0;
		if (enableSheet) {
			//if enabled then wait for any transitional animations to finish
			delay = 400;
		}

		// All three conditions are checked again when the task runs, since the state can change
		// during the 400 ms wait.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean enableSheet = paymentState == PaymentState.DEFAULT && loyaltyCard.getVisibility() != View.VISIBLE && !pageLoading;
				bottomSheetContainer.setEnabled(enableSheet);
				bottomSheetContainer.setVisibility(enableSheet ? View.VISIBLE : View.GONE);
			}
		}, delay);
	}

	/**
	 * Handle state changes in the bottom sheet and update the toolbar accordingly.
	 * @param newState the new state of the bottom sheet
	 */
	private void onBottomSheetStateChanged(int newState) {
		// Without a toolbar listener, state changes are ignored, including the scroll-to-top
		// reset.
		if (webViewNavigation == null) {
			return;
		}

		switch (newState) {
			case BottomSheetBehavior.STATE_EXPANDED:
				// Waits 200 ms, then sizes the web view to the display height and shows the
				// toolbar only if the fragment is still attached.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && getActivity() != null) {
							scrollToTopPending = true;
							// Sets the layout height directly; no layout request is made here.
							webViewPWA.getLayoutParams().height = BCDisplayUtil.getDisplayHeight(getActivity());
							// A back arrow when the web view has history, otherwise a close icon.
							Drawable leftIcon = ContextCompat.getDrawable(
									getActivity(),
									webViewPWA.canGoBack()
											? R.drawable.privatra_sdk_ui_ic_toolbar_arrow_back
											: R.drawable.privatra_sdk_ui_ic_close_black_24dp);


							// The barcode icon is shown only with back history.
							Drawable rightIcon = webViewPWA.canGoBack()
									? ContextCompat.getDrawable(getActivity(), R.drawable.privatra_sdk_ui_ic_barcode)
									: null;

							webViewNavigation.updateToolbar(webViewPWA.getTitle(), leftIcon, rightIcon);
						}
					}
				}, 200);
				break;
			default:
				// Only a previous expansion sets the flag, so collapse after expansion resets
				// scroll and toolbar once.
				if (scrollToTopPending) {
					scrollToTopPending = false;
					webViewPWA.scrollToTop();
					webViewNavigation.updateToolbar(null, null, null);
				}
		}
	}

	/**
	 * Returns true when the press was used: the sheet is expanded and enabled, and it either goes
	 * back in the web view or collapses. False leaves the press to the caller.
	 */
	public boolean onBackPressed() {
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && bottomSheetContainer.isEnabled()) {
			if (webViewPWA != null) {
				// When navigateBack reports no history, the sheet collapses instead.
				if (!webViewPWA.navigateBack()) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
			// Also true when the web view is null, in which case nothing changes.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collapses an expanded sheet when the web view has history or alwaysCollapse is set,
	 * optionally reloading home. Returns whether it collapsed.
	 */
	private boolean navigateBackOrCollapse(boolean alwaysCollapse, boolean reloadHome) {
		// For example, onCloseMenuClicked passes false, so an expanded sheet showing the home page
		// with no history stays open.
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && webViewPWA != null && (webViewPWA.canGoBack() || alwaysCollapse)) {
			navigatedBack = true;
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

			if (reloadHome) {
				reloadHome();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reuses the stored home URL; after onPause has cleared it, the URL is requested again and the
	 * location re-fetched.
	 */
	private void reloadHome() {
		if (homeUrl != null) {
			webViewPWA.loadHome(homeUrl);
		} else {
			// The request is delayed 200 ms, so the home page loads asynchronously here.
			loadBottomSheetUrl();
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED && BCLocationUtil.isLocationServiceEnabled(getContext())) {
				fetchLastLocation();
			}
		}
	}

	/**
	 * Collapses the bottom sheet and reloads the home page if the sheet is expanded and the web view
	 * can go back.
	 * @return true if the bottom sheet was collapsed
	 */
	public boolean onCloseMenuClicked() {
		// Passes false so the sheet collapses only when the web view can go back.
		return navigateBackOrCollapse(false, true);
	}

	/**
	 * Loads the URL inside the bottom sheet's web view; before the view exists it is dropped.
	 */
	@Override
	public void onOpenWebViewUrlInternal(String url) {
		if (webViewPWA != null) {
			webViewPWA.loadIntentUrl(url);
		}
	}

	/**
	 * Opens the URL in an outside app only while the activity is active and the fragment attached;
	 * failures from starting it, such as no app for the intent, are logged.
	 */
	private void openExternalUrl(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			// Checked after the intent is built but before starting it, so a detached fragment
			// never calls startActivity.
			if (!isActivityActive() || !isAdded()) {
				BCLog.e(BCPaymentScreen.class.getName(), "No app found - intent can't be handled");
				return;
			}

			startActivity(i);
		} catch (final Exception e) {
			BCLog.e(BCPaymentScreen.class.getName(), e.getMessage(), e);
		}
	}
}
