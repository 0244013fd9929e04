/*
 * Lists the choices from a server-driven screen so the user can pick one. Picking an item posts an
 * EmvUserActionEvent SELECTION carrying that button's directive and pops the back stack; Cancel
 * posts a CANCEL event and performs a back press. The title, info text and cancel label also come
 * from the screen data.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.ApplicationAdapter;

import icepick.Icepick;
import icepick.State;

public class ApplicationSelectionFragment extends CheckoutFragment {

    private ListView mApplicationList;
    private Button mCancel;
    private TextView mEmptyListNotice;

    /**
     * Package-private so the builder and the generated Icepick class can assign it.
     */
    @State
    Screen mScreenData;

    public static ApplicationSelectionFragment newInstance(Screen screenData) {
        return ApplicationSelectionFragmentBuilder.newApplicationSelectionFragment(screenData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore runs before argument injection, so the value from the arguments is what
        // mScreenData finally holds.
        Icepick.restoreInstanceState(this, savedInstanceState);
        ApplicationSelectionFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_aplication_selection, container, false);
        mCancel = (Button) contentView.findViewById(R.id.button_cancel);
        mApplicationList = (ListView) contentView.findViewById(R.id.applications_list);
        mEmptyListNotice = (TextView) contentView.findViewById(R.id.empty_list_notice);
        // These fill steps use the view fields found just above, so they must stay after the
        // lookups.
        fillFragmentTitle();
        fillListWithData();
        fillSupplementaryInfo(contentView);
        return contentView;
    }

    private void fillFragmentTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle((mScreenData.getTitle()));
    }

    private void fillListWithData() {
        // Each adapter row is one of the screen's ButtonData entries, which is why the click
        // handler casts the item back to ButtonData.
        ApplicationAdapter applicationAdapter = new ApplicationAdapter(getActivity(), mScreenData.getButtons());
        mApplicationList.setAdapter(applicationAdapter);
        // The notice is hidden only when the list has at least one entry.
        if (!applicationAdapter.isEmpty()) {
            mEmptyListNotice.setVisibility(View.GONE);
        }
        setListeners();
    }

    private void setListeners() {
        mApplicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // List items are the ButtonData objects from the screen. The selected button's
                // directive is posted, then the screen is taken off the back stack.
                ButtonData selectedButton = (ButtonData) mApplicationList.getItemAtPosition(position);
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SELECTION, selectedButton.getDirective()));
                // A selection pops the back stack, while cancel goes through the activity's back
                // press.
                getFragmentManager().popBackStack();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
                getActivity().onBackPressed();
            }
        });
    }

    private void fillSupplementaryInfo(View contentView) {
        ((TextView) contentView.findViewById(R.id.info_panel_text)).setText(
                mScreenData.getSuppInfo("info_text", String.class));
        mCancel.setText(mScreenData.getSuppInfo("cancel_button_text", String.class));
    }

    @Override
    public String getTitle() {
        // Null while no screen data is set, so CheckoutFragment.onResume leaves the activity title
        // alone.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}
