/*
 * Shows preferences inflated from an XML resource. The resource id is passed to getInstance and
 * kept in the fragment arguments, so onCreate reloads the same resource after the system recreates
 * the fragment.
 */
package com.brilavex.usms;

import android.os.Bundle;

public class SettingsFragment extends PreferenceFragment {

    private static final String ARG_PREFS_RES = "arg_prefs_res";

    public static SettingsFragment getInstance(int prefsRes) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle b = new Bundle(1);
        b.putInt(ARG_PREFS_RES, prefsRes);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getArguments().getInt(ARG_PREFS_RES));
    }
}
