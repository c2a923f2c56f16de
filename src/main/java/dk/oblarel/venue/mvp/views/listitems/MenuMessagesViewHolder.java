/*
 * Shows the stored push messages as a list inside one view holder and swaps to a detail panel when
 * a message is tapped. publishInList turns each message into a MessageViewHolder row in a merge
 * adapter. refreshList asks the server for the last three months of messages, stores them through
 * MessagesHandler and rebuilds the list from mMessages. A pull refresh or callPublishList
 * republishes the local list at once, and the server callback republishes it again. The list and
 * detail layouts share the header, description and back-button fields.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.MessagesHandler;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.models.appmodels.Messages;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.Message;
import dk.oblarel.venue.mvp.views.adapters.RecyclerViewMergeAdapter;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;
import dk.oblarel.venue.utils.MessageSentTimeComparator;
import dk.oblarel.venue.widget.VenueImageView;
import dk.oblarel.venue.widget.VenueTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MenuMessagesViewHolder extends BaseViewHolder<Messages> {

    /**
     * Optional; the row click handler checks it for null before use.
     */
    private OnMessageItemListener mOnMessageItemListener;
    private Messages mMessages;
    protected RelativeLayout mLayoutMessageList;
    protected RelativeLayout mLayoutMessageDetails;
    private VenueImageView mBackImageView;
    private VenueTextView mMessageHeader;
    private VenueTextView mMessageDescription;
    protected RecyclerViewMergeAdapter mMergeAdapter = new RecyclerViewMergeAdapter<>();
    /**
     * Field initializers run right after super(view) returns and before the constructor body, so
     * mView is read at that point.
     */
    protected RecyclerView mRecyclerView = mView.findViewById(R.id.list);
    private SwipeRefreshLayout mSwipeContainer = mView.findViewById(R.id.swipeContainer);
    /**
     * The constructor calls setData, so this is assigned before any publish or server request uses
     * it.
     */
    private Context mContext;

    public MenuMessagesViewHolder(View view, Messages messages, final OnMessageItemListener onMessageItemListener) {
        super(view);
        mOnMessageItemListener = onMessageItemListener;
        mMessages = messages;
        mLayoutMessageList = mView.findViewById(R.id.layoutMessageList);
        mLayoutMessageDetails = mView.findViewById(R.id.layoutMessageDetails);
        mBackImageView = mView.findViewById(R.id.backImageView);
        mMessageHeader = mView.findViewById(R.id.messageHeader);
        mMessageDescription = mView.findViewById(R.id.messageDescription);
        // The list is republished at once and again with the server's answer, which stops the
        // spinner.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads from the constructor's messages argument, not mMessages, so a later
                // setData with another object does not change what a pull refresh republishes
                // immediately.
                List<Message> newMessages = messages.getMessages();
                // Collections.reverse works in place on the returned list; the same reversal is
                // applied before every publish in this class.
                Collections.reverse(newMessages);
                // The server fetch is started before the adapter is cleared and refilled from the
                // local list.
                refreshList();
                mMergeAdapter.clear();
                publishInList(newMessages, messages);
            }
        });
        setData(view.getContext(), messages);
    }

    @Override
    public void setData(Context context, Messages messages) {
        // The layout manager and adapter are attached again on each call; setHasFixedSize tells
        // the RecyclerView that item changes do not alter its own size.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mMergeAdapter);
        mMessages = messages;
        List<Message> items = mMessages.getMessages();
        // Assigned before publishInList, which inflates the rows with this context.
        mContext = context;

        Collections.reverse(items);
        publishInList(items, messages);
    }

    public void notifyAdapter() {
        // Only redraws the existing rows; it does not rebuild them from mMessages.
        mMergeAdapter.notifyDataSetChanged();
    }

    /**
     * Same sequence as a pull refresh but on mMessages; refreshList's callbacks turn the spinner
     * off.
     */
    public void callPublishList() {
        List<Message> items = mMessages.getMessages();
        Collections.reverse(items);
        refreshList();
        mMergeAdapter.clear();
        publishInList(items, mMessages);

    }

    private void refreshList() {
        // This pattern formats with the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar calendar = Calendar.getInstance();
        String endDate = simpleDateFormat.format(calendar.getTime());

        // Start is three calendar months before now; Calendar clamps the day, so the 31st moves to
        // the last day of a shorter month.
        calendar.add(Calendar.MONTH, -3);
        String startDate = simpleDateFormat.format(calendar.getTime());

        OnGetResponseCallback<List<Message>> listOnGetResponseCallback = new OnGetResponseCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {

                // Sorted with the comparator before storing, so the messages are added in that
                // order.
                Collections.sort(messages, new MessageSentTimeComparator());

                for (Message m : messages) {
                    // Only sent time, title and body are copied, and each stored copy starts
                    // unread and not deleted.
                    Message message = new Message();
                    message.setSentTime(m.getSentTime());
                    message.setTitle(m.getTitle());
                    message.setBody(m.getBody());
                    message.setRead(false);
                    message.setDeleted(false);
                    MessagesHandler.getInstance(mContext).getMessages().addToMessages(message, mContext);
                }
                // The list is rebuilt from mMessages, not from the server response.
                List<Message> items = mMessages.getMessages();
                Collections.reverse(items);
                mMergeAdapter.clear();
                publishInList(items, mMessages);
                mSwipeContainer.setRefreshing(false);
            }

            @Override
            public void onError(Throwable error) {
                // On failure the list is left unchanged, a debug line is logged and the spinner stops.
                Timber.d("BaseActivity getPushMessages ERROR");
                mSwipeContainer.setRefreshing(false);
            }
        };
        ServiceHandler serviceHandler = ServiceHandler.getInstance(mContext);
        // The range is sent as formatted strings, start first, then end.
        serviceHandler.getPushMessages(startDate, endDate, listOnGetResponseCallback);
    }

    /**
     * Appends one row per item in the order given; callers clear the adapter first when
     * rebuilding.
     */
    private void publishInList(List<Message> items, final Messages messages) {
        // sortMessages runs on the Messages object before the rows are built, while items is
        // iterated as passed in.
        messages.sortMessages();
        for (final Message message : items) {
            // Each row's click listener captures its own message.
            View messageView = new MessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.listitem_menu_messages_item, null), message, new BaseViewHolder.OnClickListener() {
                @Override
                public void onClick(Onclick clickType) {
                    mMessageHeader.setText(message.getTitle());
                    mMessageDescription.setText(message.getBody());
                    if (mOnMessageItemListener != null) {
                        mOnMessageItemListener.onClickItem(message);
                    }

                    // The slide animations run only when the list layout exists; otherwise only
                    // the texts are set.
                    if (mLayoutMessageList != null) {
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
                        mLayoutMessageList.setAnimation(animation);
                        mLayoutMessageList.setVisibility(View.GONE);
                        animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
                        mLayoutMessageDetails.setAnimation(animation);
                        mLayoutMessageDetails.setVisibility(View.VISIBLE);
                    }
                    // The back handler is reassigned on each tap and returns to the list with the
                    // reverse animations.
                    mBackImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
                            mLayoutMessageList.setAnimation(animation);
                            mLayoutMessageList.setVisibility(View.VISIBLE);
                            animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
                            mLayoutMessageDetails.setAnimation(animation);
                            mLayoutMessageDetails.setVisibility(View.GONE);
                        }
                    });
                    // The message is marked read after the listener is notified and the panels are
                    // switched.
                    messages.setIsRead(message);
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            }).getView();
            // Each row is tagged with its message's created time.
            messageView.setTag(message.getCreatedTime());
            mMergeAdapter.addView(messageView);

        }
        // set undo option on
        mMergeAdapter.setUndoOn(true);
    }

    /**
     * Implementers supply all three callbacks; this holder calls only onClickItem, when a row is
     * tapped.
     */
    public interface OnMessageItemListener {
        void onClickItem(Message message);

        void onLongClickItem(Message message);

        void onDeleteItem(long itemId);
    }
}
