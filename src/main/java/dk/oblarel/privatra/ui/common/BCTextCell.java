/*
 * Builds a row showing a title and a value text. initialize reads an optional title resource and
 * value string from XML attributes, inflates the row layout into this view and finds both text
 * views. It then applies whichever attributes were given. At runtime the getters and setters read
 * and replace those texts, and the title color can be set from a color resource.
 */
package dk.oblarel.privatra.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.oblarel.privatra.R;

public class BCTextCell extends RelativeLayout {

    private Context mContext;
    private TextView mTitle;
    private TextView mValue;

    public BCTextCell(Context context) {
        this(context, null);
    }

    public BCTextCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BCTextCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initialize(attrs, defStyleAttr);
    }

    private void initialize(AttributeSet attrs, int defStyleAttr) {
        int attrsTitleResId = 0;
        String attrsValue = null;

        if (attrs != null) {
            Resources.Theme theme = mContext.getTheme();
            // Values resolve from the XML first, then from the defStyleAttr style, with no default
            // style resource; the array is recycled once both reads are done.
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.BCTextCell, defStyleAttr, 0);
            attrsTitleResId = typedArray.getResourceId(R.styleable.BCTextCell_text_cell_title, 0);
            // getString gives null when the attribute is absent, which leaves the layout's own
            // value text in place; an empty string given in XML is still applied.
            attrsValue = typedArray.getString(R.styleable.BCTextCell_text_cell_value);
            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root, the row's views become children of this cell, so the lookups below
        // find them.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.bc_cell_text, this);

        mTitle = viewGroup.findViewById(R.id.cell_text_title);
        mValue = viewGroup.findViewById(R.id.cell_text_value);

        // Each attribute is applied only if the matching view was found, so a layout lacking a
        // view just skips it.
        if (attrsTitleResId > 0 && mTitle != null) {
            mTitle.setText(attrsTitleResId);
        }

        if (attrsValue != null && mValue != null) {
            mValue.setText(attrsValue);
        }
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public String getValue() {
        return mValue.getText().toString();
    }

    public void setValue(String text) {
        mValue.setText(text);
    }

    /**
     * resId is a color resource id, not a color value; it is resolved against the cell's context
     * and applied to the title only.
     */
    public void setTextColor(int resId) {
        mTitle.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

}
