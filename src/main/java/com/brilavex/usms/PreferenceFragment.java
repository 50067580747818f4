/*
 * Hosts an android.preference hierarchy in a support-library Fragment. onCreate makes the
 * PreferenceManager, onCreateView supplies a bare ListView, and addPreferencesFromResource
 * inflates into a screen that is bound to that list once both exist. Resources may be added before
 * or after the view is created, because binding is tried from onActivityCreated and again after
 * every add.
 */
package com.brilavex.usms;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support Fragment that shows a preference hierarchy in a list, stored in the default shared
 * preferences.
 */
public class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // With the list dropped, a resource added while no view exists is inflated but not bound
        // until the next onActivityCreated.
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Passing the current screen as the root merges each later resource into the same
        // hierarchy; on the first call it is null and a new screen is made.
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId,
                mPreferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        // Null until a resource has been added.
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
