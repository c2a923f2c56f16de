/*
 * Fills a voucher card once when it is built and reports taps as an Onclick that wraps the
 * Voucher.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.Voucher;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

import android.text.TextUtils;

import java.util.List;

/**
 * A voucher card: title and the codes the customer holds.
 */
public class VoucherViewHolder extends BaseViewHolder<Voucher> {

    public VoucherViewHolder(View view, Voucher item, OnClickListener onClickListener) {
        super(view);
        view.setOnClickListener(v -> onClickListener.onClick(new Onclick(item)));
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, Voucher item) {
        ((TextView) mView.findViewById(R.id.listitem_voucher_title)).setText(item.getTitle());
        // Joined with a comma and a space, so [A1, B2] shows "A1, B2"; a null list and an empty
        // list both show nothing.
        List<String> codes = item.getCodeIds();
        ((TextView) mView.findViewById(R.id.listitem_voucher_codes)).setText(codes == null ? "" : TextUtils.join(", ", codes));
    }
}
