/*
 * Binds one sellable category to a list row. The row shows the name in upper case, hides the price
 * text, loads the category image into the background and reports the category when tapped. Binding
 * happens in the constructor, so callers only build the holder and take its view.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder
import dk.oblarel.venue.utils.ImageLoadHelper
import dk.oblarel.venue.widget.VenueImageView
import dk.oblarel.venue.widget.VenueTextView

import java.util.Locale

class SellableCategoryViewHolder(
    view: View,
    item: SellableCategory,
    onClickListener: ((SellableCategory) -> Unit)
) : BaseViewHolder<SellableCategory>(view) {

    private val mOnClickListener = onClickListener
    private val mImageLayout: FrameLayout = mView.findViewById(R.id.imageLayout)
    private val mNameText: VenueTextView = mView.findViewById(R.id.nameText)
    private val mPriceText: VenueTextView = mView.findViewById(R.id.priceText)
    private val mBackgroundImage: VenueImageView = itemView.findViewById(R.id.backgroundImage)

    /**
     * The property initializers above run first, in declaration order, so the views are found
     * before setData uses them. Moving this block above them would read fields that are not yet
     * set.
     */
    init {
        setData(itemView.context, item)
    }

    override fun setData(context: Context, item: SellableCategory) {
        val name = item.name
        mNameText.setText(name.uppercase(Locale.getDefault()))
        // INVISIBLE rather than GONE keeps the price's space in the layout, so rows line up with
        // rows that show a price.
        mPriceText.visibility = View.INVISIBLE

        ImageLoadHelper.load(context, this.mBackgroundImage, item.image)

        mView.setOnClickListener {
            mOnClickListener.invoke(item)
        }
    }

}
