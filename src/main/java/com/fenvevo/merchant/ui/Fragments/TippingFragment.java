/*
 * Builds a plain list with one row per tip rate, zero first and then the user's rates, each
 * labelled with its percentage and the tip it would add. The tip is computed against the order's
 * gross amount as it stands when the view is created. The Screen comes in through the argument
 * bundle and is read in onCreate, so newInstance must be used. A tap stores the tip on the shared
 * order and, if the screen has buttons, posts the first button's directive on the bus.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkout step offering no tip and the merchant's tip rates (fractions of the order amount).
 * Picking one sets the order's tip and posts the directive of the screen's first button.
 */
public class TippingFragment extends CheckoutFragment {
    /**
     * Bundle key under which newInstance stores the Screen and onCreate reads it back.
     */
    private static final String ARG_SCREEN_DATA = "screenData";

    Screen mScreenData;

    /**
     * The Screen travels as a Serializable argument, so the fragment manager can hand it back
     * after the fragment is recreated.
     */
    public static TippingFragment newInstance(Screen screen) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SCREEN_DATA, screen);
        TippingFragment fragment = new TippingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment was built through newInstance, so this line
        // needs that factory.
        mScreenData = (Screen) getArguments().getSerializable(ARG_SCREEN_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_payment_type, container, false);
        final OrderModel order = OrderModel.Instance();
        // Read once here, so the labels and the tip stored on click both use the gross amount at
        // view creation.
        final double amount = order.calculateAmounts().grossAmount();
        // A rate of 0 comes first and stands for no tip.
        final List<Double> rates = new ArrayList<>();
        rates.add(0d);
        rates.addAll(CoreState.Instance().get(UserModel.class).getTipRates());
        List<String> labels = new ArrayList<>();
        for (Double rate : rates) {
            // Label text and the tip stored on click come from the same product; for example, an
            // amount of 20.0 at rate 0.15 shows and later stores a tip of 3.0.
            labels.add(MathUtils.rateToPercentageWithSymbol(rate) + " (" + order.formatAmount(amount * rate) + ")");
        }
        ListView listView = (ListView) view.findViewById(R.id.list_payment_types);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions line up with rates because the labels were built from rates in the
                // same order, so position 0 stores a tip of 0.
                order.setTipAmount(amount * rates.get(position));
                // Without buttons the tip is still stored, but no next screen is requested.
                if (!mScreenData.getButtons().isEmpty()) {
                    CoreState.getBus().post(new ShowCheckoutScreenEvent(mScreenData.getButtons().get(0).getDirective()));
                }
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        // Returns null while no Screen has been read from the arguments yet.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}
