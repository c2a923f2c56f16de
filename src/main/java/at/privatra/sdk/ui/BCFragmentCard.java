/*
 * Renders one payment card and hosts the card, scanner and vending-machine (PrisaNo) views inside
 * a single card view, routing payment events from the token layer, child fragments and the
 * embedded box. After the views are bound, updateCardState picks a layout from the card state:
 * active or preview shows the box and barcode, onboarding shows a continue button, suspended hides
 * the buttons, and a null card shows an add-card page. The scanner and PrisaNo are child fragments
 * added to the box container; viewMode records which one is open, and the hide methods animate the
 * card back to savedHeight and recheck barcode expiry once the animation ends. Payment callbacks
 * are posted through a main-thread handler and branch on paymentMode, while paymentStage lets
 * onDestroy cancel a payment still pending and paymentDone stops the delayed barcode-timeout error
 * from covering a payment screen.
 */
package at.privatra.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.privatra.sdk.bluetooth.BCVendingMachine;
import at.privatra.sdk.core.BCDisplayUtil;
import at.privatra.sdk.core.network.BCNetworkUtil;
import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCCardState;
import at.privatra.sdk.token.BCNotificationType;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.token.BCTokenQRCodeResponse;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Implements the click, tipping radio, PrisaNo, scanner and payment-box callback interfaces
 * itself, so child fragments and the box call back into this same instance and share its mode
 * fields.
 */
public class BCFragmentCard
extends BCFragmentBase
implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BCFragmentPrisaNo.BCFragmentPrisaNoCallback, BCFragmentScanner.BCFragmentScannerCallback, PrivaTraBox.BCUIPaymentCallback
{
	/**
	 * Receives QR-code responses whose action is SUCCESS or ERROR, passed on as alert
	 * notifications.
	 */
	private BCCardFragmentPagerAdapter.BCNotificationListener       notificationListener;

	/**
	 * Set to false by deactivateMenuButtons and never set back to true in this class; the hide
	 * methods read it to grey the scanner button again after swapping its icon.
	 */
	private boolean                                     menuButtonsActive = true;
	/**
	 * Elapsed-realtime stamp of the last click that onClick accepted, used for its one-second
	 * debounce.
	 */
	private long                                        lastClickTime = 0;

	/**
	 * Assigned in onViewCreated and null before it; the payment result callbacks test it before
	 * touching the UI.
	 */
	private Context         context;
	/**
	 * Created in onCreate, which runs on the main thread, so every runnable posted through it
	 * updates views on that thread.
	 */
	private Handler         handler;
	private ImageButton                                 scannerButton;
	private ImageButton                                 menuButton;

	private TextView                                    menuBadge; //menu badge
	private TextView    bankNameText;
	private TextView	cardTitleText;
	private PrivaTraBox privaTraBox;
	/**
	 * Holds one PaymentMode constant, IDLE after onCreate; paymentAuthorized, paymentCanceled and
	 * the result callbacks all branch on it.
	 */
	private int		paymentMode;

	// current view mode, see ViewMode
	private int		viewMode = ViewMode.CARD;

	private CardView	cardView;
	private RelativeLayout								headerLayout;
	private FrameLayout    							privatraBoxContainer;
	private ImageView									cardImage;

	/**
	 * Card view height before the scanner first expanded it; captured only while still 0, and both
	 * hide methods animate back to this value.
	 */
	private int         savedHeight = 0;

	private RelativeLayout                              onboardingContainer;
	private RelativeLayout                              suspendedContainer;

	/**
	 * Set to true whenever a payment screen, error or result is shown and never reset here; the
	 * delayed barcode-expiry runnable returns early once it is true.
	 */
	private boolean                                     paymentDone;
	/**
	 * Payment id from onRequestPaymentConfirmation, stays 0 until then; used to approve or cancel
	 * the payment with the token handler.
	 */
	private long                                        paymentId;
	/**
	 * INITIAL after onCreate, PENDING once a confirmation is requested, COMPLETED on success;
	 * onDestroy cancels the payment only while it is PENDING.
	 */
	private int                                         paymentStage;
	private AppCompatButton                             onboardingButton;
	/**
	 * Supplied by the PrisaNo fragment through setVendingMachine, cleared when PrisaNo starts, and
	 * disconnected on pause, failure, cancel and barcode expiry.
	 */
	private BCVendingMachine                            vendingMachine;
	private BCMCommerceManager                          mCommerceManager;

	private BCBarcodeExpiredListener                    barcodeExpiredListener;

	/**
	 * Amount and name shown by showPaymentCanceled; filled by the confirmation request, the
	 * mCommerce barcode request or setPaymentCanceledInfo.
	 */
	private int canceledAmount;
	private String canceledDisplayName;

	// tipping
	private CardView									tippingView;
	private SegmentedGroup						tippingSegmentedGroup;
	/**
	 * Payment amount in major units (price / 100); tippingAmount holds the chosen tip in the same
	 * units.
	 */
	private float										baseAmount;
	private float										tippingAmount;
	/**
	 * Static, so it persists across instances until setTippingCallback replaces it or
	 * removeTippingCallback removes it.
	 */
	private	static BCTippingCallback					tippingCallback;


	private RelativeLayout                              cardHeaderContainer;
	/**
	 * A null card selects the default add-card page in updateCardState and keeps barcodeCode null.
	 */
	private BCCardImpl                                  card;
	private RelativeLayout                              defaultCardContentContainer;
	// default card, shown when no card is available
	private AppCompatButton                             defaultCardAddButton;
	private BCWidgetResizableTextView                   defaultBarcodeText;

	private BCWidgetResizableTextView                   onboardingBarcodeText;
	/**
	 * Text shown in place of a barcode number on the onboarding and default pages.
	 */
	private static String                               placeholderNumber = "2303 1974";
	/**
	 * Receives exceptions caught in the payment result callbacks and while showing the
	 * barcode-timeout error; each call site checks it for null.
	 */
	private BCCrashReportListener                       crashReportListener;

	private BCCardMenuClickListener                     menuClickListener;
	/**
	 * Host callbacks for the card buttons; several click handlers call menuClickListener without a
	 * null check, so newInstance should be given a non-null listener.
	 */
	protected interface BCCardMenuClickListener
	{
		/**
		 * The open flag is false when the scanner is about to be shown and true when the scanner
		 * or PrisaNo view is being closed.
		 */
		void onCardPortalScannerClicked(BCCard        card, boolean open);
		void onCardPortalMenuClick(BCCard             card);
		void onCardPortalMenuClickError(BCTokenException exception);
		void onAddCardClicked();
		void onCardContinueOnboarding(BCCard        card);
		void onRemoveCardClicked(BCCard             card);
		void onPromotionCodeScanned(BCCard          card);
		void onOpenNotificationUrl(String           url);
	}

	public interface BCCrashReportListener
	{
		void onReportCrash(Exception                exception);
	}

	/**
	 * valueChanged receives the base amount plus the selected tip, both in major units.
	 */
	public interface BCTippingCallback
	{
		void valueChanged(float                 value);
	}

