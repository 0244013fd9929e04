/*
 * Shows a web page loaded from the screen's URL, a continue button bound to the screen's first
 * button, and an optional switch. The page loads in onResume with a WebViewClient that hides the
 * spinner when loading finishes; onPause detaches that client. The continue button posts a
 * ShowCheckoutScreenEvent with its directive, and each switch toggle posts a
 * SendMerchantTutorialUpdateEvent carrying the switch's ref and new value. mScreenData comes from
 * the arguments through InformationFragmentBuilder and is also saved and restored with Icepick.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.WebViewUtils;

import icepick.Icepick;
import icepick.State;

public class InformationFragment extends CheckoutFragment implements CompoundButton.OnCheckedChangeListener {

    @State
    Screen mScreenData;

    /**
     * Set in onCreateView, so onPause checks it for null before use.
     */
    private WebView mWebView;

    public static Fragment newInstance(Screen screen) {
        return InformationFragmentBuilder.newInformationFragment(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        InformationFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_information, container, false);
        mWebView = (WebView) view.findViewById(R.id.webview);
        // JavaScript is enabled so the loaded page's scripts can run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        setUpContinueButton(view);
        setUpSwitchControl(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is shown before every load and hidden again by
        // TinyWebViewClient.onPageFinished.
        setProgressSpinnerVisible(true);
        // A fresh client is installed on each resume because onPause removed the previous one.
        mWebView.setWebViewClient(new TinyWebViewClient());
        // The page is reloaded on every resume, sending the extra headers from WebViewUtils.
        mWebView.loadUrl(mScreenData.getUrl(), WebViewUtils.getSumUpHeader());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // With the client removed, onPageFinished no longer reaches this fragment while it is
            // paused.
            mWebView.setWebViewClient(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    private void setUpContinueButton(View view) {
        // Assumes the screen has at least one button; an empty list throws
        // IndexOutOfBoundsException here.
        final ButtonData buttonData = mScreenData.getButtons().get(0);
        Button continueButton = (Button) view.findViewById(R.id.continue_btn);
        continueButton.setText(buttonData.getName());
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoreState.getBus().post(new ShowCheckoutScreenEvent(buttonData.getDirective()));
            }
        });
    }

    private void setUpSwitchControl(View view) {
        // With no switch control the whole switch row is hidden.
        if (!mScreenData.hasSwitchControl()) {
            view.findViewById(R.id.switch_control_root).setVisibility(View.GONE);
        } else {
            TextView switchControlText = (TextView) view.findViewById(R.id.switch_control_text);
            switchControlText.setText(mScreenData.getSwitchControl().getText());
            CompoundButton switchControl = (CompoundButton) view.findViewById(R.id.switch_control);
            // The default is set before the listener is attached, so the initial value does not
            // post an update event.
            switchControl.setChecked(mScreenData.getSwitchControl().getDefaultValue());
            switchControl.setOnCheckedChangeListener(this);
        }
    }

    private void setProgressSpinnerVisible(boolean visible) {
        // getView() must be non-null, so this is only called from onResume and the page-finished
        // callback.
        getView().findViewById(R.id.webview_spinner).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle posts an update immediately.
        Params input = gatherInput(isChecked);
        Directive directive = mScreenData.getSwitchControl().getDirective();
        CoreState.getBus().post(new SendMerchantTutorialUpdateEvent(directive, null, input));
    }

    /**
     * Packs the switch's ref and its new checked value into the parameters sent with the
     * directive.
     */
    private Params gatherInput(boolean value) {

        Params input = new Params();
        input.put(Params.Key.SWITCH_REF, mScreenData.getSwitchControl().getRef());
        input.put(Params.Key.SWITCH_VALUE, value);

        return input;
    }

    @Override
    public String getTitle() {
        return mScreenData!=null ? mScreenData.getTitle() : null;
    }

    /**
     * Its only job is to hide the loading spinner once the page has finished loading.
     */
    private class TinyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressSpinnerVisible(false);
        }
    }
}
