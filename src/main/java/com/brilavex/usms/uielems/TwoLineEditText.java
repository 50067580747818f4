/*
 * Compound input row with a name field, a phone or email field and a clear button, laid out in a
 * two-by-two GridLayout from an inflated layout. When the text watcher is enabled, the clear
 * button follows the phone field: it animates out when the field empties and back in when text
 * appears, with mAnimate marking that the button is hidden and may animate in. Clicks on the
 * button go to an optional ClearListener along with this view, and entryId carries the id of the
 * entry being edited, -1 for a new one. Field texts, flags and the phone error survive state
 * saving through SavedState.
 */
package com.brilavex.usms.uielems;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.brilavex.usms.R;
import com.brilavex.usms.util.Utils;

public class TwoLineEditText extends GridLayout implements TextWatcher {
    private static final int COUNT_COLUMN_ROW = 2;
    private static final int TEXT_EMAIL_ADDRESS = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    /**
     * Child positions the code expects in layout_twoline_et: name field, clear button, phone
     * field, in that order.
     */
    private static final int INDEX_NAME = 0;
    private static final int INDEX_BUTTON = 1;
    private static final int INDEX_PHONE = 2;

    private View mClearButton;
    private EditText mNameET;
    private EditText mPhoneET;
    /**
     * True while the button is hidden and disabled, ready for showClearButton's entry animation;
     * false once it is shown.
     */
    private boolean mAnimate;
    private boolean mAllowEmail;
    private boolean mWatcherEnabled;
    private long mEntryId = -1;

    public TwoLineEditText(Context context, ClearListener clearListener) {
        super(context);
        init(context, clearListener, -1, null, null);
    }

    public TwoLineEditText(Context context, ClearListener clearListener, long id,
                           String name, String number) {
        super(context);
        init(context, clearListener, id, name, number);
    }

    public TwoLineEditText(Context context, AttributeSet as) {
        super(context, as);
        init(context, null, -1, null, null);
    }

