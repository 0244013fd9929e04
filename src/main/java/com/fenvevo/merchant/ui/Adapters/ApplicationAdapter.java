/*
 * Lists server-provided buttons in a ListView, one row per ButtonData, showing its name.
 * inflateView inflates each row once and stores an ApplicationHolder in the view's tag. getView
 * reuses recycled rows and only reads the holder back to set the text.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.ButtonData;

import java.util.List;

public class ApplicationAdapter extends BaseAdapter
{
    private Activity mActivity;
    private List<ButtonData> mButtons;

    public ApplicationAdapter(Activity activity, List<ButtonData> buttons)
    {
        mActivity = activity;
        mButtons = buttons;
    }

    @Override
    public int getCount() {
        return mButtons.size();
    }

    @Override
    public Object getItem(int position) {
        return mButtons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ButtonData button = mButtons.get(position);

        ApplicationHolder holder;
        if (convertView == null) {
            convertView = inflateView();
        }

        // Fresh and recycled rows both carry the holder set in inflateView, so this cast holds as
        // long as the list passes back only this adapter's rows.
        holder = (ApplicationHolder) convertView.getTag();
        holder.mApplicationName.setText(button.getName());

        return convertView;
    }

    private View inflateView() {
        ApplicationHolder holder = new ApplicationHolder();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // With no parent given, the root layout params from the XML are not applied; the list
        // supplies its own.
        View convertView = inflater.inflate(R.layout.adapter_application, null);
        holder.mApplicationName = (TextView)convertView.findViewById(R.id.application_name);
        convertView.setTag(holder);

        return convertView;
    }

    protected static class ApplicationHolder {
        protected TextView mApplicationName;
    }
}
