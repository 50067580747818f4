/*
 * Shows a list dialog of phone numbers for one contact name and reports the number the user taps.
 * show packs the title, name and numbers into the arguments and sets the calling fragment as
 * target. onActivityCreated chooses the listener, preferring the target fragment and falling back
 * to the activity. build turns the arguments into a list with a cancel button. Because the data
 * sits in the arguments, it survives when the dialog is recreated.
 */
package com.brilavex.usms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class PhonePickDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "arg_account";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_ARRAY = "arg_array";

    private static final String TAG_DIALOG = "array_dialog";

    // interface used to communicate the happenings here with the activity that creates
    // this dialog or with the one being targeted by setTargetFragment() API
    public interface PhoneSelectedListener {

        public void onPhoneSelected(String name, String phone);
    }

    // listener
    private PhoneSelectedListener mListener;


    public PhonePickDialogFragment() {
    }

    public static void show(Fragment target, String title, String name, String[] phones) {
        // create a new phone pick dialog and set the target
        PhonePickDialogFragment dialog = new PhonePickDialogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        b.putString(ARG_NAME, name);
        b.putStringArray(ARG_ARRAY, phones);
        dialog.setArguments(b);
        // Request code 0 is not checked anywhere here; the target serves only to find the
        // listener.
        dialog.setTargetFragment(target, 0);
        dialog.show(target.getFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set cancelable to false
        setCancelable(false);

        // set up a target or activity listener
        Fragment targetFragment = getTargetFragment();
        // If neither the target nor the activity implements the interface, mListener stays null,
        // list taps do nothing, and only the cancel button closes the dialog.
        if (targetFragment != null && targetFragment instanceof PhoneSelectedListener) {
            mListener = (PhoneSelectedListener) targetFragment;
        } else if (getActivity() instanceof PhoneSelectedListener) {
            mListener = (PhoneSelectedListener) getActivity();
        }

    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        builder.setTitle(args.getString(ARG_TITLE));

        String[] items = args.getStringArray(ARG_ARRAY);
        if (items != null) {
            // The array is copied into an ArrayList because the list from Arrays.asList has a
            // fixed size, and adapter add or remove calls on it would throw
            // UnsupportedOperationException.
            ArrayList<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(items));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_list_item, list);
            builder.setItems(adapter, 0, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                    if (mListener != null) {
                        String s = (String) parent.getItemAtPosition(i);
                        // The name is read from the arguments, not from the list, so every row
                        // reports the same contact name with its own number.
                        mListener.onPhoneSelected(getArguments().getString(ARG_NAME), s);
                        dismiss();
                    }
                }

            });
        }
        // The positive button carries the cancel label and only dismisses; the listener is never
        // called on this path.
        builder.setPositiveButton(R.string.action_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder;
    }

}
