package com.brilavex.usms.uielems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports every selection, also of the item already shown. Selections are
 * reported as they are made, so a caller can ignore the ones it makes itself.
 */
public class CustomSpinner extends Spinner {

    public interface CustomOnItemSelectedListener {
        void onItemSelected(int pos);
    }

    private CustomOnItemSelectedListener mListener;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomOnItemSelectedListener(CustomOnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        reportSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        reportSelection(position);
    }

    private void reportSelection(int position) {
        if (mListener != null) {
            mListener.onItemSelected(position);
        }
    }
}
