/*
 * Shows checkout preferences as a selectable list, highlighting the one whose id matches a saved
 * id. The selected index is worked out from the ids whenever the list is set, in the constructor
 * or in update. getView uses that index for the text color, the overlay icon and the configure
 * marker on reader items. Reader images are fetched through the injected ImageLoader and sized to
 * the overlay, waiting for layout when the overlay has no height yet.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.List;

import javax.inject.Inject;

public class PaymentSettingAdapter extends BaseAdapter
{
    @Inject
    ImageLoader mImageLoader;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final int mDefaultTextColor;
    private final int mSelectedTextColor;
    private List<CheckoutPreference> mPreferences;
    private int mSelectedIndex;


    public PaymentSettingAdapter(final Context context, final List<CheckoutPreference> preferences, final int savedCheckoutPreferenceId)
    {
        // Fills mImageLoader, which loadReaderImage needs for every row.
        CoreState.Instance().inject(this);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferences = preferences;
        mDefaultTextColor = context.getResources().getColor(R.color.sumup_dark_grey);
        mSelectedTextColor = context.getResources().getColor(R.color.sumup_highlight);
        // Must come after mPreferences is assigned, since the lookup walks the list through
        // getCount and getItemId.
        mSelectedIndex = findItemIndexById(savedCheckoutPreferenceId);
    }


    public void update(final List<CheckoutPreference> preferences, final int savedCheckoutPreferenceId)
    {
        mPreferences = preferences;
        // Same ordering rule as in the constructor: the list is replaced before the index is
        // recomputed. The result is -1 if the saved id is no longer in the list.
        mSelectedIndex = findItemIndexById(savedCheckoutPreferenceId);

        notifyDataSetChanged();
    }


    @Override
    public int getCount()
    {
        return mPreferences.size();
    }


    @Override
    public CheckoutPreference getItem(final int i)
    {
        return mPreferences.get(i);
    }


    @Override
    public long getItemId(final int i)
    {
        return mPreferences.get(i).getId();
    }


    /**
     * Returns -1 when no preference matches the saved id.
     */
    public int getSelectedIndex()
    {
        return mSelectedIndex;
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final CheckoutPreference item = getItem(position);
        final View view;

        if(convertView == null)
        {
            view = mInflater.inflate(R.layout.item_payment_preference, parent, false);
        }
        else
        {
            view = convertView;
        }

        final TextView textView = (TextView)view.findViewById(R.id.payment_type_name);
        textView.setText(item.getTitle());
        textView.setTextColor(isSelected(position) ? mSelectedTextColor : mDefaultTextColor);

        final ImageView readerOverlayView = (ImageView)view.findViewById(R.id.selected_reader_overlay);
        final ImageView readerImage = (ImageView)view.findViewById(R.id.payment_type_image);
        // Layouts without an image view skip loading but still get the overlay handling below.
        if(readerImage != null)
        {
            loadReaderImage(item, readerImage, readerOverlayView);
        }

        readerOverlayView.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        final boolean isReaderItem = item.includesPinPlusGmx() || item.includesPinPlusAir() || item.includesMiuraAdyenReader();
        // Two layout shapes are handled. Without a separate configurable view, the overlay icon
        // itself becomes a settings cog for a selected reader and a checkmark otherwise. With one,
        // that view is shown only for a selected reader.
        if(view.findViewById(R.id.selected_reader_configurable) == null)
        {
            ((ImageView)view.findViewById(R.id.selected_reader_overlay)).setImageResource(isSelected(position) && isReaderItem ? R.drawable.settings_cog : R.drawable.ic_checkmark_blue);
        }
        else
        {
            view.findViewById(R.id.selected_reader_configurable).setVisibility(isSelected(position) && isReaderItem ? View.VISIBLE : View.GONE);
        }

        return view;
    }


    private boolean isSelected(int position)
    {
        return position == mSelectedIndex;
    }


    private void loadReaderImage(final CheckoutPreference preference, final ImageView imageView, final ImageView readerOverlayView)
    {
        // A recycled row may still have a load running for an earlier preference. Cancelling it
        // first keeps that image from landing on this row, and the placeholder shows until the new
        // image arrives.
        mImageLoader.cancelDisplayTask(imageView);
        imageView.setImageResource(R.drawable.placeholder_payment);

        if(preference.getImages() != null)
        {
            final String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(mContext, preference.getImages());
            // Only URLs starting with http are loaded. Anything else keeps the placeholder.
            if(imageUrl != null && imageUrl.startsWith("http"))
            {
                if(readerOverlayView.getHeight() != 0)
                {
                    displayImage(imageUrl, imageView, readerOverlayView);
                }
                else
                {
                    // Wait for the overlay to be laid out so its size is known
                    readerOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onGlobalLayout()
                        {
                            displayImage(imageUrl, imageView, readerOverlayView);

                            // The listener is removed after its first callback so the image loads
                            // once, not on every later layout pass.
                            readerOverlayView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            }
        }
    }


    private void displayImage(final String imageUrl, final ImageView imageView, final ImageView readerOverlayView)
    {
        // Sizes the image to the overlay so the two line up. The FrameLayout params assume the
        // image sits in a FrameLayout.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(readerOverlayView.getWidth(), readerOverlayView.getHeight()));
        mImageLoader.displayImage(imageUrl, imageView);
    }


    /**
     * Linear scan by id that returns the first match. For example, ids 3, 7, 9 with saved id 7
     * give 1, while saved id 5 gives -1, so isSelected is false for every row.
     */
    private int findItemIndexById(final int savedCheckoutPreferenceId)
    {
        for(int i = 0; i < getCount(); i++)
        {
            if(getItemId(i) == savedCheckoutPreferenceId)
            {
                return i;
            }
        }

        return -1;
    }
}
