/*
 * Binds the welcome layout to typed fields: a video, the title and top message, a two-step
 * instruction list with a bubble beside each step, a closing text and the finish button. inflate
 * creates the tree detached, attaches it only when asked and passes the root to bind. bind
 * resolves the ten required children one after another and builds the holder only when all of them
 * exist. The constructor is private and every field is final, so each binding comes from bind and
 * keeps the same views for its whole life. welcomeRootContainer is a second name for rootView.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import android.widget.Button;

/**
 * Binding for the welcome page: video, title, two numbered instruction steps and the continue button.
 */
public final class BcuiFragmentWelcomeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Set from rootView in the constructor, so it holds the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout welcomeRootContainer;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView messageTop;

  @NonNull
  public final TextView instructionsTitle;

  @NonNull
  public final TextView instructionsStep1Bubble;

  @NonNull
  public final TextView instructionsStep1;

  @NonNull
  public final TextView instructionsStep2Bubble;

  @NonNull
  public final TextView instructionsStep2;

  @NonNull
  public final TextView instructionsBottom;

  @NonNull
  public final Button buttonFinish;

  /**
   * Private, so bind is the only way to create a binding, and all eleven arguments have already
   * been checked for null there.
   */
  private BcuiFragmentWelcomeBinding(@NonNull ConstraintLayout rootView, @NonNull VideoView video, @NonNull TextView title, @NonNull TextView messageTop, @NonNull TextView instructionsTitle, @NonNull TextView instructionsStep1Bubble, @NonNull TextView instructionsStep1, @NonNull TextView instructionsStep2Bubble, @NonNull TextView instructionsStep2, @NonNull TextView instructionsBottom, @NonNull Button buttonFinish) {
    this.rootView = rootView;
    this.welcomeRootContainer = rootView;
    this.video = video;
    this.title = title;
    this.messageTop = messageTop;
    this.instructionsTitle = instructionsTitle;
    this.instructionsStep1Bubble = instructionsStep1Bubble;
    this.instructionsStep1 = instructionsStep1;
    this.instructionsStep2Bubble = instructionsStep2Bubble;
    this.instructionsStep2 = instructionsStep2;
    this.instructionsBottom = instructionsBottom;
    this.buttonFinish = buttonFinish;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the root is added below only when attachToParent is true, and a
    // null parent then makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.bcui_fragment_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Worked example: if messageTop and buttonFinish are both missing, video and title resolve,
    // the messageTop check breaks out, and the exception names messageTop; buttonFinish is never
    // looked up.
    missingId: {
      id = R.id.video;
      // The lookup's return type comes from this assignment, so a view with this id that is not a
      // VideoView fails with a ClassCastException instead of returning null.
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.messageTop;
      TextView messageTop = ViewBindings.findChildViewById(rootView, id);
      if (messageTop == null) {
        break missingId;
      }

      id = R.id.instructionsTitle;
      TextView instructionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (instructionsTitle == null) {
        break missingId;
      }

      // Each bubble is looked up right before its step text, so the check order follows the
      // layout's step pairs: bubble 1, step 1, bubble 2, step 2.
      id = R.id.instructionsStep1Bubble;
      TextView instructionsStep1Bubble = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1Bubble == null) {
        break missingId;
      }

      id = R.id.instructionsStep1;
      TextView instructionsStep1 = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1 == null) {
        break missingId;
      }

      id = R.id.instructionsStep2Bubble;
      TextView instructionsStep2Bubble = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep2Bubble == null) {
        break missingId;
      }

      id = R.id.instructionsStep2;
      TextView instructionsStep2 = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep2 == null) {
        break missingId;
      }

      id = R.id.instructionsBottom;
      TextView instructionsBottom = ViewBindings.findChildViewById(rootView, id);
      if (instructionsBottom == null) {
        break missingId;
      }

      id = R.id.buttonFinish;
      Button buttonFinish = ViewBindings.findChildViewById(rootView, id);
      if (buttonFinish == null) {
        break missingId;
      }

      // The arguments are passed in the constructor's parameter order; several of them are
      // TextViews, so swapping two would still compile but bind the wrong views. The cast needs a
      // ConstraintLayout root.
      return new BcuiFragmentWelcomeBinding((ConstraintLayout) rootView, video, title, messageTop, instructionsTitle, instructionsStep1Bubble, instructionsStep1, instructionsStep2Bubble, instructionsStep2, instructionsBottom, buttonFinish);
    }
    // getResourceName turns the numeric id left by the break into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
