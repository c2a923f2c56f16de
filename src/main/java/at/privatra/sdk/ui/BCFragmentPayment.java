/*
 * Runs a swipe-to-pay flow in a three-page ViewPager: an opaque page, a gradient page, and the
 * payment value page, which receives this fragment's arguments. The pager opens on the value page.
 * Swiping to the gradient page authorizes the payment: it reads the amount, tip, currency and
 * merchant from the value page, reports them through the BCUIPaymentCallback, and then the pager
 * slides on to the opaque page. Paging is off on every page except the value page, so the user
 * cannot swipe back once they leave it.
 */
package at.privatra.sdk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class BCFragmentPayment extends BCFragmentBase {
    private BCWidgetViewPagerAdapter pagerAdapter;
    private BCWidgetViewPager viewPager;
    /**
     * Optional host callback. Each call to it is null-checked, so the flow still runs when
     * setUICallback was never called.
     */
    private PrivaTraBox.BCUIPaymentCallback callback;

    public void setUICallback(PrivaTraBox.BCUIPaymentCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager();
    }

    /**
     * Order matters: positions 0, 1 and 2 are the opaque, gradient and value pages, and the
     * indices used in setupViewPager depend on it.
     */
    private List<Fragment> createPages() {
        List<Fragment> pages = new ArrayList<>();
        pages.add(new BCFragmentOpaque());
        pages.add(new BCFragmentGradient());

        BCFragmentPaymentValue fragmentPaymentValue = new BCFragmentPaymentValue();
        // The value page gets the same arguments bundle, so it reads the payment data this
        // fragment was started with.
        fragmentPaymentValue.setArguments(this.getArguments());
        pages.add(fragmentPaymentValue);

        return pages;
    }

    private void setupViewPager() {
        viewPager = getView().findViewById(R.id.fragment_payment_viewpager);
        pagerAdapter = new BCWidgetViewPagerAdapter(getFragmentManager(), createPages());
        viewPager.setAdapter(pagerAdapter);
        // Starts on the value page (index 2), so a swipe toward index 1 is the pay gesture.
        viewPager.setCurrentItem(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Turns paging off on each selected page. Only case 2 turns it back on, so pages 0
                // and 1 lock the pager in place.
                viewPager.setPagingEnabled(false);
                switch (position) {
                    case 1:
                        // After 200 ms the pager moves on to the opaque page 0, and selecting page
                        // 0 leaves paging disabled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(0, true);
                            }
                        }, 200);
                        // Reads from position 2, the value page. If the adapter returns null, the
                        // callback gets amount 0, tip 0 and null texts.
                        BCFragmentPaymentValue fragment = (BCFragmentPaymentValue) pagerAdapter.getItem(2);
                        int amount = 0;
                        int amountTip = 0;
                        String currencySymbol = null;
                        String merchant = null;
                        if(fragment != null) {
                            amount = fragment.getAmount();
                            amountTip = fragment.getCurrentTipAmount();
                            currencySymbol = fragment.getCurrencySymbol();
                            merchant = fragment.getMerchant();
                        }
                        if (callback != null) {
                            callback.paymentAuthorized(amount, amountTip, currencySymbol, merchant);
                        }
                        break;
                    case 2:
                        viewPager.setPagingEnabled(true);
                        break;
                    case 3:
                        if (callback != null) {
                            callback.paymentCanceled();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
