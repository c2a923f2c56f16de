/*
 * Connects the app's two data-bound layouts to their generated binding classes. getDataBinder
 * converts a layout resource id to a local constant through INTERNAL_LAYOUT_ID_LOOKUP. It then
 * checks that the root view's tag matches the expected "layout/..._0" string and constructs the
 * binding, returning null for layouts this mapper does not own. getLayoutId works in the opposite
 * direction, from a tag to a resource id. convertBrIdToString turns binding property ids into
 * names, and collectDependencies supplies the mappers of the base adapters library and the SDK UI
 * module.
 */
package dk.oblarel.privatra;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dk.oblarel.privatra.databinding.ActivityPrivatraBindingImpl;
import dk.oblarel.privatra.databinding.BcViewToolbarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_ACTIVITYBLUECODE = 1;

  private static final int LAYOUT_BCVIEWTOOLBAR = 2;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and 0 means
   * the layout is not one of this module's.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_privatra, LAYOUT_ACTIVITYBLUECODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bc_view_toolbar, LAYOUT_BCVIEWTOOLBAR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.bc_view_toolbar yields 2 and selects the LAYOUT_BCVIEWTOOLBAR case,
    // while any other resource id yields 0 and falls through to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch, so a known layout whose root view has no tag throws
      // instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYBLUECODE: {
          // Only the exact tag string is accepted, and any other tag on a known layout throws
          // IllegalArgumentException rather than returning null.
          if ("layout/activity_privatra_0".equals(tag)) {
            return new ActivityPrivatraBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_privatra is invalid. Received: " + tag);
        }
        case  LAYOUT_BCVIEWTOOLBAR: {
          if ("layout/bc_view_toolbar_0".equals(tag)) {
            return new BcViewToolbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bc_view_toolbar is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, which keeps the views[0] access below
    // in range.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout here is handled through the multi-view path, so a known id with a tagged first
      // view still reaches the null return.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same answer as an unknown tag, because HashMap.get returns null for
    // keys it does not hold.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 10.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new at.privatra.sdk.ui.DataBinderMapperImpl());
    return result;
  }

  /**
   * Maps binding property ids to names, with index 0 reserved for "_all". The static block fills
   * the table the first time sKeys is accessed.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(11);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "backgroundColor");
      sKeys.put(2, "icon");
      sKeys.put(3, "iconColor");
      sKeys.put(4, "loading");
      sKeys.put(5, "message");
      sKeys.put(6, "negativeButtonText");
      sKeys.put(7, "positiveButtonText");
      sKeys.put(8, "textColor");
      sKeys.put(9, "title");
      sKeys.put(10, "viewModel");
    }
  }

  /**
   * Keys are root-view tags and values are layout resource ids, matching the tag strings that
   * getDataBinder checks.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_privatra_0", dk.oblarel.privatra.R.layout.activity_privatra);
      sKeys.put("layout/bc_view_toolbar_0", dk.oblarel.privatra.R.layout.bc_view_toolbar);
    }
  }
}
