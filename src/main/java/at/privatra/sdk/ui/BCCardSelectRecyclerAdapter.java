/*
 * Backs a card selection list in which each row shows a card's header logo and display name. A tap
 * reports the row's position and card to the CardSelectSelectionListener. The list passed in is
 * used directly, not copied.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BCCardSelectRecyclerAdapter extends RecyclerView.Adapter<BCCardSelectRecyclerAdapter.ViewHolder> {

    /**
     * May be null, which shows an empty list.
     */
    private List<BCCardImpl> cards;
    private CardSelectSelectionListener selectionListener;

    public BCCardSelectRecyclerAdapter(List<BCCardImpl> cards, CardSelectSelectionListener selectionListener) {
        this.cards = cards;
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        if (cards != null) {
            return cards.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, and its resource id doubles as the view type so
        // onCreateViewHolder can inflate it directly.
        return R.layout.privatra_sdk_ui_cell_cardselect;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final BCCardImpl card = cards.get(position);
        // A null entry leaves the recycled row as it was.
        if (card != null) {
            ImageLoader.getInstance().displayImage(card.getLogoHeaderUrl(), holder.mImageView);
            // A missing name, or the literal text null in any letter case, shows as blank.
            holder.mTextView.setText((card.getDisplayName() != null && !card.getDisplayName().equalsIgnoreCase("null") ? card.getDisplayName() : ""));
        }
    }

    private void notifySelected(int position) {
        selectionListener.onSelectedCard(position, cards.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION arises when the row was removed or the data changed before
                    // layout; such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        notifySelected(position);
                    }
                }
            });
            mImageView = (ImageView) view.findViewById(R.id.cell_image);
            mTextView = (TextView) view.findViewById(R.id.cell_text);
        }
    }

    public interface CardSelectSelectionListener {

        Context getContext();

        void onSelectedCard(int position, BCCardImpl card);
    }
}
