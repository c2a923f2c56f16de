/*
 * Builds a settings row that pairs a title with a toggle switch. The constructors all chain into
 * initialize, which reads an optional title resource from XML attributes and inflates the row
 * layout into this view. It then wires the switch so that any change of its checked state runs
 * this view's own click handling. Callers afterwards read and replace the title and the checked
 * state.
 */
package dk.oblarel.privatra.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import dk.oblarel.privatra.R;

public class BCSwitchCell extends RelativeLayout {

    /**
     * Kept from the constructor so initialize can reach the theme and the inflater service.
     */
    private Context mContext;
    private TextView mTitle;
    private SwitchCompat mSwitch;

    public BCSwitchCell(Context context) {
        this(context, null);
    }

    public BCSwitchCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BCSwitchCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initialize(attrs, defStyleAttr);
    }

    private void initialize(AttributeSet attrs, int defStyleAttr) {
        int attrsTitleResId = 0;

        if (attrs != null) {
            Resources.Theme theme = mContext.getTheme();
            // Attribute values resolve from the XML first, then from the defStyleAttr style, with
            // no default style resource; the array is recycled right after the one read.
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.BCSwitchCell, defStyleAttr, 0);
            // A result of 0 means no title was given, and the greater-than-zero check below then
            // skips it.
            attrsTitleResId = typedArray.getResourceId(R.styleable.BCSwitchCell_switch_cell_title, 0);
            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to this cell and returns the cell,
        // so the lookups below search its own children.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.bc_cell_switch, this);

        mTitle = viewGroup.findViewById(R.id.cell_switch_title);
        if (attrsTitleResId > 0 && mTitle != null) {
            mTitle.setText(attrsTitleResId);
        }

        mSwitch = viewGroup.findViewById(R.id.cell_switch_value);
        // User taps and setValue both reach this listener, so a click listener set on the cell
        // hears both.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                performClick();
            }
        });
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public boolean getValue() {
        return mSwitch.isChecked();
    }

    /**
     * Fires performClick through the listener only when the value differs from the current state.
     */
    public void setValue(boolean value) {
        mSwitch.setChecked(value);
    }
}
