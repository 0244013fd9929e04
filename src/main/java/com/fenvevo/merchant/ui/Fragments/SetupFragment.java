package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvevo.merchant.R;

/**
 * Abstract fragment for displaying step by step instruction.
 */
public abstract class SetupFragment extends Fragment {

  /**
   * Returned as button text resource to indicate that the button is not shown.
   */
  protected static final int NO_SUCH_RESOURCE = -1;
  private ViewGroup mButtonContainer;
  private View mInstructionView;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setup, container, false);
    // A null instruction view is allowed, and the instructions container then stays empty.
    mInstructionView = createInstructionView(container);
    if (mInstructionView != null) {
      ViewGroup instructionsContainer = (ViewGroup) view.findViewById(R.id.container_instructions);
      instructionsContainer.addView(mInstructionView);
    }
    // Must be looked up before any button is inflated, because getButton uses this container as
    // the layout parent.
    mButtonContainer = (ViewGroup) view.findViewById(R.id.container_buttons);

    int leftButtonText = getLeftButtonText();
    // NO_SUCH_RESOURCE means the subclass hides this button. The left button is added before the
    // right one, so it always comes first in the container.
    if (leftButtonText != NO_SUCH_RESOURCE) {
      Button button = getButton(getLeftButtonLayout());
      button.setText(leftButtonText);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleLeftButtonClick();
        }
      });
      mButtonContainer.addView(button);
    }

    int rightButtonText = getRightButtonText();
    if (rightButtonText != NO_SUCH_RESOURCE) {
      Button button = getButton(getRightButtonLayout());
      button.setText(rightButtonText);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleRightButtonClick();
        }
      });
      mButtonContainer.addView(button);
    }
    return view;
  }

  private Button getButton(int buttonLayout) {
    // Inflating against the container with attachToRoot false gives the button the container's
    // layout params without adding it. The caller adds it. This needs the fragment attached to an
    // activity.
    return (Button) getActivity().getLayoutInflater().inflate(buttonLayout, mButtonContainer, false);
  }

  /**
   * Subclasses define instruction view.
   * This view should be used to provide the instructions. Clients can access
   * this view by calling {@link #getInstructionView()}.
   *
   * @return instruction view.
   */
  protected abstract View createInstructionView(ViewGroup container);

  /**
   * @return the instruction view, or null if {@link #createInstructionView(ViewGroup)}
   * returned null.
   */
  protected View getInstructionView() {
    // Also null until onCreateView has run.
    return mInstructionView;
  }

  /**
   * @return resource id of left button text for current step.
   */
  protected int getLeftButtonText() {
    return NO_SUCH_RESOURCE;
  }

  /**
   * Called when the left button on the screen is clicked. The default
   * implementation does nothing, so subclasses should override if any action
   * is needed.
   */
  protected void handleLeftButtonClick() {
  }

  /**
   * @return resource id of left button layout for current step.
   * The layout will be inflated using the fragment's activity layout inflater.
   */
  protected int getLeftButtonLayout() {
    return R.layout.button_setup_primary;
  }

  /**
   * @return resource id of right button text for current step.
   */
  protected int getRightButtonText() {
    return NO_SUCH_RESOURCE;
  }

  /**
   * Called when the right button on the screen is clicked. The default
   * implementation does nothing, so subclasses should override if any action is
   * needed.
   */
  protected void handleRightButtonClick() {
  }

  /**
   * @return resource id of right button layout for current step.
   * The layout will be inflated using the fragment's activity layout inflater.
   */
  protected int getRightButtonLayout() {
    return R.layout.button_setup_primary;
  }

  /**
   * If the device has telephony support, return the call support
   * button text.
   * If the device doesn't have a phone to call, it will return -1 to exclude
   * that button.
   *
   * @param activity activity to check for telephony feature.
   */
  protected static int getPhoneButtonTextOrDisable(Activity activity) {
    // The NO_SUCH_RESOURCE result plugs straight into getLeftButtonText or getRightButtonText, so
    // devices without telephony never show a call button.
    if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      return R.string.pp_btn_call_support;
    } else {
      return NO_SUCH_RESOURCE;
    }
  }
}
