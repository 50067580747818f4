// Small working replacement for the android-styled-dialogs library, which no registry serves:
// a message with positive and negative buttons, reported to an ISimpleDialogListener target
// fragment, else to the activity.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Keeps the message and button text ids in the fragment arguments and reads them back in build. A
 * click reports to the listener and then always dismisses the dialog. The builder has no setter
 * for a title, a target fragment or a request code.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    private static final String TAG = "simple_dialog";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";

    /**
     * The context argument is not used in this stub; text ids stay in the arguments until the
     * dialog is built.
     */
    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(getText(args.getInt(ARG_MESSAGE)));
        }
        if (args.containsKey(ARG_POSITIVE_BUTTON)) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE_BUTTON), reportTo(true));
        }
        if (args.containsKey(ARG_NEGATIVE_BUTTON)) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE_BUTTON), reportTo(false));
        }
        return builder;
    }

    /** Reports a button to the listener, then closes the dialog. */
    private View.OnClickListener reportTo(final boolean positive) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISimpleDialogListener listener = getDialogListener();
                // Without a target fragment, getTargetRequestCode gives 0 here, because nothing in
                // this stub sets a request code.
                if (listener != null && positive) {
                    listener.onPositiveButtonClicked(getTargetRequestCode());
                } else if (listener != null) {
                    listener.onNegativeButtonClicked(getTargetRequestCode());
                }
                dismiss();
            }
        };
    }

    private ISimpleDialogListener getDialogListener() {
        if (getTargetFragment() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getTargetFragment();
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    public static class SimpleDialogBuilder {
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();

        SimpleDialogBuilder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setMessage(int messageId) {
            mArgs.putInt(ARG_MESSAGE, messageId);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            mArgs.putInt(ARG_POSITIVE_BUTTON, textId);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textId) {
            mArgs.putInt(ARG_NEGATIVE_BUTTON, textId);
            return this;
        }

        public DialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            fragment.show(mFragmentManager, TAG);
            return fragment;
        }
    }
}
