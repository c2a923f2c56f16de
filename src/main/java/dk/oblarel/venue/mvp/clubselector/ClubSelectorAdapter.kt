/*
 * Binds a list of club configurations to card items, each showing a logo loaded by Picasso and the
 * club name. Tapping a card reports that club to the listener with doFinishActivity false. The
 * list is used as given and is not copied or observed.
 */
package dk.oblarel.venue.mvp.clubselector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration

class ClubSelectorAdapter(
    private val mContext: Context,
    private val mData: List<ClubConfiguration>,
    private val mListener: ClubSelectorAdapterListener)
    : RecyclerView.Adapter<ClubSelectorAdapter.ClubSelectorViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClubSelectorViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_club_config, parent, false)
        return ClubSelectorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ClubSelectorViewHolder, position: Int) {
    	// The click listener captures this club, so a recycled holder gets a fresh listener on
    	// every bind.
    	val club = mData[position]
        Picasso.get().load(club.logoList).into(holder.imageView)
        holder.textView.text = club.name
        holder.container.setOnClickListener(null)
        holder.container.setOnClickListener(object: View.OnClickListener {
        	override fun onClick(view: View?) {
        		// Passing false keeps the selector open beneath the next screen.
        		mListener.clubSelected(club, false)
        	}
        })
    }

    inner class ClubSelectorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder and reused across binds.
         */
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val textView = view.findViewById<TextView>(R.id.textView)
        val container = view.findViewById<CardView>(R.id.item_club_config_container_cardview)
    }

	/**
	 * The activity implements this; doFinishActivity tells it whether to finish after routing.
	 */
	interface ClubSelectorAdapterListener {
		fun clubSelected(club: ClubConfiguration, doFinishActivity: Boolean)
	}
}
