/*
 * Fetches the vouchers for the voucher tab through ServiceHandler and passes the list, which may
 * be null, straight to VoucherFragment; nothing is cached.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.voucher

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

class VoucherPresenter(context: Context, fragment: VoucherFragment) : SwipeToRefreshListPresenterBase {

    private val mFragment: VoucherFragment = fragment
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)

    /**
     * isRefreshing is ignored, so each call sends the same request.
     */
    override fun loadData(isRefreshing: Boolean) {
        this.mServiceHandler.getVouchers(object : OnGetResponseCallback<List<Voucher>> {
            override fun onSuccess(data: List<Voucher>?) {
                mFragment.onVouchersLoaded(data)
            }

            // Failures are only logged; the fragment is not called and no message reaches the
            // user.
            override fun onError(t: Throwable?) {
                Timber.e("Failed to load Vouchers")
            }
        })
    }

}
