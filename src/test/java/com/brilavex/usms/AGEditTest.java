/*
 * Drives AGEditActivity under Robolectric to check how alarm groups and their devices are created,
 * edited and saved. Each test opens the screen through start, which sets the email-gateway
 * preference and an optional group id. The test then fills fields and device rows and reads the
 * stored rows back through TestUtil's column helper. Saving and loading complete later, so the
 * tests wait for the activity to finish or for an error to appear before they check anything.
 * Contact picks, the colour dialog and the sound spinner get their results through Robolectric
 * shadows.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.column;
import static com.brilavex.usms.TestUtil.device;
import static com.brilavex.usms.TestUtil.group;
import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.insert;
import static com.brilavex.usms.TestUtil.raw;
import static com.brilavex.usms.TestUtil.settle;
import static com.brilavex.usms.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.brilavex.usms.uielems.TwoLineEditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AGEditTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Media players Robolectric has created; the tests treat the last one as the player the screen
     * is using.
     */
    private List<ShadowMediaPlayer> players;
    private AGEditActivity activity;

    @Before
    public void setUp() {
        players = TestUtil.players();
        // animations left running by an earlier test would stop new ones from getting frames
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // With SIM country de, national numbers are normalised with +49: "030 123456" is stored as
        // +4930123456.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
    }

    private void start(Long groupId, boolean allowEmail) {
        // Written before the activity is built; true lets email addresses stand in for phone
        // numbers, as the gateway tests show.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sms_gateways", allowEmail).commit();
        Intent intent = new Intent(context, AGEditActivity.class);
        // A null id opens the screen for a new group; any other id edits that group.
        if (groupId != null) {
            intent.putExtra(AGEditActivity.EXTRA_GROUP_ID, groupId.longValue());
        }
        activity = Robolectric.buildActivity(AGEditActivity.class, intent).setup().get();
        idle();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private TwoLineEditText row(int index) {
        return (TwoLineEditText) ((android.view.ViewGroup) activity.findViewById(R.id.extendable_layout)).getChildAt(index);
    }

    private int rowCount() {
        // extendable_layout holds one child besides the device rows, so that child is not counted.
        return ((android.view.ViewGroup) activity.findViewById(R.id.extendable_layout)).getChildCount() - 1;
    }

    private void fillRow(int index, String name, String phone) {
        row(index).getNameET().setText(name);
        row(index).getPhoneET().setText(phone);
    }

    private void done() {
        // Done lives in the action bar's custom view, not in the content layout.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
    }

    /** Names the group, fills the first device row and saves with Done. */
    private void saveGroup(String name, String device, String phone) {
        field(R.id.group_name).setText(name);
        fillRow(0, device, phone);
        done();
        // The save completes later, so the test waits until the activity finishes.
        waitUntil(() -> activity.isFinishing());
    }

    private String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    private void pickContact(long contactId) {
        activity.findViewById(R.id.add_from_contacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    private AlertDialog waitForDialog() {
        // Polls until a dialog exists; a test that expects a second dialog resets
        // ShadowAlertDialog first, so the old one is not returned.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Joins the adapter's items with commas, e.g. "030 222222,030 333333".
            sb.append(i > 0 ? "," : "").append(list.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    @Test
    public void doneSavesTheGroupAndItsDevicesInE164() {
        start(null, false);
        field(R.id.group_name).setText("pumps");
        field(R.id.group_description).setText("basement");
        // Add device stays hidden until the first row is filled.
        assertEquals(View.GONE, activity.findViewById(R.id.add_device).getVisibility());
        fillRow(0, "pump", "030 123456");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_device).getVisibility());
        activity.findViewById(R.id.add_device).performClick();
        fillRow(1, "valve", "+49 30 654321");

        done();
        waitUntil(() -> activity.isFinishing());

        // A new group gets sound 0 and the accent colour when none is picked.
        assertEquals("pumps|basement|0|" + context.getResources().getColor(R.color.accent_usms),
                column("alarm_group", "name || '|' || description || '|' || sound || '|' || color", null));
        // Both numbers end up in E.164: the national "030 123456" gains +49 and "+49 30 654321"
        // loses its spaces; column joins the rows with commas.
        assertEquals("pump +4930123456,valve +4930654321", column("sms_device", "dev_name || ' ' || phone_no", null));
        assertEquals("Alarm group saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSavesAndDiscardDoesNot() {
        start(null, false);
        field(R.id.group_name).setText("pumps");
        fillRow(0, "pump", "030 123456");
        // Discard finishes at once, without waiting, and settle lets any pending work run before
        // the empty table is checked.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
        assertTrue(activity.isFinishing());
        settle();
        assertEquals("", column("alarm_group", "name", null));

        start(null, false);
        field(R.id.group_name).setText("pumps");
        fillRow(0, "pump", "030 123456");
        // Back saves just as Done does.
        activity.onBackPressed();
        waitUntil(() -> activity.isFinishing());
        assertEquals("pumps", column("alarm_group", "name", null));
    }

    @Test
    public void errorsAreShownOnTheFieldsAndNothingIsSaved() {
        group("pumps", null, 1);
        start(null, false);
        // With everything empty, both the name and the first row's phone show an error.
        done();
        assertEquals(context.getString(R.string.error_group_name_empty), error(field(R.id.group_name)));
        assertEquals(context.getString(R.string.error_no_phone), error(row(0).getPhoneET()));

        // Without gateways, an email address is refused as an invalid phone.
        fillRow(0, "pump", "pump@example.com");
        field(R.id.group_name).setText("valves");
        done();
        assertEquals(context.getString(R.string.error_invalid_phone), error(row(0).getPhoneET()));

        fillRow(0, "pump", "030 123456");
        field(R.id.group_name).setText("pumps");
        done();
        // The duplicate-name check answers later, so the test waits for the error; only the
        // earlier group exists and no device was stored.
        waitUntil(() -> error(field(R.id.group_name)) != null);
        assertEquals(context.getString(R.string.error_group_exists), error(field(R.id.group_name)));
        assertEquals("pumps", column("alarm_group", "name", null));
        assertEquals("", column("sms_device", "phone_no", null));

        // With gateways, the empty-phone error mentions email too, and an address is stored
        // unchanged.
        start(null, true);
        field(R.id.group_name).setText("valves");
        done();
        assertEquals(context.getString(R.string.error_no_phone_email), error(row(0).getPhoneET()));
        fillRow(0, "gateway", "pump@example.com");
        done();
        waitUntil(() -> activity.isFinishing());
        assertEquals("pump@example.com", column("sms_device", "phone_no", null));
    }

    @Test
    public void renameToAnotherGroupsNameIsRefused() {
        group("pumps", null, 1);
        long valves = group("valves", null, 1);
        device(valves, "valve", "+4930654321");
        start(valves, false);
        // Loading an existing group fills the fields later, so the test waits for its name.
        waitUntil(() -> "valves".equals(field(R.id.group_name).getText().toString()));
        field(R.id.group_name).setText("pumps");
        done();
        waitUntil(() -> error(field(R.id.group_name)) != null);
        assertEquals(context.getString(R.string.error_group_exists), error(field(R.id.group_name)));
        assertEquals("pumps,valves", column("alarm_group", "name", null));
    }

    @Test
    public void clearRemovesARowOrBlanksTheOnlyOne() {
        start(null, false);
        fillRow(0, "pump", "030 123456");
        activity.findViewById(R.id.add_device).performClick();
        assertEquals(2, rowCount());
        // Child 1 of a row is its clear button; on the second row it removes the row.
        row(1).getChildAt(1).performClick();
        assertEquals(1, rowCount());
        // On the only row it blanks the fields instead and hides Add device again.
        row(0).getChildAt(1).performClick();
        assertEquals(1, rowCount());
        assertEquals("", row(0).getPhoneET().getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.add_device).getVisibility());
    }

    @Test
    public void contactWithOneNumberFillsTheRowAndSeveralAreOffered() {
        // A contacts provider is registered under com.android.contacts, so the picked ids can be
        // looked up.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Uri phones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        insertContact(phones, 7, "Anna", "030 111111");
        insertContact(phones, 8, "Bert", "030 222222");
        insertContact(phones, 8, "Bert", "030 333333");
        start(null, false);

        // Anna has one number, so it fills row 0 without a dialog.
        pickContact(7);
        waitUntil(() -> "030 111111".equals(row(0).getPhoneET().getText().toString()));
        assertEquals("Anna", row(0).getNameET().getText().toString());
        // emptying the only phone hides the clear button; a second row brings it back in full
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        row(0).getPhoneET().setText("");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, row(0).getChildAt(1).getVisibility());

        // Bert has two numbers, so a dialog lists both; choosing index 1 puts the second into a
        // new row 1 and shows row 0's clear button again.
        pickContact(8);
        AlertDialog dialog = waitForDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals("030 222222,030 333333", items(list));
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(2, rowCount());
        assertEquals("Bert", row(1).getNameET().getText().toString());
        assertEquals("030 333333", row(1).getPhoneET().getText().toString());
        assertEquals(View.VISIBLE, row(0).getChildAt(1).getVisibility());
        assertEquals(1f, row(0).getChildAt(1).getAlpha(), 0f);
    }

    @Test
    public void withGatewaysEmailsAreOfferedBesideNumbers() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Uri emails = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        insertContact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 9, "Cleo", "030 444444");
        insertContact(emails, 9, "Cleo", "cleo@example.com");
        insertContact(emails, 10, "Dora", "dora@example.com");
        insertContact(emails, 11, "Emil", "emil@example.com");
        insertContact(emails, 11, "Emil", "emil@example.org");
        start(null, true);

        // With gateways, emails are offered along with numbers: Cleo's number and address appear
        // together under the phone-or-email title, Dora's single address fills row 0 directly, and
        // Emil's two addresses get the email-only title.
        pickContact(9);
        AlertDialog dialog = waitForDialog();
        assertEquals("030 444444,cleo@example.com", items((ListView) shadowOf(dialog).getView()));
        assertEquals(context.getString(R.string.action_select_phone_email), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        // Reset, so the next waitForDialog does not return this dismissed dialog.
        ShadowAlertDialog.reset();

        pickContact(10);
        waitUntil(() -> "dora@example.com".equals(row(0).getPhoneET().getText().toString()));

        pickContact(11);
        dialog = waitForDialog();
        assertEquals(context.getString(R.string.action_select_email), shadowOf(dialog).getTitle().toString());
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals("emil@example.com,emil@example.org", items(list));
        // The chosen address goes to a new second row, while row 0 keeps Dora's address.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(2, rowCount());
        assertEquals("emil@example.org", row(1).getPhoneET().getText().toString());
    }

    /**
     * Inserts one data row for a contact; data1 holds the number or address, and the URI decides
     * whether it is a phone row or an email row.
     */
    private void insertContact(Uri uri, long contactId, String name, String data) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("contact_id", contactId);
        values.put("display_name", name);
        values.put("data1", data);
        context.getContentResolver().insert(uri, values);
    }

    @Test
    public void pickedColourIsShownAndSaved() {
        start(null, false);
        activity.findViewById(R.id.pick_color).performClick();
        AlertDialog dialog = waitForDialog();
        // color3 is 0xFF9933CC; the name field takes that colour, and it is stored as the signed
        // int -6736948.
        dialog.findViewById(R.id.color3).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFF9933CC, field(R.id.group_name).getCurrentTextColor());

        saveGroup("pumps", "pump", "030 123456");
        assertEquals(String.valueOf(0xFF9933CC), column("alarm_group", "color", null));
    }

    @Test
    public void soundsPreviewForTwoSecondsAndTheLastItemPicksAFile() {
        start(null, false);
        Spinner spinner = (Spinner) activity.findViewById(R.id.pick_sound);
        // Taken after start, so it is the player the screen created.
        ShadowMediaPlayer player = players.get(players.size() - 1);

        // Position 2 is the intruder_alert sound; choosing it starts a preview that stops after
        // two seconds.
        spinner.setSelection(2);
        idle();
        assertEquals(raw(R.raw.intruder_alert), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());

        Uri file = Uri.parse("content://media/external/audio/media/5");
        pickSoundFile(spinner, Activity.RESULT_OK, file);
        // The chosen file becomes the player's source, and its URI string is what the group saves
        // as its sound.
        assertEquals(DataSource.toDataSource(context, file), player.getDataSource());

        saveGroup("pumps", "pump", "030 123456");
        assertEquals(file.toString(), column("alarm_group", "sound", null));
    }

    private void pickSoundFile(Spinner spinner, int resultCode, Uri file) {
        // Position 5, the last item, opens a chooser instead of playing; the result is then
        // delivered with the given code and URI.
        spinner.setSelection(5);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(file));
        idle();
    }

    @Test
    public void cancellingTheFilePickerOrAnUnplayableFileSavesTheFirstSound() {
        start(null, false);
        Spinner spinner = (Spinner) activity.findViewById(R.id.pick_sound);
        spinner.setSelection(3);
        pickSoundFile(spinner, Activity.RESULT_CANCELED, null);
        // Cancelling the chooser returns to position 0, not to the 3 chosen before it.
        assertEquals(0, spinner.getSelectedItemPosition());
        saveGroup("pumps", "pump", "030 123456");

        start(null, false);
        spinner = (Spinner) activity.findViewById(R.id.pick_sound);
        pickSoundFile(spinner, Activity.RESULT_OK, Uri.parse("content://media/external/audio/media/5"));
        Uri broken = Uri.parse("content://media/external/audio/media/6");
        // Makes setting this source throw, so the file counts as unplayable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, broken), new IOException("unplayable"));
        pickSoundFile(spinner, Activity.RESULT_OK, broken);
        // An unplayable file also falls back to 0, not to the playable file chosen before it, and
        // shows the unsupported-format toast.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(context.getString(R.string.toast_unsupported_format), ShadowToast.getTextOfLatestToast());
        saveGroup("valves", "valve", "030 654321");
        // Both groups stored sound 0.
        assertEquals("0,0", column("alarm_group", "sound", null));
    }

    @Test
    public void editLoadsTheGroupAndSavesChangedRemovedAndNewRows() {
        // insert takes column and value pairs; the sound is stored as the string "3", which
        // selects spinner position 3.
        long pumps = insert("alarm_group", "name", "pumps", "description", "basement", "color", 0xff0000ff,
                "sound", "3", "status", 1);
        device(pumps, "pump", "+4930123456");
        device(pumps, "valve", "+4930654321");
        start(pumps, false);
        waitUntil(() -> rowCount() == 2 && "pumps".equals(field(R.id.group_name).getText().toString()));

        assertEquals("basement", field(R.id.group_description).getText().toString());
        assertEquals(0xff0000ff, field(R.id.group_name).getCurrentTextColor());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.pick_sound)).getSelectedItemPosition());
        assertEquals("valve", row(1).getNameET().getText().toString());
        // A stored E.164 number shows no error when loaded.
        assertNull(row(0).getPhoneET().getError());

        field(R.id.group_name).setText("pumps 2");
        // Removing the valve row and then adding a new one leaves the new row at index 1.
        row(1).getChildAt(1).performClick();
        activity.findViewById(R.id.add_device).performClick();
        fillRow(1, "tank", "030 777777");
        done();
        waitUntil(() -> activity.isFinishing());

        assertEquals("pumps 2|3", column("alarm_group", "name || '|' || sound", null));
        // The removed device is deleted, the kept one is unchanged and the new one is stored in
        // E.164.
        assertEquals("pump +4930123456,tank +4930777777", column("sms_device", "dev_name || ' ' || phone_no", null));
    }
}
