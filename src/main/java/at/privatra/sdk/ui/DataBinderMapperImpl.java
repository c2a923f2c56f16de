/*
 * Maps this module's six layout resource ids to their generated binding classes, for the data
 * binding library. getDataBinder turns a layout id into a small local code through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then checks that the root view's tag is the exact string expected
 * for that layout before building the binding. getLayoutId runs the same tag strings the other
 * way, and convertBrIdToString turns numeric property ids back into names. The two nested lookup
 * classes hold static tables that are filled when first read, and collectDependencies adds the
 * base-adapters mapper from the library.
 */
package at.privatra.sdk.ui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.databinding.PrivatraSdkUiDialogBindingImpl;
import at.privatra.sdk.ui.databinding.PrivatraSdkUiDialogProgressBindingImpl;
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentCardBindingImpl;
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentMainBindingImpl;
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentPinBindingImpl;
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentWebviewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can only
   * mean the layout does not belong to this module.
   */
  private static final int LAYOUT_BLUECODESDKUIDIALOG = 1;

  private static final int LAYOUT_BLUECODESDKUIDIALOGPROGRESS = 2;

  private static final int LAYOUT_BLUECODESDKUIFRAGMENTCARD = 3;

  private static final int LAYOUT_BLUECODESDKUIFRAGMENTMAIN = 4;

  private static final int LAYOUT_BLUECODESDKUIFRAGMENTPIN = 5;

  private static final int LAYOUT_BLUECODESDKUIFRAGMENTWEBVIEW = 6;

  /**
   * Keyed by layout resource id and valued by the local codes above; it is filled once in the
   * static block and only read afterwards.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_dialog, LAYOUT_BLUECODESDKUIDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_dialog_progress, LAYOUT_BLUECODESDKUIDIALOGPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_fragment_card, LAYOUT_BLUECODESDKUIFRAGMENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_fragment_main, LAYOUT_BLUECODESDKUIFRAGMENTMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_fragment_pin, LAYOUT_BLUECODESDKUIFRAGMENTPIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.privatra_sdk_ui_fragment_webview, LAYOUT_BLUECODESDKUIFRAGMENTWEBVIEW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id not in the table gives 0, which skips the tag check and the switch, so the
    // method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A binding is built only when the root view carries the exact tag string for its layout. A
      // missing tag throws RuntimeException, and any other tag throws IllegalArgumentException
      // naming the layout and the tag received.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BLUECODESDKUIDIALOG: {
          // Example: R.layout.privatra_sdk_ui_dialog looks up to 1, and a view tagged
          // "layout/privatra_sdk_ui_dialog_0" yields a new PrivatraSdkUiDialogBindingImpl.
          if ("layout/privatra_sdk_ui_dialog_0".equals(tag)) {
            return new PrivatraSdkUiDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUECODESDKUIDIALOGPROGRESS: {
          if ("layout/privatra_sdk_ui_dialog_progress_0".equals(tag)) {
            return new PrivatraSdkUiDialogProgressBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_dialog_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUECODESDKUIFRAGMENTCARD: {
          if ("layout/privatra_sdk_ui_fragment_card_0".equals(tag)) {
            return new PrivatraSdkUiFragmentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_fragment_card is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUECODESDKUIFRAGMENTMAIN: {
          if ("layout/privatra_sdk_ui_fragment_main_0".equals(tag)) {
            return new PrivatraSdkUiFragmentMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_fragment_main is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUECODESDKUIFRAGMENTPIN: {
          if ("layout/privatra_sdk_ui_fragment_pin_0".equals(tag)) {
            return new PrivatraSdkUiFragmentPinBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_fragment_pin is invalid. Received: " + tag);
        }
        case  LAYOUT_BLUECODESDKUIFRAGMENTWEBVIEW: {
          if ("layout/privatra_sdk_ui_fragment_webview_0".equals(tag)) {
            return new PrivatraSdkUiFragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for privatra_sdk_ui_fragment_webview is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // For a known layout only the first view's tag is checked, and a missing tag throws. Every
    // path that does not throw ends in null, so none of the six layouts is bound through this
    // multi-view form.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverse of the tag check in getDataBinder: an exact tag string maps back to its layout
    // resource id, and an unknown tag gives 0, the same as a null one.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns the property name for ids 0 to 10, and null for any other id, since SparseArray.get
    // yields null for an absent key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Each call builds a new one-element list holding a fresh instance of the library's
    // base-adapters mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Kept in a nested class so its table is filled by the static initializer the first time
   * convertBrIdToString reads it, not when the outer class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(12);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "backgroundColor");
      sKeys.put(2, "positiveButtonText");
      sKeys.put(3, "negativeButtonText");
      sKeys.put(4, "iconColor");
      sKeys.put(5, "icon");
      sKeys.put(6, "viewModel");
      sKeys.put(7, "loading");
      sKeys.put(8, "title");
      sKeys.put(9, "message");
      sKeys.put(10, "textColor");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Uses the same holder pattern. The keys are exactly the six tag strings getDataBinder
     * accepts, so the two places must be changed together.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/privatra_sdk_ui_dialog_0", R.layout.privatra_sdk_ui_dialog);
      sKeys.put("layout/privatra_sdk_ui_dialog_progress_0", R.layout.privatra_sdk_ui_dialog_progress);
      sKeys.put("layout/privatra_sdk_ui_fragment_card_0", R.layout.privatra_sdk_ui_fragment_card);
      sKeys.put("layout/privatra_sdk_ui_fragment_main_0", R.layout.privatra_sdk_ui_fragment_main);
      sKeys.put("layout/privatra_sdk_ui_fragment_pin_0", R.layout.privatra_sdk_ui_fragment_pin);
      sKeys.put("layout/privatra_sdk_ui_fragment_webview_0", R.layout.privatra_sdk_ui_fragment_webview);
    }
  }
}
