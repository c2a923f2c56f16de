/*
 * Shows the customer's events in a pull-to-refresh list through TicketPresenter. Each result reads
 * the seen event ids from the cache file SeenEvents and marks every event whose id is not listed
 * as new. It then saves the shown ids back to the file, so an event counts as new only on its
 * first showing. showSnackBar ends a load with a message instead of a list.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.ticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.snackbar.Snackbar

import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.datamodels.SeenEvents
import dk.oblarel.venue.models.venueapi.Event
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase
import dk.oblarel.venue.mvp.views.listitems.EventViewHolder

/**
 * The tickets tab: the customer's events, those not shown before marked new; once shown they count as seen.
 */
class TicketFragment : SwipeToRefreshListFragmentBase() {

    private lateinit var mPresenter: TicketPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter = TicketPresenter(requireContext(), this)
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun loadData(isRefreshing: Boolean) {
        mPresenter.loadData(isRefreshing)
    }

    fun onEventElementsLoaded(events: List<Event>?) {
        if (!isAdded) return

        mMergeAdapter.clear()
        val storageHandler = StorageHandler.getInstance(requireContext())
        // A null read result counts as nothing seen, so every event comes out new.
        val seenIds = storageHandler.readFile(SeenEvents::class.java, "Cache", "SeenEvents")?.getSeenIds() ?: listOf()
        events.orEmpty().forEach { event ->
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_event_view_item, null)
            // The new flag is fixed when the row is built; e.g. with seen ids [a] and events [a,
            // b], only b shows the label.
            mMergeAdapter.addView(EventViewHolder(view, event, event.id !in seenIds).view)
        }
        // The ids are saved only after the rows are built, so the marks above still reflect the
        // earlier state; in the example, b joins the saved ids.
        storageHandler.saveFile(SeenEvents::class.java, SeenEvents(seenIds + events.orEmpty().map { it.id }), "Cache", "SeenEvents")
        mNoElementsTextView.text = getString(R.string.label_no_ticket_elements)
        // A null list and an empty list both show the "no tickets" text.
        mNoElementsTextView.visibility = if (events.isNullOrEmpty()) View.VISIBLE else View.GONE
        onLoadDone()
    }

    fun showSnackBar(message: String) {
        if (!isAdded) return

        // Stops the spinner before showing the message, so a load that ends this way does not
        // leave it turning.
        onLoadDone()
        Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT).show()
    }
}
