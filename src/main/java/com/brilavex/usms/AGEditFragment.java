/*
 * Provides the screen for creating or editing an alarm group. The group has a name, description,
 * color and alert sound, plus a list of SMS device rows, each holding a name and a phone number,
 * or an email address when the SMS gateway setting is on. After setAlarmGroupId, QueryHandler
 * loads an existing group, fills the fields and replaces the starter row with one row per stored
 * device; contacts picked from the address book come back through the same handler and are added
 * as rows, via PhonePickDialogFragment when there is more than one choice. commitChanges validates
 * the rows and hands the group values, the row values and the ids of removed stored rows to
 * AlarmGroupTask, which writes them off the UI thread. The fragment is retained across
 * configuration changes, so row ids, the running task and the chosen color and sound outlive the
 * view that onCreateView rebuilds.
 */
package com.brilavex.usms;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brilavex.usms.ColorPickerFragment.ColorSelectedListener;
import com.brilavex.usms.PhonePickDialogFragment.PhoneSelectedListener;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.io.SmsFilter;
import com.brilavex.usms.uielems.CustomSpinner;
import com.brilavex.usms.uielems.CustomSpinner.CustomOnItemSelectedListener;
import com.brilavex.usms.uielems.TwoLineEditText;
import com.brilavex.usms.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * The fragment which contains the UI for editing of Alarm Groups
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AGEditFragment extends Fragment implements OnClickListener,
        TwoLineEditText.ClearListener, OnPreparedListener,
        CustomOnItemSelectedListener, ColorSelectedListener,
        PhoneSelectedListener {

    /**
     * Length of a sound preview in milliseconds; onPrepared schedules mSoundStopRunnable this long
     * after playback starts.
     */
    private static final long SOUND_PLAY_TIME = 2000;
    /**
     * Spinner position of the entry that opens the audio picker; onItemSelected sends every
     * position past the five built-in sounds there, and a stored sound that is not a number
     * selects it on load.
     */
    private static final int CUSTOM_SOUND_POS = 5;
    private static final int PICK_CONTACT_REQUEST = 1; // The request code
    /**
     * Request codes let onActivityResult tell a contact pick from a sound file pick.
     */
    private static final int PICK_SOUND_FILE_REQUEST = 2;
    private static final String TAG_COLOR_PICKER = "color_picker_dialog";

    private EditText mAlarmGroupNameET;
    private EditText mAlarmGroupDescET;
    private View mAddButton;
    private View mFromContactsButton;
    private View mPickColorButton;
    private IcsLinearLayout mContainerLayout;
    private TwoLineEditText mWatchedChild;
    private CustomSpinner mSpinner;
    /**
     * Guards sound previews: it is false until onResume and is cleared around programmatic
     * setSelection calls, so only a selection made by the user plays a sound.
     */
    private boolean mSpinnerReady;

    private QueryHandler mQueryHandler;
    /**
     * Counter handing out view ids to device rows; it only grows, so ids stay distinct even after
     * rows are removed.
     */
    private int mChildId;
    /**
     * Ids of the device rows in layout order, kept across view recreation (the fragment is
     * retained) so onCreateView can rebuild the same number of rows with the same ids.
     */
    private ArrayList<Integer> mViewIds = new ArrayList<Integer>();
    private SmsFilter mSmsFilter;

    /**
     * Matches a whole phone number in three parts: an optional "+" country code, an optional
     * parenthesised area code, then digits that may be separated by dashes, spaces or dots. For
     * example "+1 (555) 123-4567" matches as "+1 ", "(555) " and "123-4567", while "12" fails
     * because the last part needs at least three characters.
     */
    public static final Pattern PHONE = Pattern
            .compile("(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])");
    private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

    /**
     * -1 marks a new group; AlarmGroupTask then inserts instead of updating.
     */
    private long mAlarmGroupId = -1;
    private AlarmGroupTask mAlarmGroupTask;
    /**
     * Database ids of stored device rows the user removed; they become delete operations in the
     * next save batch.
     */
    private ArrayList<Long> mPendingDeletes = new ArrayList<Long>();

    // color for the group
    private int mAGColor = 0;

    /**
     * Either the spinner position of a built-in sound as text ("0" to "4") or the string of a
     * picked content URI; the load path tells them apart with Integer.parseInt.
     */
    private String mSoundUriString = "0";
    private MediaPlayer mPlayer;

    // Option to allow email addresses
    private boolean allowEmail = false;

    /**
     * Created on the UI thread, so the delayed stop of a sound preview runs there too.
     */
    private Handler mHandler = new Handler();

    /**
     * Attached only to the phone field of a lone device row: the add button appears once that
     * field has text and hides again when it is emptied, so a second row cannot be added while the
     * only one is blank.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The visibility check avoids setting VISIBLE again on every keystroke.
            if (s.length() > 0 && mAddButton.getVisibility() != View.VISIBLE)
                mAddButton.setVisibility(View.VISIBLE);
            else if (s.length() == 0)
                mAddButton.setVisibility(View.GONE);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as mViewIds, mChildId, mAlarmGroupTask, mAGColor and mSoundUriString
        // across configuration changes; only the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_alarm_group_edit,
                container, false);
        mContainerLayout = (IcsLinearLayout) layout
                .findViewById(R.id.extendable_layout);
        // Must run after mContainerLayout is found; rows added later are animated by this
        // transition.
        initTransition();

        mAlarmGroupNameET = (EditText) layout.findViewById(R.id.group_name);
        mAlarmGroupNameET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears an earlier "name empty" error from checkForErrors as soon as the user
                // types the first character.
                if (s.length() == 1)
                    mAlarmGroupNameET.setError(null);
            }

        });

        mAlarmGroupDescET = (EditText) layout
                .findViewById(R.id.group_description);

        mPickColorButton = layout.findViewById(R.id.pick_color);
        Utils.expandTouchArea(mPickColorButton);
        mPickColorButton.setOnClickListener(this);

        mAddButton = mContainerLayout.findViewById(R.id.add_device);
        mAddButton.setOnClickListener(this);

        mFromContactsButton = mContainerLayout
                .findViewById(R.id.add_from_contacts);
        mFromContactsButton.setOnClickListener(this);

        mSpinner = (CustomSpinner) layout.findViewById(R.id.pick_sound);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.spinner_sound_items,
                R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setCustomOnItemSelectedListener(this);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // allowEmail must be read before any row is created, because addSmsDevice passes it to
        // every row.
        allowEmail = prefs.getBoolean(SettingsActivity.KEY_SMS_GATEWAYS, false);

        // An empty list means a fresh screen: one starter row is created with its clear button
        // hidden, since a single row is never removed. Otherwise the rows from before the
        // configuration change are rebuilt with their old ids.
        if (mViewIds.isEmpty()) {
            int viewId = mChildId;
            mViewIds.add(mChildId++);
            TwoLineEditText view = addSmsDevice(viewId);
            view.setAllowEmail(allowEmail);
            view.setClearHidden(true);
            view.setTextWatcherEnabled(true);
        } else {
            for (int viewId : mViewIds)
                addSmsDevice(viewId);
        }

        // Move the text watcher to the only two line view, if there is just one
        assignTextWatcher();

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AudioManager manager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        // Sets the music stream to half its maximum before any preview plays; for example a
        // maximum of 15 gives 7 after integer division.
        int volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);

        mSmsFilter = new SmsFilter(getActivity());

        mQueryHandler = new QueryHandler(this);

        // 0 means no color chosen or loaded yet, so the app accent color is used; a color kept by
        // the retained fragment is reused.
        if (mAGColor == 0)
            mAGColor = getResources().getColor(R.color.accent_usms);

        mAlarmGroupNameET.setTextColor(mAGColor);

        // A save that finished while no activity was attached left its result undelivered; get()
        // on a finished task returns it at once, and showTaskResult shows it now.
        if (mAlarmGroupTask != null
                && mAlarmGroupTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                showTaskResult(mAlarmGroupTask.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked contact URI ends in the contact id. Phone rows are sorted with the
        // super-primary number first. With email addresses allowed, the contact id travels as the
        // cookie, so that the email query follows even for a contact without numbers.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
            long contactId = Long.parseLong(data.getData().getLastPathSegment());
            mQueryHandler.startQuery(QueryHandler.TOKEN_PHONE, allowEmail ? contactId : null, Phone.CONTENT_URI,
                    new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                            Phone.NUMBER }, Phone.CONTACT_ID + "=" + contactId,
                    null, Phone.IS_SUPER_PRIMARY + " DESC");

        } else if (requestCode == PICK_SOUND_FILE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Uri soundUri = data.getData();

                // reset() returns the shared player to its idle state so a new data source can be
                // set, even if a built-in sound was prepared before.
                mPlayer.reset();
                try {
                    mPlayer.setDataSource(getActivity(), soundUri);
                    mSoundUriString = soundUri.toString();
                    mPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // mSpinnerReady is cleared around setSelection(0), so falling back to the
                    // first sound does not start a preview; the first sound is stored directly.
                    mSpinnerReady = false;
                    mSpinner.setSelection(0);
                    mSpinnerReady = true;
                    mSoundUriString = "0";
                    Toast.makeText(getActivity(),
                            R.string.toast_unsupported_format,
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // Cancelling the picker also moves the spinner back to position 0 without playing
                // it, and stores the first sound.
                mSpinnerReady = false;
                mSpinner.setSelection(0);
                mSpinnerReady = true;
                mSoundUriString = "0";

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enabled only after the fragment resumes, so the selection restored when the spinner is
        // rebuilt does not play a sound.
        mSpinnerReady = true;

        if (mWatchedChild != null) {
            mWatchedChild.setTextWatcherEnabled(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        mSpinnerReady = false;
        // Drops a pending stop for the current preview; onDestroyView stops and releases the
        // player when the view goes away.
        mHandler.removeCallbacks(mSoundStopRunnable);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        // These loads write into views that are being destroyed, so they are cancelled; the
        // handler is rebuilt in onActivityCreated.
        mQueryHandler.cancelOperation(QueryHandler.TOKEN_ALARM_GROUP);
        mQueryHandler.cancelOperation(QueryHandler.TOKEN_SMS_DEVICE);
        mQueryHandler = null;
    }

    @Override
    public void onClearClicked(TwoLineEditText view) {
        // Two children means one device row plus the trailing add-button child; the last row is
        // emptied instead of removed, so the list never becomes empty.
        if (mContainerLayout.getChildCount() == 2) {
            view.getNameET().setText("");
            view.getPhoneET().setText("");
        } else {
            mContainerLayout.removeView(view);
            // The cast to Integer makes this remove the id by value, not the element at that
            // index.
            mViewIds.remove((Integer) view.getId());
            assignTextWatcher();

            long entryId = view.getEntryId();
            // Only rows loaded from the database carry an entry id; new rows (-1) have nothing to
            // delete.
            if (view.getEntryId() != -1)
                mPendingDeletes.add(entryId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pick_color:
            ColorPickerFragment picker = new ColorPickerFragment();
            picker.setInitialColor(mAGColor);
            // Setting this fragment as target lets the picker report back through onColorSelected.
            picker.setTargetFragment(this, 0);

            picker.show(getFragmentManager(), TAG_COLOR_PICKER);
            break;

        case R.id.add_device:
            // The new row takes the next id from the counter, and the id is recorded so the row is
            // rebuilt after a configuration change.
            int viewId = mChildId;

            mViewIds.add(mChildId++);

            addSmsDevice(viewId);
            assignTextWatcher();
            break;

        case R.id.add_from_contacts:
            Intent contactsIntent = new Intent(Intent.ACTION_PICK,
                    Contacts.CONTENT_URI);
            // Picking a contact comes back in onActivityResult with PICK_CONTACT_REQUEST, which
            // starts the phone number query.
            contactsIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(contactsIntent, PICK_CONTACT_REQUEST);

            break;
        }

    }

    /**
     * Creates an empty device row and inserts it just before the last child, so the add button
     * stays at the bottom.
     */
    private TwoLineEditText addSmsDevice(int viewId) {
        TwoLineEditText view = new TwoLineEditText(getActivity(), this);
        view.setAllowEmail(allowEmail);
        mContainerLayout.addView(view, mContainerLayout.getChildCount() - 1); // child next to add button
        view.setId(viewId);
        return view;
    }

    /**
     * Creates a row that already holds a stored or picked device; entryId is -1 for rows not yet
     * saved.
     */
    private TwoLineEditText addSmsDevice(int viewId, long entryId,
            String devName, String phoneNo) {
        TwoLineEditText view = new TwoLineEditText(getActivity(), this,
                entryId, devName, phoneNo);
        view.setAllowEmail(allowEmail);
        mContainerLayout.addView(view, mContainerLayout.getChildCount() - 1); // child next to add button
        view.setId(viewId);
        return view;
    }

    /**
     * Moves mTextWatcher to the right row after any change in the row count. The previous watched
     * row is always detached first, so the watcher is never attached to two rows.
     */
    private void assignTextWatcher() {
        if (mWatchedChild != null) {
            mWatchedChild.setTextWatcherEnabled(false);
            mWatchedChild.getPhoneET().removeTextChangedListener(mTextWatcher);
        }

        // The container's last child is never a device row; every loop over rows in this class
        // uses this count.
        int count = mContainerLayout.getChildCount() - 1; // exclude add button
        // With one row the add button follows whether its phone field is filled: for example an
        // empty phone field hides the button. With two or more rows the button is always shown.
        if (count == 1) {
            TwoLineEditText child = (TwoLineEditText) mContainerLayout
                    .getChildAt(0);
            mWatchedChild = child;
            mWatchedChild.getPhoneET().addTextChangedListener(mTextWatcher);

            String phoneNo = child.getPhoneET().getText().toString().trim();
            if (TextUtils.isEmpty(phoneNo))
                mAddButton.setVisibility(View.GONE);
            else
                mAddButton.setVisibility(View.VISIBLE);

            child.setTextWatcherEnabled(true);
        } else
            mAddButton.setVisibility(View.VISIBLE);

    }

    /**
     * Loads an existing group into the screen; -1 leaves the starter row for a new group.
     */
    public void setAlarmGroupId(long alarmGroupId) {
        mAlarmGroupId = alarmGroupId;

        // Posting runs the queries later on the UI thread; they use mQueryHandler, which is only
        // created in onActivityCreated.
        mContainerLayout.post(new Runnable() {

            public void run() {
                if (mAlarmGroupId != -1) {
                    // Stored rows then appear without animation; the TOKEN_SMS_DEVICE branch turns
                    // the transition back on after adding them.
                    removeTransition();

                    Uri uri = AlarmManagerContract.getTableUri(
                            "alarm_group",
                            mAlarmGroupId);
                    mQueryHandler.startQuery(QueryHandler.TOKEN_ALARM_GROUP,
                            null, uri, null, null, null, null);

                    uri = AlarmManagerContract
                            .getTableUri("sms_device");
                    // Selects every device row that belongs to this group.
                    String smsDevSelection = "alarm_group_id"
                            + "=" + mAlarmGroupId;
                    mQueryHandler.startQuery(QueryHandler.TOKEN_SMS_DEVICE,
                            null, uri, null, smsDevSelection, null, null);
                }

            }
        });

    }

    /**
     * Validates first; on any error only the error marks are shown and nothing is saved. Otherwise
     * a new AlarmGroupTask is started, and the retained fragment keeps it so its result can still
     * be shown after a configuration change.
     */
    public void commitChanges() {
        final long startTime = SystemClock.uptimeMillis();

        boolean hasErrors = checkForErrors();

        if (!hasErrors) {
            String name = mAlarmGroupNameET.getText().toString().trim();
            String description = mAlarmGroupDescET.getText().toString().trim();

            ContentValues agValues = new ContentValues();
            agValues.put("name", name);
            agValues.put("description", description);
            // The sound is saved in the same form the load path reads back: a position number as
            // text or a URI string.
            agValues.put("sound", mSoundUriString);
            agValues.put("color", mAGColor);

            // Values are collected on the UI thread because the task must not touch views.
            ArrayList<ContentValues> devValueList = new ArrayList<ContentValues>();
            int count = mContainerLayout.getChildCount() - 1;
            for (int i = 0; i < count; i++) {
                TwoLineEditText child = (TwoLineEditText) mContainerLayout
                        .getChildAt(i);
                String devName = child.getNameET().getText().toString().trim();
                String phoneNo = child.getPhoneET().getText().toString().trim();
                long entryId = child.getEntryId();

                ContentValues values = new ContentValues();

                // Rows with an _id become updates in AlarmGroupTask; rows without one become
                // inserts.
                if (entryId != -1)
                    values.put("_id", entryId);

                values.put("dev_name", devName);
                values.put("phone_no", phoneNo);

                devValueList.add(values);
            }
            // The task gets the pending-delete list as it is; the batch it builds deletes those
            // rows before it writes the others.
            mAlarmGroupTask = new AlarmGroupTask(mAlarmGroupId, mPendingDeletes,
                    agValues, devValueList);
            mAlarmGroupTask.execute();
        }

        long timeSpent = SystemClock.uptimeMillis() - startTime;
        Log.i("Test", "Loop time:" + timeSpent);
    }

    /**
     * Checks every row rather than stopping at the first problem, so all faulty fields show their
     * errors at once, and returns true if any check failed.
     */
    private boolean checkForErrors() {
        boolean hasErrors = false;
        String name = mAlarmGroupNameET.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            mAlarmGroupNameET.setError(getString(R.string.error_group_name_empty));
            hasErrors = true;
        }

        int count = mContainerLayout.getChildCount() - 1;

        for (int i = 0; i < count; i++) {
            TwoLineEditText child = (TwoLineEditText) mContainerLayout
                    .getChildAt(i);
            String phoneNo = child.getPhoneET().getText().toString().trim();
            if (TextUtils.isEmpty(phoneNo)) {

                child.getPhoneET().setError(
                        getString(allowEmail ? R.string.error_no_phone_email
                                : R.string.error_no_phone));

                // A lone empty row gets no clear button, since clearing it would only empty it
                // again.
                if (count > 1) {
                    child.showClearButton();
                }
                hasErrors = true;
            } else if (!allowEmail) { // perform check only if allowEmail is false
                // Phone format is checked only when email addresses are not allowed, since then
                // the field may hold an email.
                Matcher matcher = PHONE.matcher(phoneNo);
                if (!matcher.matches()) {

                    child.getPhoneET().setError(
                            getString(R.string.error_invalid_phone));

                    child.showClearButton();
                    hasErrors = true;
                }
            }
        }

        return hasErrors;
    }

    /**
     * When no activity is attached nothing is shown and mAlarmGroupTask is kept, so
     * onActivityCreated can deliver the stored result once the retained fragment is attached
     * again. true closes the screen; false, a refused group row or a failed device batch, is shown
     * as error_group_exists on the name field.
     */
    private void showTaskResult(boolean result) {
        if (getActivity() != null) {
            if (result) {
                Toast.makeText(getActivity(),
                        getString(R.string.toast_alarm_group_saved),
                        Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else
                mAlarmGroupNameET
                        .setError(getString(R.string.error_group_exists));

            mAlarmGroupTask = null;
        }

    }

    /**
     * LayoutTransition is an Honeycomb API, so older versions get no animation.
     */
    private void initTransition() {
        if (Utils.hasHoneycomb()) {
            mContainerLayout.setLayoutTransition(new LayoutTransition());
        }
    }

    /**
     * Removing the transition lets the stored rows appear at once when a group is loaded.
     */
    private void removeTransition() {
        if (Utils.hasHoneycomb()) {
            mContainerLayout.setLayoutTransition(null);
        }
    }

    @Override
    public void onItemSelected(int pos) {
        // Skips selections made by code or before the fragment has resumed.
        if (!mSpinnerReady)
            return;

        // Positions 0 to 4 are bundled sounds; any other position opens the audio picker.
        switch (pos) {
        case 0:
            prepareSoundFile(R.raw.alarm, pos);
            break;
        case 1:
            prepareSoundFile(R.raw.fire_alarm, pos);
            break;
        case 2:
            prepareSoundFile(R.raw.intruder_alert, pos);
            break;
        case 3:
            prepareSoundFile(R.raw.siren, pos);
            break;
        case 4:
            prepareSoundFile(R.raw.siren_2, pos);
            break;
        default:
            invokeSoundSelection();
            break;
        }

    }

    /**
     * Prepares a bundled sound for a preview; onPrepared starts it when asynchronous preparation
     * completes.
     */
    private void prepareSoundFile(int res, int pos) {
        mPlayer.reset();
        AssetFileDescriptor afd = getResources().openRawResourceFd(res);
        try {
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());

            // The position is stored as text; for example position 3 is saved as "3", which the
            // load path parses back to select position 3.
            mSoundUriString = String.valueOf(pos);
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayer.prepareAsync();
    }

    /**
     * Ends a preview after SOUND_PLAY_TIME; the null check covers a run after onDestroyView
     * released the player.
     */
    private Runnable mSoundStopRunnable = new Runnable() {

        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying())
                mPlayer.stop();
        }
    };

    /**
     * The result arrives in onActivityResult with PICK_SOUND_FILE_REQUEST.
     */
    private void invokeSoundSelection() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        Intent filePicker = Intent.createChooser(intent, "Gallery");
        startActivityForResult(filePicker, PICK_SOUND_FILE_REQUEST);
    }

    /**
     * Adds a contact as a device row, taking the list's only row when it is still completely empty
     * instead of adding a second one.
     */
    private void addNewContact(String name, String phoneNo) {
        int dataCount = mContainerLayout.getChildCount() - 1;
        TwoLineEditText lastChild = (TwoLineEditText) mContainerLayout
                .getChildAt(dataCount - 1);
        String tempName = lastChild.getNameET().getText().toString();
        String tempPhone = lastChild.getPhoneET().getText().toString();
        // A row counts as untouched only when both its name and its phone are empty.
        boolean defaultView = (TextUtils.isEmpty(tempName) && TextUtils
                .isEmpty(tempPhone));

        // For example a fresh screen with one blank row gets the contact written into that row,
        // while a screen with one filled row gets a second row.
        if (!(dataCount == 1 && defaultView)) {
            int viewId = mChildId;
            mViewIds.add(mChildId++);
            addSmsDevice(viewId, -1L,
                    name, phoneNo);
            assignTextWatcher();
        } else {
            lastChild.getNameET().setText(name);
            // Clears a validation error left from an earlier save attempt before the number is
            // filled in.
            lastChild.getPhoneET().setError(null);
            lastChild.getPhoneET().setText(phoneNo);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Removing the earlier stop first means a preview started shortly after another still
        // plays for the full two seconds.
        mHandler.removeCallbacks(mSoundStopRunnable);
        mHandler.postDelayed(mSoundStopRunnable, SOUND_PLAY_TIME);
    }

    /**
     * Called by ColorPickerFragment through the target fragment set in onClick; the name text
     * shows the chosen color.
     */
    @Override
    public void onColorSelected(int color) {
        mAGColor = color;
        mAlarmGroupNameET.setTextColor(mAGColor);
    }

    @Override
    public void onPhoneSelected(String name, String phone) {
        addNewContact(name, phone);

    }

    /**
     * Saves the group off the UI thread. doInBackground writes the group row first, since new
     * device rows need its id, then deletes, updates and inserts device rows in one batch; the
     * result goes to showTaskResult.
     */
    private final class AlarmGroupTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<Long> mPendingDeletes;
        private final ArrayList<ContentValues> mDevValueList;
        private final ContentValues mAGValues;
        private final ContentResolver mResolver;
        /**
         * Not final: for a new group it is replaced with the id of the inserted row.
         */
        private long mGroupId;

        public AlarmGroupTask(long groupId, ArrayList<Long> pendingDeletes,
                ContentValues agValues, ArrayList<ContentValues> devValueList) {
            super();

            mGroupId = groupId;
            mAGValues = agValues;
            mDevValueList = devValueList;
            mPendingDeletes = pendingDeletes;
            // The resolver is taken in the constructor, on the UI thread while the activity is
            // attached, because the background thread cannot depend on getActivity().
            mResolver = getActivity().getContentResolver();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mGroupId == -1L) {
                Uri uri = mResolver.insert(AlarmManagerContract
                        .getTableUri("alarm_group"), mAGValues);

                // The new group's id is the last segment of the returned row URI.
                mGroupId = Long.valueOf(uri.getLastPathSegment());
                if (mGroupId == -1)
                    return false;
            } else {
                // A constraint failure on update returns false, which showTaskResult reports as
                // error_group_exists on the name field.
                try {
                    mResolver.update(AlarmManagerContract.getTableUri(
                            "alarm_group", mGroupId), mAGValues, null,
                            null);
                } catch (SQLiteConstraintException e) {
                    return false;
                }
            }

            ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

            // Deletes of removed stored rows go into the batch before the updates and inserts.
            for (long entryId : mPendingDeletes) {
                opList.add(ContentProviderOperation.newDelete(
                        AlarmManagerContract.getTableUri(
                                "sms_device",
                                entryId)).build());
            }

            // A number that parses and is valid is stored in E.164 form, a plus sign followed by
            // digits only; anything else, such as an email address, is stored as typed.
            for (ContentValues values : mDevValueList) {
                String phoneNo = values
                        .getAsString("phone_no");

                Phonenumber.PhoneNumber numberProto = mSmsFilter
                        .parsePhoneNumber(phoneNo);
                if (numberProto != null
                        && mPhoneUtil.isValidNumber(numberProto)) {
                    phoneNo = mPhoneUtil.format(numberProto,
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                }

                values.put("phone_no", phoneNo);

                // Every device row is linked to the group, including a group inserted just above.
                values.put("alarm_group_id", mGroupId);

                // Rows loaded from the database are updated in place by their _id; new rows are
                // inserted.
                if (values.containsKey("_id")) {
                    long entryId = values.getAsLong("_id");
                    opList.add(ContentProviderOperation
                            .newUpdate(
                                    AlarmManagerContract.getTableUri(
                                            "sms_device",
                                            entryId)).withValues(values)
                            .build());
                } else {
                    opList.add(ContentProviderOperation.newInsert(
                            AlarmManagerContract
                                    .getTableUri("sms_device"))
                            .withValues(values).build());
                }

            }

            // applyBatch sends all the operations to the provider in one call under the app's
            // content authority.
            try {
                mResolver.applyBatch(AlarmManagerContract.CONTENT_AUTHORITY,
                        opList);
            } catch (Exception e) {
                e.printStackTrace();
                // The device rows were not saved, so the screen stays open.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            showTaskResult(result);
        }
    }

    /**
     * Runs the group, device, phone and email queries through AsyncQueryHandler and handles their
     * results on the UI thread.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private static final int TOKEN_SMS_DEVICE = 2;
        private static final int TOKEN_ALARM_GROUP = 1;
        private static final int TOKEN_PHONE = 3;
        private static final int TOKEN_EMAIL = 4;

        /**
         * A weak reference, so a pending query does not keep the fragment alive; results that
         * arrive after it is gone are dropped.
         */
        private WeakReference<AGEditFragment> reference;

        public QueryHandler(AGEditFragment fragment) {
            super(fragment.getActivity().getContentResolver());
            reference = new WeakReference<AGEditFragment>(fragment);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            AGEditFragment fragment = reference.get();
            if (fragment != null) {
                switch (token) {
                case TOKEN_ALARM_GROUP:
                    // A group with no matching row leaves the fields as they are.
                    if (cursor.moveToFirst()) {
                        int nameCol = cursor
                                .getColumnIndex("name");
                        int descCol = cursor
                                .getColumnIndex("description");
                        int colorCol = cursor
                                .getColumnIndex("color");
                        int soundCol = cursor
                                .getColumnIndex("sound");

                        fragment.mAlarmGroupNameET
                                .setText(cursor.getString(nameCol));

                        // Description, color and sound are optional columns; null keeps the
                        // current values.
                        if (!cursor.isNull(descCol)) {
                            fragment.mAlarmGroupDescET.setText(cursor
                                    .getString(descCol));
                        }

                        if (!cursor.isNull(colorCol)) {
                            fragment.mAGColor = cursor.getInt(colorCol);
                            fragment.mAlarmGroupNameET
                                    .setTextColor(fragment.mAGColor);
                        }

                        if (!cursor.isNull(soundCol)) {
                            String value = cursor.getString(soundCol);

                            // Selecting the stored sound must not play it, so previews are turned
                            // off around setSelection.
                            fragment.mSpinnerReady = false;
                            try {
                                // A number is a built-in sound position; a URI string fails to
                                // parse and selects the custom sound entry instead.
                                int pos = Integer.parseInt(value);
                                fragment.mSpinner.setSelection(pos);
                            } catch (NumberFormatException e) {
                                fragment.mSpinner
                                        .setSelection(CUSTOM_SOUND_POS);
                            }
                            fragment.mSoundUriString = value;
                            fragment.mSpinnerReady = true;
                        }
                    }
                    cursor.close();
                    break;

                case TOKEN_SMS_DEVICE:

                    int idCol = cursor.getColumnIndex("_id");
                    int nameCol = cursor.getColumnIndex("dev_name");
                    int phoneNoCol = cursor
                            .getColumnIndex("phone_no");

                    if (cursor.getCount() > 0) {
                        // remove the starter test view
                        fragment.mContainerLayout.removeViewAt(0);
                        // remove(0) with an int removes by index here, dropping the starter row's
                        // id together with the starter row.
                        fragment.mViewIds.remove(0);
                    }
                    // Each stored device gets a fresh view id and a row holding its database id,
                    // so saving updates it instead of inserting a copy.
                    while (cursor.moveToNext()) {
                        int viewId = fragment.mChildId++;

                        fragment.mViewIds.add(viewId);

                        long entryId = cursor.getLong(idCol);
                        String devName = null;
                        if (!cursor.isNull(nameCol))
                            devName = cursor.getString(nameCol);

                        String phoneNo = cursor.getString(phoneNoCol);

                        fragment.addSmsDevice(viewId, entryId, devName, phoneNo);
                    }
                    cursor.close();

                    // The row count changed, so the add-button watcher is reassigned; the layout
                    // transition removed in setAlarmGroupId is then restored.
                    fragment.assignTextWatcher();
                    fragment.initTransition();
                    break;

                case TOKEN_PHONE:
                    // The cookie is the picked contact's id when email addresses are allowed,
                    // else null.
                    boolean allowEmail = cookie != null;
                    // The id is only needed for the follow-up email query.
                    long contactId = allowEmail ? (Long) cookie : -1;
                    String name = "";
                    ArrayList<String> phoneList = new ArrayList<String>();

                    // Column 1 is the display name and column 2 the number, as in the projection
                    // built in onActivityResult; the super-primary number comes first.
                    try {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(1);
                            do {
                                phoneList.add(cursor.getString(2));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    String[] phoneArray = phoneList
                            .toArray(new String[phoneList.size()]);
                    // With email allowed, the name and numbers travel in a Bundle as the cookie of
                    // the email query, and the choice is made there.
                    if (allowEmail) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putStringArray("phone_array", phoneArray);

                        startQuery(TOKEN_EMAIL, bundle,
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                new String[] {
                                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Email.DATA // Email
                                },
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                        + "=" + contactId, null,
                                null
                        );
                        break;
                    } else if (phoneArray == null || phoneArray.length == 0) {
                        fragment.addNewContact(name, "");
                        break;
                    } else if (phoneArray.length == 1) {
                        fragment.addNewContact(name, phoneArray[0]);
                        break;
                    }
                    PhonePickDialogFragment.show(fragment,
                            fragment.getString(R.string.action_select_phone),
                            name, phoneArray);

                    break;
                case TOKEN_EMAIL:
                    // The Bundle built in the TOKEN_PHONE branch; column 1 of this cursor is the
                    // email address from the projection.
                    Bundle bundle = (Bundle) cookie;
                    name = bundle.getString("name");
                    String[] phoneNumbers = bundle.getStringArray("phone_array");
                    ArrayList<String> emailList = new ArrayList<String>();

                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                emailList.add(cursor.getString(1));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    // Without email addresses the choice falls back to the number-only rules of
                    // the TOKEN_PHONE branch.
                    if (emailList.isEmpty()) {
                        if (phoneNumbers == null || phoneNumbers.length == 0) {
                            fragment.addNewContact(name, "");
                            break;
                        } else if (phoneNumbers.length == 1) {
                            fragment.addNewContact(name, phoneNumbers[0]);
                            break;
                        } else {
                            PhonePickDialogFragment.show(fragment,
                                    fragment.getString(R.string.action_select_phone),
                                    name, phoneNumbers);
                            break;
                        }
                    }

                    if (phoneNumbers != null && phoneNumbers.length != 0) {
                        String title = fragment
                                .getString(R.string.action_select_phone_email);
                        // Numbers are placed before emails in the combined list; for example two
                        // numbers and one email show three entries, numbers first.
                        emailList.addAll(0, Arrays.asList(phoneNumbers));
                        phoneArray = emailList.toArray(new String[emailList
                                .size()]);
                        PhonePickDialogFragment.show(fragment, title, name,
                                phoneArray);

                    } else {
                        // With emails only, a single address is added directly and several open
                        // the picker with the email title.
                        if (emailList.size() == 1)
                            fragment.addNewContact(name, emailList.get(0));
                        else {
                            String title = fragment
                                    .getString(R.string.action_select_email);

                            phoneArray = emailList.toArray(new String[emailList
                                    .size()]);
                            PhonePickDialogFragment.show(fragment, title, name,
                                    phoneArray);
                        }
                    }
                    break;
                }

            }

        }

    }

}