	private BCPaymentResultListener                     paymentResultListener;
	/**
	 * Passed to the box in initPrivaTraBox, which reports the final payment outcome through it.
	 */
	public interface BCPaymentResultListener
	{
		void paymentDidSucceed();
		void paymentDidFail();
	}

	public interface BCCardFragmentScannerCallback
	{
		void onConnectVendingMachine(BCCard    card, String       barcode);
	}

	private BCCardInternalListener                      cardInternalListener;
	/**
	 * Opens URLs from QR-code responses whose action is WEBVIEW_INTERNAL.
	 */
	protected interface BCCardInternalListener
	{
		void onOpenWebViewUrlInternal(String        url);
	}

	/**
	 * Invoked when the refresh button on the barcode-timeout error is pressed.
	 */
	public interface BCBarcodeExpiredListener
	{
		void onRefreshBarcodeClicked();
	}

	/**
	 * Code sent with approve, cancel, QR posting and PrisaNo; starts as the card's offline barcode
	 * and is replaced by the online long code in showBarcode.
	 */
	private String                      barcodeCode;

	/**
	 * Copies the card and listeners straight into fields on the new instance; with a null card
	 * barcodeCode stays null and the fragment shows the default add-card page.
	 */
	public static BCFragmentCard newInstance(BCCardImpl card, BCCardMenuClickListener menuClickListener,
											 BCPaymentResultListener paymentResultListener,
											 BCCardFragmentPagerAdapter.BCNotificationListener notificationListener,
											 BCCrashReportListener crashReportListener,
											 BCBarcodeExpiredListener barcodeExpiredListener,
											 BCCardInternalListener cardInternalListener)
	{
		final BCFragmentCard fragment = new BCFragmentCard();

		fragment.card                     = card;
		fragment.menuClickListener        = menuClickListener;
		fragment.paymentResultListener    = paymentResultListener;
		fragment.notificationListener     = notificationListener;
		fragment.crashReportListener      = crashReportListener;
		fragment.barcodeExpiredListener   = barcodeExpiredListener;
		fragment.cardInternalListener     = cardInternalListener;

		if(card != null)
		{
			fragment.barcodeCode = card.getOfflineBCBarcode();
		}

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The mCommerce manager and both modes are set up here, before onViewCreated, because
		// updateCardState and the box callback read them.
		super.onCreate(savedInstanceState);

		handler = new Handler();
		mCommerceManager = BCMCommerceManager.Builder.create();

		paymentMode                 = PaymentMode.IDLE;
		paymentStage                = PaymentStage.INITIAL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.privatra_sdk_ui_fragment_bc_card, container, false);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Binds every view first and calls updateCardState last, since that method touches nearly all
	 * of these fields and would fail on any still-null view.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = view.getContext();


		cardView = (CardView) view.findViewById(R.id.cardview_cardview);


		/**
		*  Tipping
		*/
		tippingSegmentedGroup = (SegmentedGroup) view.findViewById(R.id.cardview_tipping_segmented_percent);
		// Tip selections arrive in onCheckedChanged of this fragment.
		tippingSegmentedGroup.setOnCheckedChangeListener(this);
		tippingView = (CardView) view.findViewById(R.id.cardview_tipping_view);


		headerLayout = (RelativeLayout) view.findViewById(R.id.cardview_header_relativlayout);
		privatraBoxContainer = (FrameLayout) view.findViewById(R.id.cardview_bluecodebox_container);

		/**
		*  Scanner
		*/
		scannerButton = (ImageButton) view.findViewById(R.id.cardview_button_open_scanner);
		scannerButton.setOnClickListener(this);
		enlargeClickArea(scannerButton, 75);


		/**
		*  Menu
		*/
		menuButton = (ImageButton) view.findViewById(R.id.cardview_button_open_menu);
		menuButton.setOnClickListener(this);
		enlargeClickArea(menuButton, 75);

		menuBadge = (TextView) view.findViewById(R.id.cardview_button_open_menu_badge);

		bankNameText = (TextView) view.findViewById(R.id.cardview_card_bank_name);
		cardTitleText = (TextView) view.findViewById(R.id.cardview_custom_card_title);
		cardImage    = (ImageView) view.findViewById(R.id.cardview_cardimage);


		privaTraBox = (PrivaTraBox) view.findViewById(R.id.cardview_bluecodebox);
		onboardingContainer = (RelativeLayout) view.findViewById(R.id.cardview_continue_onboarding_container);
		suspendedContainer = (RelativeLayout) view.findViewById(R.id.cardview_suspended_container);
		onboardingButton = (AppCompatButton) view.findViewById(R.id.cardview_continue_onboarding_button);

		cardHeaderContainer        = (RelativeLayout) view.findViewById(R.id.cardview_card_header_container);
		defaultCardContentContainer= (RelativeLayout) view.findViewById(R.id.cardview_default_card_content_container);
		defaultCardAddButton       = (AppCompatButton) view.findViewById(R.id.cardview_default_card_add_button);
		defaultBarcodeText         = (BCWidgetResizableTextView) view.findViewById(R.id.cardview_default_card_barcode_number);

		onboardingBarcodeText = (BCWidgetResizableTextView) view.findViewById(R.id.cardview_continue_onboarding_barcode_number);

		updateCardState();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Only disconnects; the field keeps its reference, so later cancel or failure paths still
		// find and disconnect the machine.
		if(vendingMachine != null)
		{
			vendingMachine.disconnect();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A confirmation was requested but never completed, so the payment is cancelled with the
		// token handler; a failure is ignored because the fragment is going away.
		if(paymentStage == PaymentStage.PENDING)
		{
			try
			{
				BCUtilTokenHandler.getInstance().cancelPayment(paymentId, barcodeCode);
			}
			catch (BCTokenException ignored) {}
		}
	}

	private void updateCardState()
	{
		// Resets the menu button to the more icon and its narrow geometry on every call, because
		// the onboarding branch below changes both.
		menuButton.setImageResource(R.drawable.privatra_sdk_ui_ic_more);
		// A 6 dp width with an 18 dp left margin centres the more icon; the onboarding branch uses
		// 24 dp and no margin for the close icon.
		menuButton.getLayoutParams().width = BCDisplayUtil.DPI2PX(context,6);  //set menu button centered
		((ViewGroup.MarginLayoutParams)menuButton.getLayoutParams()).leftMargin = BCDisplayUtil.DPI2PX(context,18);
		menuButton.requestLayout();


		// Card with valid configuration
		if(card != null && (card.getState().equals(BCCardState.ACTIVE) || card.getState().equals(BCCardState.PREVIEW)))
		{
			// Active and preview cards show the box, the card header and both buttons, with the
			// onboarding and suspended panels hidden.
			updateCardInfo(View.VISIBLE);
			setButtonsVisibility(View.VISIBLE);

			privatraBoxContainer.setVisibility(View.VISIBLE);
			onboardingContainer.setVisibility(View.GONE);
			suspendedContainer.setVisibility(View.GONE);

			// When the box finishes initialising, the barcode is shown; if a barcode has already
			// been received and an mCommerce session is running, the card switches to mCommerce
			// mode and locks its buttons.
			privaTraBox.initPrivaTraBox(context, getChildFragmentManager(), this.paymentResultListener, new PrivaTraBox.BCUICallback()
			{
				@Override
				public void completed()
				{
					showBarcode();

					if(card.hasReceivedBarcode() && mCommerceManager.isMCommerceSession())
					{
						setMCommerceMode();
					}
				}
			});

			// The header logo replaces the bank name only once it loads; on failure the image
			// stays hidden and the bank name text remains. The other two branches use the same
			// listener.
			ImageLoader.getInstance().displayImage(card.getLogoHeaderUrl(), cardImage, null, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					cardImage.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// remove bank name if image is loaded
					bankNameText.setVisibility(View.GONE);
					cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					cardImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			}, null);
		}

