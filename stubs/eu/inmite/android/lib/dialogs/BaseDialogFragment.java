// Small working replacement for the android-styled-dialogs library, which no registry serves:
// a support DialogFragment whose subclass fills a Builder (title, message, view or item list,
// buttons) that becomes a real AlertDialog.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Fills a fresh Builder through the subclass's build on each onCreateDialog and turns it into the
 * dialog. An item list replaces any view set with setView. Button listeners are attached after the
 * dialog is created, so a click closes it only if the listener does so itself.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build(new Builder(getActivity())).create();
    }

    protected abstract Builder build(Builder builder);

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private ListAdapter mItems;
        private int mCheckedItem;
        private AdapterView.OnItemClickListener mItemClickListener;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setItems(ListAdapter adapter, int checkedItem,
                AdapterView.OnItemClickListener listener) {
            mItems = adapter;
            mCheckedItem = checkedItem;
            mItemClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mTitle)
                    .setMessage(mMessage).setView(mView);
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mItems);
                list.setSelection(mCheckedItem);
                list.setOnItemClickListener(mItemClickListener);
                builder.setView(list);
            }
            if (mPositiveText != null) {
                builder.setPositiveButton(mPositiveText, null);
            }
            if (mNegativeText != null) {
                builder.setNegativeButton(mNegativeText, null);
            }
            AlertDialog dialog = builder.create();
            // Creating the dialog now makes its buttons, whose clicks go to the given listeners
            // instead of closing the dialog.
            dialog.create();
            if (mPositiveListener != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(mPositiveListener);
            }
            if (mNegativeListener != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(mNegativeListener);
            }
            return dialog;
        }
    }
}
