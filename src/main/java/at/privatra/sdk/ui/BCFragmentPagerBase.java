package at.privatra.sdk.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager adapter that keeps the fragments it has placed, so a page's fragment can be reached by its
 * position while it lives. A change of the data (new cards, the barcodes come) rebuilds the pages' views.
 */
public abstract class BCFragmentPagerBase<T extends Fragment> extends FragmentPagerAdapter {

    private final SparseArray<T> registeredFragments = new SparseArray<>();

    public BCFragmentPagerBase(FragmentManager fm) {
        super(fm);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T fragment = (T) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public T getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
