/*
 * Binds the card container layout to its back, cancel and forward buttons, a spacer view, a
 * TabLayout with its FrameLayout container and a ViewPager2. inflate inflates it unattached, adds
 * it to the parent only when asked and passes the root to bind. bind looks the seven views up in
 * alphabetical id order and throws a NullPointerException with the resource name of the first one
 * absent, so the reported id depends on that order, not on the layout. The constructor is public
 * and stores its arguments without checks.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import at.privatra.sdk.ui.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Binding of the card container: the card pager, its dots and the back, forward and cancel buttons.
 */
public final class BcuiFragmentCardContainerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button forwardButton;

  /**
   * The spacer is typed as plain View, so any view class with this id satisfies the binding.
   */
  @NonNull
  public final View indicatorInvisibleSpacer;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  /**
   * This binding does not connect the pager to tabLayout; the two are only stored side by side.
   */
  @NonNull
  public final ViewPager2 viewPager;

  public BcuiFragmentCardContainerBinding(@NonNull LinearLayout rootView, @NonNull Button backButton, @NonNull Button cancelButton, @NonNull Button forwardButton, @NonNull View indicatorInvisibleSpacer, @NonNull TabLayout tabLayout, @NonNull FrameLayout tabLayoutContainer, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cancelButton = cancelButton;
    this.forwardButton = forwardButton;
    this.indicatorInvisibleSpacer = indicatorInvisibleSpacer;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the container itself is returned. With attachToParent true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.bcui_fragment_card_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, which is what lets the break name the right view.
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }
      id = R.id.forwardButton;
      Button forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }
      id = R.id.indicatorInvisibleSpacer;
      View indicatorInvisibleSpacer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorInvisibleSpacer == null) {
        break missingId;
      }
      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }
      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }
      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }
      // The root is cast to LinearLayout, and any other root class throws ClassCastException here.
      return new BcuiFragmentCardContainerBinding((LinearLayout) rootView, backButton, cancelButton, forwardButton, indicatorInvisibleSpacer, tabLayout, tabLayoutContainer, viewPager);
    }
    // getResourceName maps the int id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