    private void init(Context context, final ClearListener clearListener, long entryId,
                      String name, String number) {
        mEntryId = entryId;
        setColumnCount(COUNT_COLUMN_ROW);
        setRowCount(COUNT_COLUMN_ROW);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_twoline_et, this, true);
        final Resources res = context.getResources();
        int padTop = res.getDimensionPixelSize(R.dimen.padding_twoline_et);
        // Vertical padding only, the same dimension at top and bottom.
        setPadding(0, padTop, 0, padTop);
        mClearButton = getChildAt(INDEX_BUTTON);
        // Without a listener no click handler is set, so pressing the button does nothing.
        if (clearListener != null)
            mClearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearListener.onClearClicked(TwoLineEditText.this);
                }
            });
        mNameET = (EditText)getChildAt(INDEX_NAME);
        if (!TextUtils.isEmpty(name))
            mNameET.setText(name);
        mPhoneET = (EditText)getChildAt(INDEX_PHONE);
        if (!TextUtils.isEmpty(number))
            mPhoneET.setText(number);
        // Only the phone field is watched; the name field never affects the clear button.
        mPhoneET.addTextChangedListener(this);
        Utils.expandTouchArea(mClearButton);
    }

    public long getEntryId() {
        return mEntryId;
    }

    public EditText getNameET() {
        return mNameET;
    }

    public EditText getPhoneET() {
        return mPhoneET;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.allowEmail = mAllowEmail;
        savedState.entryId = mEntryId;
        savedState.animate = mAnimate;
        savedState.watcherEnabled = mWatcherEnabled;
        // An empty name or phone is stored as null, which restoring turns back into empty text
        // through setText.
        final String name = mNameET.getText().toString();
        if (!TextUtils.isEmpty(name))
            savedState.name = name;
        final String phone = mPhoneET.getText().toString();
        if (!TextUtils.isEmpty(phone))
            savedState.phone = phone;
        // Only the error text is kept, as a plain string.
        if (mPhoneET.getError() != null)
            savedState.error = mPhoneET.getError().toString();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mAllowEmail = savedState.allowEmail;
            // Input type and hint are not in the super state, so they are reapplied from the
            // restored email flag.
            initPhoneET();

            mEntryId = savedState.entryId;
            mAnimate = savedState.animate;
            // The watcher flag is restored before the texts, so setting the phone text can already
            // show or hide the button through afterTextChanged.
            mWatcherEnabled = savedState.watcherEnabled;
            mNameET.setText(savedState.name);
            mPhoneET.setText(savedState.phone);
            // The inflated button starts visible, so a button saved as hidden is hidden again
            // here, ending invisible and disabled.
            if (mAnimate)
                hideClearButton();
            if (savedState.error != null)
                mPhoneET.setError(savedState.error);
        } else super.onRestoreInstanceState(state);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: typing the first character gives length 1 and shows the button; deleting the
        // last one gives 0 and starts the hide animation.
        if (mWatcherEnabled) {
            if (s.length() > 0) showClearButton();
            else hideClearButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Changes the button at once, without animation; hiding sets mAnimate so a later
     * showClearButton animates it in.
     */
    public void setClearHidden(boolean isHidden) {
        if (isHidden) {
            mClearButton.setVisibility(INVISIBLE);
            mClearButton.setEnabled(false);
            mAnimate = true;
        } else {
            mClearButton.setVisibility(VISIBLE);
            mClearButton.setEnabled(true);
            // Undoes the faded, shrunken look that a finished hide animation leaves.
            ViewHelper.setAlpha(mClearButton, 1);
            ViewHelper.setScaleX(mClearButton, 1);
            ViewHelper.setScaleY(mClearButton, 1);
        }
    }

    /**
     * Runs even when the button is already hidden. mAnimate only turns true when the 200 ms
     * animation ends, so a showClearButton call arriving before then does nothing; text typed
     * meanwhile shows the button again once the animation ends.
     */
    public void hideClearButton() {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether
                (
                        ObjectAnimator.ofFloat(mClearButton, "scaleX", 1, 0.2f),
                        ObjectAnimator.ofFloat(mClearButton, "scaleY", 1, 0.2f),
                        ObjectAnimator.ofFloat(mClearButton, "alpha", 1, 0)
                );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the button's grid cell, so the fields do not shift when it
                // hides.
                mClearButton.setVisibility(INVISIBLE);
                mClearButton.setEnabled(false);
                mAnimate = true;
                if (mWatcherEnabled && mPhoneET.length() > 0)
                    showClearButton();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        animatorSet.setDuration(200).start();
    }

    public void showClearButton() {
        // The guard keeps the entry animation from replaying on every keystroke while the button
        // is already shown.
        if (mAnimate) {
            mClearButton.setVisibility(VISIBLE);
            mClearButton.setEnabled(true);
            mAnimate = false;
            final AnimatorSet animatorSet = new AnimatorSet();
            // The button spins in from -270 degrees while growing from half size and fading in,
            // over 300 ms.
            animatorSet.playTogether
                    (
                            ObjectAnimator.ofFloat(mClearButton, "rotation", -270, 0),
                            ObjectAnimator.ofFloat(mClearButton, "scaleX", 0.5f, 1),
                            ObjectAnimator.ofFloat(mClearButton, "scaleY", 0.5f, 1),
                            ObjectAnimator.ofFloat(mClearButton, "alpha", 0, 1)
                    );
            animatorSet.setDuration(300).start();
        }
    }

    /**
     * Enabling matches the button to the current phone text at once, hidden if empty; disabling
     * always leaves it visible and enabled.
     */
    public void setTextWatcherEnabled(boolean enabled) {
        if (enabled) {
            final String number = mPhoneET.getText().toString();
            if (TextUtils.isEmpty(number))
                setClearHidden(true);
            else
                setClearHidden(false);
        } else {
            setClearHidden(false);
        }
        mWatcherEnabled = enabled;
    }

    public void setAllowEmail(boolean allowEmail) {
        mAllowEmail = allowEmail;
        initPhoneET();
    }

    private void initPhoneET() {
        // Email mode uses the text class with the email variation and the email hint; otherwise
        // the phone keypad and the phone hint.
        mPhoneET.setInputType(mAllowEmail ? TEXT_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        mPhoneET.setHint(mAllowEmail ? R.string.hint_device_phone_email : R.string.hint_device_phone);
    }

    private static class SavedState extends BaseSavedState {
        boolean allowEmail;
        long entryId;
        boolean animate;
        boolean watcherEnabled;
        String name;
        String phone;
        String error;

        SavedState(Parcelable state) {
            super(state);
        }

        /**
         * Fields must be read in the exact order writeToParcel writes them: allowEmail, animate,
         * watcherEnabled, entryId, name, phone, error; a new field has to go at the same place in
         * both.
         */
        private SavedState(Parcel in) {
            super(in);
            // readValue returns the Boolean that writeValue boxed, unboxed here into the
            // primitive.
            allowEmail = (Boolean)in.readValue(null);
            animate = (Boolean)in.readValue(null);
            watcherEnabled = (Boolean)in.readValue(null);
            entryId = in.readLong();
            name = in.readString();
            phone = in.readString();
            error = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(allowEmail);
            out.writeValue(animate);
            out.writeValue(watcherEnabled);
            out.writeLong(entryId);
            out.writeString(name);
            out.writeString(phone);
            out.writeString(error);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Called with the row whose clear button was clicked, so one listener can serve many rows.
     */
    public interface ClearListener {
        void onClearClicked(TwoLineEditText view);
    }
}
