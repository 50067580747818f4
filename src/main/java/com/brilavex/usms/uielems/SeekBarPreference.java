/*
 * Keeps one int preference in step with a SeekBar. The value comes from storage or from
 * android:defaultValue, onBindView pushes it and the max into the bar, and user drags are stored
 * once the change listener accepts them. Each value shown goes to the label and to an optional
 * extra listener.
 */
package com.brilavex.usms.uielems;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilavex.usms.R;

/**
 * An int preference shown as a slider with a value label. The range is 0 to android:max.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public interface OnSeekBarPreferenceChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser, TextView tv);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMaxValue;
    private int mValue;
    private OnSeekBarPreferenceChangeListener mListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read as a raw android-namespace attribute; without it the range is 0 to 100.
        mMaxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.layout_seekbar_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to the current mValue, 0 for a new instance, when nothing has been stored
            // yet.
            mValue = getPersistedInt(mValue);
        } else {
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The listener is detached while max and progress are set, so binding does not run
        // onProgressChanged; the label is then filled once with fromUser false.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMaxValue);
        seekBar.setProgress(mValue);
        // The label rides on the bar's tag, so showValue can find it from the SeekBar alone.
        seekBar.setTag(view.findViewById(R.id.seekbar_value));
        seekBar.setOnSeekBarChangeListener(this);
        showValue(seekBar, mValue, false);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        // notifyChanged makes the list rebind the view, which applies the new max.
        notifyChanged();
    }

    public void setOnSeekBarPreferenceChangeListener(OnSeekBarPreferenceChangeListener listener) {
        mListener = listener;
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are stored, and only when callChangeListener accepts them; if it refuses
        // a drag to 7 while 4 is stored, mValue stays 4 while the label still shows 7.
        if (fromUser && callChangeListener(progress)) {
            mValue = progress;
            persistInt(progress);
        }
        showValue(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void showValue(SeekBar seekBar, int progress, boolean fromUser) {
        TextView valueView = (TextView) seekBar.getTag();
        valueView.setText(String.valueOf(progress));
        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser, valueView);
        }
    }
}
