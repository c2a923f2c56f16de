/*
 * Shows a two-level list: first the vending machines, then, after setVendingMachine, the products
 * of the chosen machine. prisaNoState decides the item count, how each row is bound and which
 * listener method a click reports. The caller fills the machine list through getVendingMachines
 * and switches the level with setVendingMachine or resetVendingMachine; neither method notifies
 * the RecyclerView, so the caller must do that afterwards.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.privatra.sdk.bluetooth.BCVendingMachine;
import at.privatra.sdk.bluetooth.BCVendingMachineProduct;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView Adapter to display vending machines and its products
 */
public class PrisaNoRecyclerAdapter extends RecyclerView.Adapter<PrisaNoRecyclerAdapter.ViewHolder> {

    /**
     * Each row reads the adapter state at click time, so the same holder reports either a machine
     * or a product.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;
        public ImageView mImageButton;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row was removed or is waiting for layout, so the click
                    // is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    switch (prisaNoState) {
                        case VENDING_MACHINES:
                            PrisaNoRecyclerAdapter.this.selectVendingMachine(getAdapterPosition());
                            break;
                        case PRODUCTS:
                            PrisaNoRecyclerAdapter.this.selectProduct(getAdapterPosition());
                            break;
                    }
                }
            });

            mImageView = (ImageView) v.findViewById(R.id.cell_prisano_image);
            mTextView = (TextView) v.findViewById(R.id.cell_prisano_text);
            mImageButton = (ImageView) v.findViewById(R.id.cell_prisano_select);
        }
    }

    enum PrisaNoState { VENDING_MACHINES, PRODUCTS }

    /**
     * getContext supplies the drawables, colors and strings used while binding rows.
     */
    public interface PrisaNoAdapterSelectionListener {
        void onSelectedVendingMachine(BCVendingMachine selectedVendingMachine);
        void onSelectedProduct(BCVendingMachineProduct product);
        Context getContext();
    }

    private PrisaNoAdapterSelectionListener selectionListener;
    private PrisaNoState prisaNoState;
    private BCVendingMachine selectedVendingMachine;
    /**
     * Filled by the caller through getVendingMachines; the adapter reads it directly without
     * copying it.
     */
    private List<BCVendingMachine> vendingMachines = new ArrayList<>();

    public PrisaNoRecyclerAdapter(PrisaNoAdapterSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        this.prisaNoState = PrisaNoState.VENDING_MACHINES;
    }

    /**
     * In PRODUCTS state the selected machine must be non-null, otherwise this call throws.
     */
    @Override
    public int getItemCount() {
        switch (prisaNoState) {
            case VENDING_MACHINES:
                return vendingMachines.size();
            case PRODUCTS:
                return  selectedVendingMachine.getProducts().size();
        }
        return 0;
    }

    /**
     * The layout id serves as the view type, so onCreateViewHolder inflates it directly; all rows
     * share this one type.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.privatra_sdk_ui_cell_prisano;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        switch (prisaNoState) {
            case VENDING_MACHINES:
                BCVendingMachine vendingMachine = vendingMachines.get(pos);
                // The drawable is mutated and wrapped so the tint does not affect other uses of
                // the same drawable.
                Drawable drawableSelect = DrawableCompat.wrap(ContextCompat.getDrawable(selectionListener.getContext(), R.drawable.privatra_sdk_ui_ic_arrow_forward).mutate());
                DrawableCompat.setTint(drawableSelect, ContextCompat.getColor(selectionListener.getContext(), R.color.blue_code_blue));
                // Clears any product image left in a recycled holder.
                holder.mImageView.setImageDrawable(null);
                holder.mTextView.setText(vendingMachine.getName());
                holder.mImageButton.setVisibility(View.VISIBLE);
                holder.mImageButton.setImageDrawable(drawableSelect);
                break;

            case PRODUCTS:
                BCVendingMachineProduct product = (BCVendingMachineProduct) selectedVendingMachine.getProducts().get(pos);
                ImageLoader.getInstance().displayImage(product.getImageUrl(), holder.mImageView);
                // Combines the whole and fractional parts into one value. Example: amount 1 and
                // decimal 50 give (100 + 50) / 100 = 1.5, shown as " 1.50", with the decimal
                // separator taken from the default locale.
                float amount = (product.getAmount() * 100 + product.getAmountDecimal()) / 100.0f;
                holder.mTextView.setText(selectionListener.getContext().getString(R.string.privatra_sdk_ui_payment_euro) + String.format(Locale.getDefault(), " %.2f", amount));
                // Product rows have no forward arrow.
                holder.mImageButton.setVisibility(View.GONE);
                break;
        }
    }

    public List<BCVendingMachine> getVendingMachines() {
        return vendingMachines;
    }

    /**
     * Switches to product rows for the given machine; passing null would make getItemCount throw.
     */
    public void setVendingMachine(BCVendingMachine vm) {
        this.prisaNoState = PrisaNoState.PRODUCTS;
        this.selectedVendingMachine = vm;
    }

    /**
     * Returns to the machine list and forgets the selected machine.
     */
    public void resetVendingMachine() {
        this.prisaNoState = PrisaNoState.VENDING_MACHINES;
        this.selectedVendingMachine = null;
    }

    public PrisaNoState getPrisaNoState() {
        return prisaNoState;
    }

    public BCVendingMachine getVendingMachine() {
        return selectedVendingMachine;
    }

    /**
     * Only reports the machine to the listener; the adapter keeps its current state until
     * setVendingMachine is called.
     */
    private void selectVendingMachine(int pos) {
        this.selectionListener.onSelectedVendingMachine(vendingMachines.get(pos));
    }

    private void selectProduct(int pos) {
        this.selectionListener.onSelectedProduct((BCVendingMachineProduct) selectedVendingMachine.getProducts().get(pos));
    }

}
