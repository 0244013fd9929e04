/*
 * Shows the paired terminals as pages in a setup pager, with a left button that starts a new
 * connection attempt. onCreate reads the terminal list from the builder arguments, and
 * createInstructionView builds the adapter over that list. updateMiuraTerminals later swaps the
 * list that the adapter uses.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.SetupPagerView;

import java.util.ArrayList;
import java.util.List;

public class MiuraPairedDeviceListFragment extends MiuraSetupFragment {

    /**
     * Package-private so the arguments builder can assign it from onCreate.
     */
    ArrayList<MiuraTerminal> mMiuraTerminals;

    protected SetupPagerView mSetupPagerView;
    private MiuraTerminalPagerAdapter mMiuraTerminalPagerAdapter;

    public static MiuraPairedDeviceListFragment newInstance(ArrayList<MiuraTerminal> miuraOverlaySteps) {
        return MiuraPairedDeviceListFragmentBuilder.newMiuraPairedDeviceListFragment(miuraOverlaySteps);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiuraPairedDeviceListFragmentBuilder.injectArguments(this);
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_setup_pager, container, false);

        mSetupPagerView = (SetupPagerView) view.findViewById(R.id.setup_pager);

        FragmentManager fragmentManager = getChildFragmentManager();
        // This fragment's child fragment manager owns the page fragments.
        mMiuraTerminalPagerAdapter = new MiuraTerminalPagerAdapter(fragmentManager, mMiuraTerminals);
        mSetupPagerView.setAdapter(mMiuraTerminalPagerAdapter);

        return view;
    }

    /**
     * Requires createInstructionView to have run first, since the adapter is created there. Only
     * the adapter's list changes, and mMiuraTerminals keeps the list from the arguments. Setting
     * the same adapter again makes the pager rebuild its pages.
     */
    public void updateMiuraTerminals(final List<MiuraTerminal> miuraTerminals) {
        mMiuraTerminalPagerAdapter.setMiuraTerminals(miuraTerminals);
        mSetupPagerView.setAdapter(mMiuraTerminalPagerAdapter);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_miura_setup_add_terminal;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Passes false to the superclass's connection attempt.
        attemptConnection(false);
    }

    /**
     * Page count, page titles and page fragments all come from its own terminal list, one entry
     * per position.
     */
    public class MiuraTerminalPagerAdapter extends SetupPagerView.StepAdapter {

        private List<MiuraTerminal> mMiuraTerminals;

        public MiuraTerminalPagerAdapter(FragmentManager fm, ArrayList<MiuraTerminal> miuraTerminals) {
            super(fm);
            mMiuraTerminals = miuraTerminals;
        }

        @Override
        public String getText(int position) {
            return mMiuraTerminals.get(position).getName();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new page fragment for the terminal at this position each time the pager
            // asks for one.
            return MiuraTerminalPageFragment.newInstance(mMiuraTerminals.get(position));
        }

        @Override
        public int getCount() {
            return mMiuraTerminals.size();
        }

        /**
         * Replaces the list and notifies the pager so that the count and titles are read again.
         */
        private void setMiuraTerminals(List<MiuraTerminal> miuraTerminals) {
            this.mMiuraTerminals = miuraTerminals;
            notifyDataSetChanged();
        }
    }
}
