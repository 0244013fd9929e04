/*
 * Picks and shows an icon for typed input from a list of Accessory entries. At construction it
 * injects the ImageLoader, maps each accessory that has multi-resolution images to one URL for the
 * screen, and chooses a default among those without a regex. Each call to updateDrawableForInput
 * tests the accessory patterns against the input and loads the chosen icon into the ImageView.
 */
package com.fenvevo.merchant.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CardIconUpdater {
  private final List<Accessory> mAccessories;

  @Inject ImageLoader mImageLoader;

  private Accessory defaultAccessory;
  /**
   * Keys are only the accessories that have an image map, so accessories without images are never
   * displayed.
   */
  private Map<Accessory, String> accessoryIcons;
  private final ImageView mImageView;
  private final Context mContext;

  public CardIconUpdater(Context context, ImageView imageView, List<Accessory> accessories) {
    // Injection must come first, because populateIconView below already needs mImageLoader.
    CoreState.Instance().inject(this);
    mAccessories = accessories;
    mContext = context;
    mImageView = imageView;
    populateIconView();
  }

  private void populateIconView() {
    decodeDrawable();
    setAccessoryIcon(defaultAccessory);
  }

  private void decodeDrawable() {
    accessoryIcons = new HashMap<>();
    for (Accessory accessory : mAccessories) {
      if (accessory.getImageMultiRes() != null) {
        accessoryIcons.put(accessory, getIconUrl(accessory.getImageMultiRes()));
        if (accessory.getRegex() == null) {
          // If several accessories with images lack a regex, the last one in list order becomes
          // the default; it stays null when none qualifies.
          defaultAccessory = accessory;
        }
      }
    }
  }

  private String getIconUrl(Map<String, String> images) {
    return BitmapUtils.getImageUrlForScreenConfiguration(mContext, images);
  }

  // The last accessory whose pattern matches the input wins; otherwise the default is shown.
  public void updateDrawableForInput(String input) {
    Accessory newAccessory = defaultAccessory;
    for (Accessory accessory : mAccessories) {
      if (accessory.getRegexPattern() != null) {
        // Uses find, so a match anywhere in the input counts. With accessories A (image, no regex)
        // and B (regex "^4"), input "4111" selects B and "5" falls back to A. Input must be
        // non-null whenever any pattern exists.
        if (accessory.getRegexPattern().matcher(input).find()) {
          newAccessory = accessory;
        }
      }
    }
    setAccessoryIcon(newAccessory);
  }

  private void setAccessoryIcon(Accessory newAccessory) {
    // An accessory chosen without an image, or a null default, leaves the view and its current
    // image unchanged.
    if (newAccessory != null && accessoryIcons.containsKey(newAccessory)) {
      mImageView.setVisibility(View.VISIBLE);
      String iconUrl = accessoryIcons.get(newAccessory);
      // Only URLs starting with "http" are loaded; otherwise the view is made visible but keeps
      // whatever image it had, and the view is never hidden here.
      if (iconUrl != null && iconUrl.startsWith("http")) {
        mImageLoader.displayImage(iconUrl, mImageView);
      }
    }
  }
}
