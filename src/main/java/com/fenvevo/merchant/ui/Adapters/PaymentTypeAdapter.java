/*
 * Lists payment type buttons with a name and an image, and makes disabled buttons unclickable.
 * Images come from a map keyed by each button's ref; each entry is itself a map from which
 * BitmapUtils picks a URL suited to the screen. The injected ImageLoader fetches http URLs. A
 * missing map or entry, or any other URL, falls back to the placeholder.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PaymentTypeAdapter extends BaseAdapter
{
    @Inject
    ImageLoader mImageLoader;

    private final Context mContext;
    private final List<ButtonData> mButtons;
    private final Map<String, Object> mImages;


    public PaymentTypeAdapter(final Context context, final List<ButtonData> buttons, final Map<String, Object> images)
    {
        // The image loader must be injected before any row is drawn, since setImage uses it.
        CoreState.Instance().inject(this);

        mContext = context;
        mButtons = buttons;
        mImages = images;
    }

    
    @Override
    public int getCount()
    {
        return mButtons.size();
    }

    
    @Override
    public Object getItem(final int position)
    {
        return mButtons.get(position);
    }

    
    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    
    @Override
    public boolean isEnabled(int position)
    {
        final ButtonData button = (ButtonData)getItem(position);
        // ListView asks this to decide whether a row can be clicked, so disabled buttons ignore
        // taps.
        return !button.isDisabled();
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup viewGroup)
    {
        final ButtonData buttonData = (ButtonData)getItem(position);

        final View view;
        if(convertView == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_choose_payment_type, viewGroup, false);
        }
        else
        {
            view = convertView;
        }

        final ViewGroup viewGroupToSetEnabledState = (ViewGroup)view.findViewById(R.id.payment_type_layout);
        final ImageView paymentTypeImage = (ImageView)view.findViewById(R.id.payment_type_image);
        final TextView paymentTypeName = (TextView)view.findViewById(R.id.payment_type_name);

        setImage(paymentTypeImage, buttonData);
        paymentTypeName.setText(buttonData.getName());

        // The same flag is applied to the row layout so its appearance follows the clickable
        // state.
        viewGroupToSetEnabledState.setEnabled(isEnabled(position));

        return view;
    }


    private void setImage(final ImageView paymentTypeImage, final ButtonData buttonData)
    {
        // Stops any load still pending for this recycled view so an earlier button's image cannot
        // replace this one.
        mImageLoader.cancelDisplayTask(paymentTypeImage);
        if(mImages != null)
        {
            @SuppressWarnings("unchecked")
            Map imageMap = (Map)mImages.get(buttonData.getRef());
            if(imageMap != null)
            {
                final String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(mContext, imageMap);
                if(imageUrl != null && imageUrl.startsWith("http"))
                {
                    mImageLoader.displayImage(imageUrl, paymentTypeImage);
                    // Returns early so the placeholder below is set only when no image was
                    // requested.
                    return;
                }
            }
        }

        paymentTypeImage.setImageResource(R.drawable.placeholder_payment);
    }

}