		// Card state is onboarding
		else if(card != null && card.getState().equals(BCCardState.ONBOARDING))
		{
			updateCardInfo(View.VISIBLE);
			setButtonsVisibility(View.VISIBLE);

			privatraBoxContainer.setVisibility(View.GONE);
			onboardingContainer.setVisibility(View.VISIBLE);
			suspendedContainer.setVisibility(View.GONE);

			// Onboarding cards have no real barcode yet, so the placeholder number fills the
			// fixed-height field.
			onboardingBarcodeText.setFixedHeight(true);
			onboardingBarcodeText.setText(placeholderNumber);
			onboardingBarcodeText.invalidate();

			onboardingButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					menuClickListener.onCardContinueOnboarding(card.getBCCard());
				}
			});

			// For onboarding cards the menu button shows a close icon, and onClick turns it into
			// remove-card.
			menuButton.setImageResource(R.drawable.privatra_sdk_ui_ic_close_black_24dp);
			menuButton.getLayoutParams().width =BCDisplayUtil.DPI2PX(context,24);
			((ViewGroup.MarginLayoutParams)menuButton.getLayoutParams()).leftMargin = BCDisplayUtil.DPI2PX(context,0);
			menuButton.requestLayout();


			ImageLoader.getInstance().displayImage(card.getLogoHeaderUrl(), cardImage, null, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					cardImage.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// remove bank name if image is loaded
					bankNameText.setVisibility(View.GONE);
					cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					cardImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			}, null);
		}

		// Card state is suspended
		else if(card != null && card.getState().equals(BCCardState.SUSPENDED))
		{
			updateCardInfo(View.VISIBLE);

			// INVISIBLE rather than GONE keeps the buttons' layout space while a suspended card
			// cannot be used.
			setButtonsVisibility(View.INVISIBLE);

			privatraBoxContainer.setVisibility(View.GONE);
			onboardingContainer.setVisibility(View.GONE);
			suspendedContainer.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(card.getLogoHeaderUrl(), cardImage, null, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					cardImage.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// remove bank name if image is loaded
					bankNameText.setVisibility(View.GONE);
					cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					cardImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			}, null);
		}

		// Default card empty page
		else if(card == null)
		{
			// Initialised with a null callback, so showBarcode is never triggered for the default
			// page.
			privaTraBox.initPrivaTraBox(context, getChildFragmentManager(), this.paymentResultListener, null);

			privatraBoxContainer.setVisibility(View.GONE);
			onboardingContainer.setVisibility(View.GONE);
			suspendedContainer.setVisibility(View.GONE);

			defaultBarcodeText.setFixedHeight(true);
			defaultBarcodeText.setText(placeholderNumber);
			defaultBarcodeText.invalidate();
			// With no card colours available, the header turns white and both buttons are tinted
			// blue.
			headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_code_white));

			cardHeaderContainer.setVisibility(View.GONE);
			defaultCardContentContainer.setVisibility(View.VISIBLE);

			// color buttons blue
			scannerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_code_blue));
			menuButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_code_blue));
			defaultCardAddButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					menuClickListener.onAddCardClicked();
				}
			});


		}

		// Checked after the layout is chosen; onBarcodeExpired only acts while viewMode is CARD.
		if(card != null && BCUtilBarcodeTimeoutManager.isBarcodeExpired(card.getId()))
		{
			onBarcodeExpired();
		}
	}

	/**
	 * Requires a non-null card. Text colour comes from luminance: below 128 selects white,
	 * otherwise blue, so a luminance of 100 gives white text on the dark header. Color.parseColor
	 * throws IllegalArgumentException for an unparseable background string.
	 */
	private void updateCardInfo(int textVisibility)
	{
		cardTitleText.setVisibility(textVisibility);
		// Hidden until the image loader reports success.
		cardImage.setVisibility(View.GONE);


		BCCard bcCard = card.getBCCard();

		// select card text color
		int colorId = (bcCard.getLuminance() < 128)
				? R.color.blue_code_white
				: R.color.blue_code_blue;

		headerLayout.setBackgroundColor(Color.parseColor(bcCard.getBackgroundColor()));

		if(!isEmptyText(bcCard.getDisplayName()))
		{
			cardTitleText.setText(bcCard.getDisplayName());
		}
		else
		{
			cardTitleText.setVisibility(View.GONE);
		}

		// show card name if set and different from the display name
		if(!isEmptyText(bcCard.getBankName()) && !bcCard.getBankName().equals(bcCard.getDisplayName()))
		{
			// Shown only when non-empty and different from the display name; a bank name equal to
			// the display name is hidden to avoid showing it twice.
			bankNameText.setText(bcCard.getBankName());
		}
		else
		{
			// else, hide
			bankNameText.setVisibility(View.GONE);
		}

		cardTitleText.setTextColor(ContextCompat.getColor(this.getContext(), colorId));
		bankNameText.setTextColor(ContextCompat.getColor(this.getContext(), colorId));
	}

	/**
	 * Treats the literal text "null" as empty, just like null or "".
	 */
	private static boolean isEmptyText(final String text)
	{
		return text == null || text.equals("null") || text.isEmpty();
	}

	/**
	 * Tints the buttons only when making them visible, and reads the card's luminance, so it needs
	 * a non-null card in that case.
	 */
	private void setButtonsVisibility(int visibility)
	{
		scannerButton.setVisibility(visibility);
		menuButton.setVisibility(visibility);

		if(visibility == View.VISIBLE)
		{
			final int colorId = (card.getBCCard().getLuminance() < 128)
					? R.color.blue_code_white : R.color.blue_code_blue;

			scannerButton.setColorFilter(ContextCompat.getColor(getContext(), colorId));
			menuButton.setColorFilter(ContextCompat.getColor(getContext(), colorId));
		}
	}

	private void showBarcode()
	{
		// Case one: the barcode object exists. Its online long code replaces barcodeCode, the
		// short code is preferred for the displayed number, and the bitmap always uses
		// barcodeCode.
		if(card != null && card.getBCBarcode() != null)
		{
			if(card.getBCBarcode().getOnlineLongCode() != null)
			{
				barcodeCode = card.getBCBarcode().getOnlineLongCode();
			}

			if(card.getBCBarcode().showUnreadMessagesBadge())
			{
				menuBadge.setVisibility(View.VISIBLE);
			}

			if (card.getBCBarcode().getShortCode() != null)
			{
				privaTraBox.showBarcodeNumber(card.getBCBarcode().getShortCode(), null);
			}
			else
			{
				privaTraBox.showBarcodeNumber(barcodeCode, null);
			}

			privaTraBox.showBitmapBarcode(barcodeCode, card.getBarCodeBitmap());
		}
		else if(card != null && barcodeCode != null)
		{
			// Case two: only the offline code exists. The bitmap is shown, but while online with
			// no barcode received the number is held back.
			privaTraBox.showBitmapBarcode(barcodeCode, card.getBarCodeBitmap());

			if(BCNetworkUtil.isNetworkConnected(context) && !card.hasReceivedBarcode())
			{
				// waiting for the first barcode, don't show the number yet
				return;
			}

			privaTraBox.showBarcodeNumber(barcodeCode, null);
		}
		else if(!BCNetworkUtil.isNetworkConnected(context))
		{
			// Case three: no code at all and no network. The error is shown, and the payment is
			// marked done so the delayed barcode-expiry error cannot replace it.
			showPaymentError(null,
					getString(R.string.privatra_sdk_ui_error_no_network_connection),
					getString(R.string.privatra_sdk_ui_error_connect_to_network),
					BCPaymentScreen.isSoundAvailable()
			);

			setPaymentDone();
		}
	}

	/**
	 * Clicks within 1000 ms of the last accepted one are dropped: clicks at 0 and 800 ms keep only
	 * the first, while a click at 1200 ms is accepted; dropped clicks do not move lastClickTime.
	 */
	@Override
	public void onClick(View v)
	{
		// ignore clicks within one second of the previous one
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		if(v.getId() == R.id.cardview_button_open_menu)
		{
			// Opening the menu clears the unread badge that showBarcode set.
			if(card != null && card.getBCBarcode() != null && card.getBCBarcode().showUnreadMessagesBadge())
			{
				menuBadge.setVisibility(View.INVISIBLE);
			}

			// Any open scanner or PrisaNo view is closed without animation before the host menu is
			// notified.
			switch (viewMode)
			{
				case ViewMode.SCANNER:
					// hide scanner fragment
					hideScannerFragment(false);
					break;
				case ViewMode.BLUE_BUY:
					// hide blue buy fragment
					hidePrisaNoFragment(false);
					break;
			}

			/*
			*  onboarding card: the menu button removes the card
			*/
			if(card != null && card.getState().equals(BCCardState.ONBOARDING))
			{
				// For onboarding cards the menu button shows the close icon, so it removes the
				// card instead of opening the menu.
				menuClickListener.onRemoveCardClicked(card.getBCCard());
				return;
			}

			menuClickListener.onCardPortalMenuClick(card != null ? card.getBCCard() : null);
		}
		else if(v.getId() == R.id.cardview_button_open_scanner)
		{
			// The scanner button toggles: from the card it opens the scanner, and from the scanner
			// or PrisaNo it acts as back.
			switch (viewMode)
			{
				case ViewMode.CARD:
					menuClickListener.onCardPortalScannerClicked(card != null ? card.getBCCard() : null, false);
					showScanner();
					break;

				case ViewMode.SCANNER:
					menuClickListener.onCardPortalScannerClicked(card != null ? card.getBCCard() : null, true);
					hideScannerFragment(true);
					break;

				case ViewMode.BLUE_BUY:
					menuClickListener.onCardPortalScannerClicked(card != null ? card.getBCCard() : null, true);
					// startPrisaNo set VENDING_MACHINE, so leaving PrisaNo by the back button
					// returns the mode to IDLE.
					paymentMode = PaymentMode.IDLE;
					hidePrisaNoFragment(true);
					break;
			}
		}
	}


	/**
	* mCommerce methods
	*/

	private void setMCommerceMode()
	{
		// Locks both buttons so the user cannot leave the card during the mCommerce flow.
		paymentMode = PaymentMode.MCOMMERCE;
		deactivateMenuButtons();
	}

	protected void startMCommerce()
	{
		// Acts only after setMCommerceMode; the work is posted and rechecks attachment before
		// reading the session data.
		if(paymentMode == PaymentMode.MCOMMERCE)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isAdded() || !isActivityActive()) return;

					BCMCommerceIntentData data = mCommerceManager.getData();

					if (data != null)
					{
						// Marked done before dispatching, so the barcode-expiry error cannot cover
						// the mCommerce payment.
						paymentDone = true;

						switch(mCommerceManager.getRequestType())
						{
							case BARCODE_REQUEST:
								// A barcode request shows the amount and stores it for a possible
								// cancel screen; a payment request posts its code as if it were a
								// scanned QR code.
								canceledAmount      = data.getPrice();
								canceledDisplayName = data.getDisplayName();
								showPayment(data.getPrice(), null, data.getCurrency(), data.getMerchant());
								break;

							case PAYMENT_REQUEST:
								onQRCodeScanned(data.getCode());
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * PrisaNo methods
	 */

	private void startPrisaNo(String code, String filterString)
	{
		// if card supports PrisaNo
		if(card != null && card.getBCCard().isPrisanoEnabled())
		{
			// Only reached from the scanner, which has already set savedHeight; PrisaNo then
			// replaces the scanner in the box container and the mode becomes VENDING_MACHINE.
			viewMode = ViewMode.BLUE_BUY;
			paymentMode = PaymentMode.VENDING_MACHINE;

			vendingMachine = null;
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			Fragment f = BCFragmentPrisaNo.newInstance(code, filterString, this);


			// The scanner is removed and PrisaNo is added in one transaction, so the container
			// never shows both at once.
			ft.remove(getChildFragmentManager().findFragmentByTag("bcfragmentscannertag"));
			ft.add(R.id.cardview_bluecodebox_container, f, "bcfragmentbluebutag");

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null)
					.commitAllowingStateLoss();

			// The back arrow shows that the scanner button now closes PrisaNo.
			scannerButton.setImageResource(R.drawable.privatra_sdk_ui_ic_arrow_back);
		}

		// if card is not onboarding, PrisaNo is not supported
		else if(card != null && !card.getState().equals(BCCardState.ONBOARDING))
		{
			// Active cards without PrisaNo support get the same not-supported error that
			// onBluyBuyNotAllowed shows.
			hideScannerFragment(true);
			showPaymentError(getString(R.string.privatra_sdk_ui_error_not_supported),
                                getString(R.string.privatra_sdk_ui_prisano_error_not_supported),
                                getString(R.string.privatra_sdk_ui_prisano_error_direct_debit),
                                BCPaymentScreen.isSoundAvailable()
                                );
		}
		// onboarding not complete or no card
		else
		{
			// A null card or an unfinished onboarding only gets an informational alert.
			hideScannerFragment(true);
			showAlert(0,
					getString(R.string.privatra_sdk_ui_promo_onboarding_title),
					getString(R.string.privatra_sdk_ui_promo_onboarding_text),
					getString(R.string.privatra_sdk_ui_button_ok),
					null,
					null,
					null
			);
		}
	}

	/**
	 * PrisaNo callback form: closes with animation and tells the host the scanner area closed.
	 */
	@Override
	public void hidePrisaNoFragment()
	{
		hidePrisaNoFragment(true);
		menuClickListener.onCardPortalScannerClicked(card != null ? card.getBCCard() : null, true);
	}

	public void hidePrisaNoFragment(final boolean animated)
	{
		// Does nothing unless PrisaNo is open. viewMode changes at once, so a second call during
		// the animation cannot start another one.
		if(viewMode == ViewMode.BLUE_BUY)
		{
			viewMode = ViewMode.CARD;
			final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

			final ValueAnimator mAnimator = ValueAnimator.ofInt(cardView.getLayoutParams().height, savedHeight);
			// A duration of 0 still lets the end listener run, so the child fragment is removed in
			// both cases.
			mAnimator.setDuration(animated ? 400 : 0);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					Integer value = (Integer) animation.getAnimatedValue();
					cardView.getLayoutParams().height = value.intValue();
					cardView.requestLayout();
				}
			});
			mAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The fragment may have detached during the 400 ms animation; the transaction
					// is then never committed.
					if(!isAdded() || getActivity() == null) return;


					ft.remove(getChildFragmentManager().findFragmentByTag("bcfragmentbluebutag")).commitAllowingStateLoss();
					privaTraBox.setVisibility(View.VISIBLE);
					scannerButton.setImageResource(R.drawable.privatra_sdk_ui_ic_scan);
					// setImageResource replaced the greyed drawable, so a locked scanner button
					// has to be greyed again.
					if (!menuButtonsActive)
					{
						deactivateButton(scannerButton);
					}

					if(card != null && BCUtilBarcodeTimeoutManager.isBarcodeExpired(card.getId()))
					{
						onBarcodeExpired();
					}
				}
			});
			mAnimator.start();
		}
	}

	/*
	* Scanner methods
	*/

	// show Scanner Fragment (in general)
	private void showScanner()
	{
		// The card grows to the display height over 400 ms, and the scanner fragment is added only
		// after the animation ends.
		viewMode = ViewMode.SCANNER;

		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		final Fragment fragment = BCFragmentScanner.newInstance(this, card);


		// Captured only the first time, so every later collapse returns to the card's original
		// height.
		if(savedHeight == 0)
		{
			savedHeight = cardView.getLayoutParams().height;
		}

		final ValueAnimator mAnimator = ValueAnimator.ofInt(cardView.getLayoutParams().height, BCUtilAmount.getDisplayHeight());
		mAnimator.setDuration(400);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				Integer value = (Integer) animation.getAnimatedValue();
				cardView.getLayoutParams().height = value.intValue();
				cardView.requestLayout();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if(!isAdded() || getActivity() == null) return;


				ft.add(R.id.cardview_bluecodebox_container, fragment, "bcfragmentscannertag");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commitAllowingStateLoss();

				scannerButton.setImageResource(R.drawable.privatra_sdk_ui_ic_arrow_back);

				// show the barcode box container instead of the default card content
				defaultCardContentContainer.setVisibility(View.GONE);
				privatraBoxContainer.setVisibility(View.VISIBLE);
			}
		});
		mAnimator.start();
	}

	@Override
	public void hideScannerFragment()
	{
		// Scanner callback form: closes with animation and tells the host the scanner closed.
		hideScannerFragment(true);
		menuClickListener.onCardPortalScannerClicked(card != null ? card.getBCCard() : null, true);
	}

	@Override
	public void onBluyBuyNotAllowed()
	{
		// Fired by the scanner when the card may not use PrisaNo; closes the scanner and shows the
		// not-supported error.
		hideScannerFragment(true);
		showPaymentError(getString(R.string.privatra_sdk_ui_error_not_supported),
			getString(R.string.privatra_sdk_ui_prisano_error_not_supported),
			getString(R.string.privatra_sdk_ui_prisano_error_direct_debit),
			BCPaymentScreen.isSoundAvailable()
		);
	}

	public void hideScannerFragment(final boolean animated)
	{
		// Same pattern as hidePrisaNoFragment, plus restoring the default page for a null card.
		if(viewMode == ViewMode.SCANNER)
		{
			viewMode = ViewMode.CARD;
			final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

			final ValueAnimator mAnimator = ValueAnimator.ofInt(cardView.getLayoutParams().height, savedHeight);
			mAnimator.setDuration(animated ? 400 : 0);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					Integer value = (Integer) animation.getAnimatedValue();
					cardView.getLayoutParams().height = value.intValue();
					cardView.requestLayout();
				}
			});
			mAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if(!isAdded() || getActivity() == null) return;

					ft.remove(getChildFragmentManager().findFragmentByTag("bcfragmentscannertag")).commitAllowingStateLoss();
					privaTraBox.setVisibility(View.VISIBLE);
					scannerButton.setImageResource(R.drawable.privatra_sdk_ui_ic_scan);
					if (!menuButtonsActive)
					{
						deactivateButton(scannerButton);
					}

					// Reverses showScanner, which swapped the default content for the box
					// container.
					if(card == null)
					{
						// show default card
						privatraBoxContainer.setVisibility(View.GONE);
						defaultCardContentContainer.setVisibility(View.VISIBLE);
					}

					if(card != null && BCUtilBarcodeTimeoutManager.isBarcodeExpired(card.getId()))
					{
						onBarcodeExpired();
					}
				}
			});
			mAnimator.start();
		}
	}

	/*
	* Payment callbacks
	*/

	@Override
	public void deactivateMenuButtons()
	{
		// The flag lets the hide methods grey the scanner button again after changing its icon.
		menuButtonsActive = false;
		deactivateButton(scannerButton);
		deactivateButton(menuButton);
	}

	/**
	 * Posted to the handler so it runs on the main thread; the colour filter applies to the
	 * current drawable only, so a later setImageResource clears it.
	 */
	private void deactivateButton(final ImageButton button)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded()) return;

				button.setActivated(false);
				button.setClickable(false);

				Drawable drawable = button.getDrawable();
				if (drawable != null)
				{
					drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_code_grey_mid), PorterDuff.Mode.SRC_ATOP);
				}
			}
		});
	}

	@Override
	public void showPaymentInfo(final String text, final boolean showActionButton)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded() || !isActivityActive()) return;

				// Showing payment info counts as a payment screen for the barcode-expiry check.
				paymentDone = true;

				// hide fragments
				hidePrisaNoFragment(true);

				privaTraBox.showPaymentInfo(text, showActionButton, null);
			}
		});
	}

	@Override
	public void showPayment(final int price, final int[] tippingRates, final String currencyCode, final String merchant)
	{
		// Closes PrisaNo, locks the buttons, and passes this fragment to the box so approval and
		// cancellation return through paymentAuthorized and paymentCanceled.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded() || !isActivityActive()) return;

				paymentDone = true;

				// hide fragments
				hidePrisaNoFragment(true);

				// deactivate menu buttons
				deactivateMenuButtons();

				// show payment
				privaTraBox.showPayment(price, tippingRates, currencyCode, merchant, BCFragmentCard.this);
			}
		});
	}

	@Override
	public void showPaymentSuccess(final String  label,
								   final int     amount,
								   final String  currencyCode,
								   final String  merchant,
								   final boolean showActionButton)
	{
		// Delayed by 100 ms and skipped if the fragment is no longer attached when it runs.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded() || !isActivityActive()) return;

				privaTraBox.showPaymentSuccess(label, amount, currencyCode, merchant, showActionButton, null);
			}
		}, 100);
	}

	@Override
	public void showPaymentError(final String  label,
								 final String  amount,
								 final String  error,
								 final boolean error_enabled)
	{
		// Delayed by 500 ms; the attachment check runs at that later time, not at call time.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded() || !isActivityActive()) return;

				// Errors close PrisaNo and lock the buttons before showing, so the error cannot be
				// navigated away from.
				hidePrisaNoFragment(true);
				deactivateMenuButtons();

				privaTraBox.showPaymentError(label, amount, error, error_enabled, null);
			}
		}, 500);
	}

	@Override
	public void setVendingMachine(BCVendingMachine vendingMachine)
	{
		this.vendingMachine = vendingMachine;
	}

	@Override
	public void setPaymentDone()
	{
		paymentDone = true;
	}

	@Override
	public void setPaymentCanceledInfo(final int amount, final String displayName)
	{
		// use handler as a synchronization-mechanism between threads
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				canceledAmount      = amount;
				canceledDisplayName = displayName;
			}
		});
	}

	/*
	* Token callbacks
	*/

	public void onRequestPaymentConfirmation(final String  terminalType,
	                                         final long    paymentId,
	                                         final boolean enterPIN,
	                                         final int     price,
	                                         final String  currencyCode,
	                                         final String  merchant,
	                                         final int[]   tippingRates)
	{
		// Token-layer request; ignored while the vending-machine or mCommerce flow owns the
		// payment. Otherwise the payment becomes PENDING, tipping mode is chosen when rates are
		// given, and the amount and merchant are kept for a cancel screen.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAdded()) return;

				if(paymentMode == PaymentMode.VENDING_MACHINE || paymentMode == PaymentMode.MCOMMERCE)
				{
					return;
				}

				paymentDone   = true;
				paymentStage  = PaymentStage.PENDING;
				paymentMode   = (tippingRates != null)
						? PaymentMode.TIPPING
						: PaymentMode.IDLE;

				// remember for potential cancel
				canceledAmount = price;
				canceledDisplayName = merchant;

				BCFragmentCard.this.paymentId = paymentId;

				privaTraBox.showPayment(price, tippingRates, currencyCode, merchant, BCFragmentCard.this);

				if (paymentMode == PaymentMode.TIPPING)
				{
					tippingView.setVisibility(View.VISIBLE);
					// Price is in minor units: 1250 becomes 12.5, the base for the tip labels.
					baseAmount = price / 100f;
					updateTippingButtons();
				}
			}
		});
	}

	public void onPaymentDidSucceed(final String orderId, final int amount, final String currencyCode, final String merchant)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Vending-machine and mCommerce results, and results after detaching, skip the
					// success screen; only mCommerce still finishes its session here.
					if(paymentMode == PaymentMode.VENDING_MACHINE || paymentMode == PaymentMode.MCOMMERCE || context == null || !isAdded() || getActivity() == null)
					{
						if (paymentMode == PaymentMode.MCOMMERCE && context != null && isAdded())
						{
							mCommerceManager.finishWithSuccess(getActivity(),"",barcodeCode);
							setPaymentDone();
						}
						return;
					}

					// COMPLETED stops onDestroy from cancelling the payment.
					paymentStage = PaymentStage.COMPLETED;

					if (paymentMode == PaymentMode.TIPPING)
					{
						// In tipping mode the success screen also gets the formatted tip, or null
						// when no tip was chosen.
						privaTraBox.showPaymentSuccess(
								getString(R.string.privatra_sdk_ui_payment_success),
								amount,
								tippingAmount > 0 ? BCUtilAmount.formatRounded(getContext(), tippingAmount) : null,
								currencyCode,
								merchant,
								BCPaymentScreen.isSoundAvailable(),
								null);

						setPaymentDone();
					}
					else
					{
						paymentMode = PaymentMode.IDLE;
						privaTraBox.showPaymentSuccess(
								getString(R.string.privatra_sdk_ui_payment_success),
								amount,
								currencyCode,
								merchant,
								BCPaymentScreen.isSoundAvailable(),
								null
						);

						setPaymentDone();
					}
				}
				catch (Exception e)
				{
					if(crashReportListener != null)
					{
						crashReportListener.onReportCrash(e);
					}
				}
			}
		});
	}

	public void onPaymentDidFail(final String orderId, final int amount, final String currencyCode, final String merchant)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Vending-machine failures drop the machine connection and mCommerce failures
					// end the session with an error; neither shows the failure screen here.
					if(paymentMode == PaymentMode.VENDING_MACHINE || paymentMode == PaymentMode.MCOMMERCE || context == null || !isAdded() || getActivity() == null)
					{
						if (paymentMode == PaymentMode.VENDING_MACHINE && context != null && isAdded())
						{
							if(vendingMachine != null)
							{
								vendingMachine.disconnect();
								vendingMachine = null;
							}
						}
						else if(paymentMode == PaymentMode.MCOMMERCE && context != null && isAdded())
						{
							mCommerceManager.finishWithError(getActivity(),new BCTokenException(getString(R.string.privatra_sdk_ui_payment_error)));
							setPaymentDone();
						}
						return;
					}

					paymentMode   = PaymentMode.IDLE;

					// The amount is formatted from its minor-unit value for the failure screen.
					privaTraBox.showPaymentError(
							getString(R.string.privatra_sdk_ui_payment_error),
							BCUtilAmount.format(context,amount,true),
							merchant,
							BCPaymentScreen.isSoundAvailable(),
							null
					);

					setPaymentDone();
				}
				catch (Exception e)
				{
					if(crashReportListener != null)
					{
						crashReportListener.onReportCrash(e);
					}
				}
			}
		});
	}

	@Override
	public void paymentAuthorized(int price, int amount, String currencyCode, String merchant)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Called by the box when the user approves; how the approval is sent depends on
				// paymentMode.
				switch (paymentMode)
				{

					case PaymentMode.IDLE:
					case PaymentMode.TIPPING:
						tippingView.setVisibility(View.GONE);

						// the tipping amount is always sent, 0 if none was chosen
						try
						{
							// The tip is converted to minor units and always sent, 0 without a
							// tip: a tip of 1.5 is sent as 150.
							BCUtilTokenHandler.getInstance().approvePayment(paymentId, barcodeCode, (int)(tippingAmount * 100));
						}
						catch (BCTokenException e)
						{
							privaTraBox.showPaymentError(
									getString(R.string.privatra_sdk_ui_prisano_payment_error),
									getString(R.string.privatra_sdk_ui_error_payment_failed_title),
									"",
									BCPaymentScreen.isSoundAvailable(),
									null
							);

							setPaymentDone();
						}

						break;

					case PaymentMode.VENDING_MACHINE:

						try
						{
							if(vendingMachine == null)
							{
								throw new RuntimeException("WTF  - mVendingMachine null");
							}

							// Vending-machine approval uses the machine's token, and a successful
							// result is passed back to the machine to finalise the payment.
							BCUtilTokenHandler.getInstance().approvePayment(barcodeCode, vendingMachine.getToken(), new BCTokenManager.BCTokenApproveResultCallback()
							{
								@Override
								public void onResult(String token, String barcodeCode)
								{
									vendingMachine.finalizePayment(token, barcodeCode);
								}

								@Override
								public void onError(BCTokenException exception)
								{
									privaTraBox.showPaymentError(
											getString(R.string.privatra_sdk_ui_prisano_payment_error),
											getString(R.string.privatra_sdk_ui_error_payment_failed_title),
											"",
											BCPaymentScreen.isSoundAvailable(),
											null
									);

									setPaymentDone();
								}
							});
						}
						catch (BCTokenException e)
						{
							privaTraBox.showPaymentError(
									getString(R.string.privatra_sdk_ui_prisano_error_message),
									getString(R.string.privatra_sdk_ui_error_payment_failed_title),
									"",
									BCPaymentScreen.isSoundAvailable(),
									null
							);

							setPaymentDone();
						}
						break;

					case PaymentMode.MCOMMERCE:
						try
						{
							BCMCommerceIntentData data = mCommerceManager.getData();
							if(data == null)
							{
								throw new RuntimeException("WTF  - mCommerce data null");
							}

							// mCommerce approval uses the session's token; success ends the
							// session with both returned values.
							BCUtilTokenHandler.getInstance().approvePayment(barcodeCode, data.getMcomToken(), new BCTokenManager.BCTokenApproveResultCallback()
							{
								@Override
								public void onResult(String token, String t)
								{
									mCommerceManager.finishWithSuccess(getActivity(), t, token);
									setPaymentDone();
								}

								@Override
								public void onError(BCTokenException exception)
								{
									privaTraBox.showPaymentError(
											getString(R.string.privatra_sdk_ui_prisano_payment_error),
											getString(R.string.privatra_sdk_ui_mCommerce_error_message),
											"",
											BCPaymentScreen.isSoundAvailable(),
											null
									);

									mCommerceManager.finishWithError(getActivity(),exception);
									setPaymentDone();
								}
							});
						}
						catch (BCTokenException e)
						{
							privaTraBox.showPaymentError(
									getString(R.string.privatra_sdk_ui_prisano_payment_error),
									getString(R.string.privatra_sdk_ui_mCommerce_error_message),
									"",
									BCPaymentScreen.isSoundAvailable(),
									null
							);

							mCommerceManager.finishWithError(getActivity(),e);
							setPaymentDone();
						}
						break;
				}
			}
		});
	}

	@Override
	public void paymentCanceled()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Cancels with the token handler and ignores failure; finally always shows the
				// cancel screen. In MCOMMERCE mode nothing happens here.
				switch (paymentMode)
				{
					case PaymentMode.VENDING_MACHINE:
						try
						{
							BCUtilTokenHandler.getInstance().cancelPayment(paymentId, barcodeCode);

							if(vendingMachine != null)
							{
								vendingMachine.disconnect();
								vendingMachine = null;
								// The mode goes back to IDLE only when a machine was connected.
								paymentMode = PaymentMode.IDLE;
							}

						}
						catch (BCTokenException ignored) {}
						finally
						{
							showPaymentCanceled();
						}
						break;

					case PaymentMode.IDLE:
					case PaymentMode.TIPPING:

						try
						{
							BCUtilTokenHandler.getInstance().cancelPayment(paymentId, barcodeCode);
						}
						catch (BCTokenException ignored) {}
						finally
						{
							showPaymentCanceled();
						}
						break;
				}
			}
		});
	}

	private void showPaymentCanceled()
	{
		// The currency label is a fixed resource string, and the amount and name come from
		// whichever flow last stored them.
		privaTraBox.showPaymentCanceled(getString(R.string.privatra_sdk_ui_prisano_error_message),
				canceledAmount,
				getString(R.string.privatra_sdk_ui_payment_euro),
				canceledDisplayName,
				null
		);

		setPaymentDone();
	}

	@Override
	public void onUnknownBarcodeScanned(String code)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses the no-argument hide so the host also learns that the scanner closed.
				hideScannerFragment();

				showAlert(0,
						getString(R.string.privatra_sdk_ui_promo_invalid_title),
						getString(R.string.privatra_sdk_ui_promo_invalid_text),
						getString(R.string.privatra_sdk_ui_button_ok),
						null,
						null,
						null
				);
			}
		});
	}

	@Override
	public void onSearchVendingMachines(final String filterString)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The box is hidden while PrisaNo starts; the hide methods make it visible again.
				privaTraBox.setVisibility(View.GONE);

				// The box is hidden first so the PrisaNo fragment takes its place in the
				// container.
				startPrisaNo(barcodeCode, filterString);
			}
		});
	}

	@Override
	public void onQRCodeScanned(String qrCode)
	{
		// Posts the code with the current barcode; a failure is treated like an unknown barcode,
		// and successful responses are handled on the main thread.
		BCUtilTokenHandler.getInstance().postQRCode(qrCode, barcodeCode, new BCTokenManager.BCTokenResultCallback() {
			@Override
			public void onResult(Object result)
			{
				handle((BCTokenQRCodeResponse) result);
			}

			@Override
			public void onError(BCTokenException exception)
			{
				onUnknownBarcodeScanned("");
			}

			private void handle(final BCTokenQRCodeResponse response)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The host is notified and the scanner closed before acting on the
						// response.
						menuClickListener.onPromotionCodeScanned(card != null ? card.getBCCard() : null);
						hideScannerFragment(true);

						switch (response.getAction())
						{
							case WEBVIEW:
								if(menuClickListener != null)
								{
									menuClickListener.onOpenNotificationUrl(response.getUrl());
								}
								break;

							case WEBVIEW_INTERNAL:
								if(cardInternalListener != null)
								{
									cardInternalListener.onOpenWebViewUrlInternal(response.getUrl());
								}
								break;
							case SUCCESS:
								if(notificationListener != null)
								{
									// SUCCESS and ERROR forward the same title and message and
									// differ only in the boolean flag.
									notificationListener.onReceiveNotification(-1, response.getTitle(), response.getMessage(), false, BCNotificationType.ALERT);
								}
								break;
							case ERROR:
								if(notificationListener != null)
								{
									notificationListener.onReceiveNotification(-1, response.getTitle(), response.getMessage(), true, BCNotificationType.ALERT);
								}
								break;
						}
					}
				});
			}
		});
	}


	/**
	 * Callbacks for unused notifications
	 */
	public void onReceiveNotification(String customId, long timestamp, String message,
									  String url, BCNotificationType type)
	{
		// nothing to do
	}


	/**
	 * Tipping methods
	 */
	private void updateTippingButtons()
	{
		// Labels each tip button with its amount for baseAmount, using the text view ids in
		// BCTippingValues; for 12.5 this gives 0, 1.3, 1.9 and 2.5.
		for (BCTippingValues item : BCTippingValues.values())
		{
			TextView button = (TextView) tippingView.findViewById(item.getId());
			float tipping = item.getTippingValue(baseAmount);
			button.setText(BCUtilAmount.formatRounded(getContext(), tipping));
		}

		// Posted so the 0% button gets checked after the labels are set; onCheckedChanged then
		// resets tippingAmount to 0 and notifies the callback.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				tippingSegmentedGroup.check(R.id.button0);
			}
		});
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Maps the checked radio id to a tip. For a base of 12.5, button15 gives 1.9, so the
		// callback receives 14.4.
		float base     = baseAmount;
		if(checkedId   == R.id.button0)
		{
			tippingAmount = 0;
		}
		else if(checkedId == R.id.button10)
		{
			tippingAmount = BCTippingValues.TIPPING_10_PERCENT.getTippingValue(base);
		}
		else if(checkedId == R.id.button15)
		{
			tippingAmount = BCTippingValues.TIPPING_15_PERCENT.getTippingValue(base);
		}
		else if(checkedId == R.id.button20)
		{
			tippingAmount = BCTippingValues.TIPPING_20_PERCENT.getTippingValue(base);
		}

		if(tippingCallback != null)
		{
			tippingCallback.valueChanged(baseAmount + tippingAmount);
		}
	}

	public static void setTippingCallback(BCTippingCallback callback)
	{
		// Static, so the callback is shared by all card fragments.
		tippingCallback = callback;
	}

	public static void removeTippingCallback(BCTippingCallback callback)
	{
		// Clears only when the same instance is passed, so an outdated caller cannot remove a
		// callback registered later.
		if(tippingCallback == callback)
		{
			tippingCallback = null;
		}
	}


	/*
	* Barcode expiration
	*/
	protected void onBarcodeExpired()
	{
		// Only acts in card mode. When the scanner or PrisaNo view is open, the hide methods check
		// expiry again when their animation ends.
		if(viewMode == ViewMode.CARD)
		{
			// Only the first expiry for a card shows the countdown; the flag is recorded before
			// the delayed runnable runs.
			final boolean showCountdown = !card.isBarcodeExpirationAlreadyShown();

			card.setBarcodeExpirationAlreadyShown();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// After 500 ms, gives up if a payment screen was shown or the card is no
					// longer active or preview.
					if(!isAdded() || paymentDone || !isActivityActive() || card == null || !(card.getState().equals(BCCardState.ACTIVE) || card.getState().equals(BCCardState.PREVIEW)))
					{
						return;
					}

					// Closes both child views, locks the buttons and drops any machine connection,
					// so only the timeout error is left.
					hidePrisaNoFragment(true);
					hideScannerFragment(true);
					deactivateMenuButtons();

					if(vendingMachine != null)
					{
						vendingMachine.disconnect();
						vendingMachine = null;
					}

					try
					{
						privaTraBox.showPaymentError(
								null,
								R.drawable.privatra_sdk_ui_ic_alert,
								getString(R.string.privatra_sdk_ui_card_barcode_timeout_title),
								getString(R.string.privatra_sdk_ui_card_barcode_timeout_message),
								false,
								showCountdown,
								null,
								new PrivaTraBox.BCUIErrorCallback()
								{
									@Override
									public void onErrorButtonClicked()
									{
										if (barcodeExpiredListener != null)
											barcodeExpiredListener.onRefreshBarcodeClicked();
									}
								}
						);
					}
					catch (IllegalStateException e)
					{
						// For example getString throws IllegalStateException once the fragment has
						// detached.
						if(crashReportListener != null)
						{
                            crashReportListener.onReportCrash(e);
                        }
					}
				}
			}, 500);
		}
	}


	/**
	 * Tipping
	 */
	protected boolean isTippingState()
	{
		// True only between a confirmation request with tipping rates and the end of that payment.
		return paymentMode == PaymentMode.TIPPING;
	}

	/**
	 * Constants for viewMode: CARD, SCANNER and BLUE_BUY (the PrisaNo view).
	 */
	static final class ViewMode
	{
		public static final int CARD        = 1;
		public static final int SCANNER     = 2;
		public static final int BLUE_BUY    = 3;

		private static final int[] modes = new int[]{CARD, SCANNER, BLUE_BUY};
	}

	/**
	 * Constants for paymentMode; TIPPING is set only by onRequestPaymentConfirmation and
	 * VENDING_MACHINE only by startPrisaNo.
	 */
	static final class PaymentMode
	{
		public static final int IDLE             = 1;
		public static final int TIPPING          = 2;
		public static final int MCOMMERCE        = 3;
		public static final int VENDING_MACHINE  = 4;

		private static final int[] modes = new int[]{IDLE, TIPPING, MCOMMERCE, VENDING_MACHINE};
	}

	/**
	 * Constants for paymentStage, used by onDestroy to cancel a payment that is still pending.
	 */
	private static final class PaymentStage
	{
		public static final int COMPLETED   = 1;
		public static final int PENDING     = 2;
		public static final int INITIAL     = 3;

		private static final int[] stages = new int[]{COMPLETED, PENDING, INITIAL};
	}

	/**
	 * Pairs each tip label text view with its fraction of the base amount.
	 */
	protected enum BCTippingValues
	{
		TIPPING_0_PERCENT(R.id.cardview_tipping_text0, 0.0f),
		TIPPING_10_PERCENT(R.id.cardview_tipping_text10, 0.1f),
		TIPPING_15_PERCENT(R.id.cardview_tipping_text15, 0.15f),
		TIPPING_20_PERCENT(R.id.cardview_tipping_text20, 0.2f)
		;

		private int tippingId;
		private float tippingValue;

		BCTippingValues(int id, float percentage)
		{
			tippingId = id;
			tippingValue = percentage;
		}

		public final int getId()
		{
			return tippingId;
		}

		public final float getTippingValue(float value)
		{
			// Rounds to one decimal place: 7.99 at 15% is 1.1985, times 10 is 11.985, rounded to
			// 12, giving 1.2.
			return Math.round(value * tippingValue * 10) * 0.1f;
		}
	}
}
