/*
 * Feeds hand-built SMS PDUs to the app through the SMS_RECEIVED broadcast and checks what follows.
 * A message from a stored device of an active group is stored as an alarm, starts the main screen
 * with ACTION_INIT_ALARM and the group and device values, and ends with the wake lock released.
 * The main screen opens the alarm screen for result and finishes on RESULT_OK. Messages from
 * unknown senders or for an inactive group leave no row, start no screen and release the lock.
 * setUp stores one group with one device before each test and clears started activities, so only
 * the activities the SMS starts are seen.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.column;
import static com.brilavex.usms.TestUtil.device;
import static com.brilavex.usms.TestUtil.group;
import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.settle;
import static com.brilavex.usms.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.brilavex.usms.io.AlarmService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsAlarmTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    private final Application app = RuntimeEnvironment.getApplication();
    private long pumps;

    @Before
    public void setUp() {
        // The SIM country is set before any SMS arrives; the first test sends the stored number
        // without its "+49" prefix and still expects a match.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        pumps = group("pumps", 0xff0000ff, 1);
        device(pumps, "pump", "+4930123456");
        shadowOf(app).clearNextStartedActivities();
    }

    /** A GSM SMS-DELIVER PDU from sender with 7-bit text, sent 2026-12-16 10:00:00 UTC. */
    static byte[] pdu(String sender, String text) {
        // The fields follow the SMS-DELIVER layout: service-centre length, first octet, sender
        // digit count, address type, sender semi-octets, protocol id, data coding scheme, time
        // field in semi-octets, then the text's length in characters and the packed text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // A leading "+" is not sent as a digit; it picks the 0x91 address type instead of 0x81.
        boolean international = sender.startsWith("+");
        String digits = international ? sender.substring(1) : sender;
        out.write(digits.length());
        out.write(international ? 0x91 : 0x81);
        writeSemiOctets(out, digits);
        out.write(0x00);
        out.write(0x00);
        writeSemiOctets(out, "26121610000000");
        out.write(text.length());
        // Packs each character into 7 bits, low bits first: for "ab", 0x61 fills 7 bits, then 0x62
        // shifted by 7 gives acc 0x3161 with 14 bits, so 0x61 is written and acc becomes 0x31 with
        // 6 bits left.
        int acc = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits still make a byte: in the "ab" example 0x31 ends the text.
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    /**
     * Writes two digits per byte, the second digit in the high nibble; an odd count is padded with
     * F. For "030123456" the padded "030123456F" gives 0x30, 0x10, 0x32, 0x54, 0xF6.
     */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
    }

    /**
     * All PDUs go in one broadcast as the parts of one message, which the app joins in order.
     */
    static void receive(Context context, byte[]... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", (Object[]) pdus);
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
    }

    /** The app's wake lock, made once per process. */
    private PowerManager.WakeLock wakeLock() {
        // The lock lives in the AlarmServiceLock singleton, so reflection is the only way to check
        // it is released.
        return ReflectionHelpers.getField(AlarmService.AlarmServiceLock.getInstance(app), "wakeLock");
    }

    /**
     * Waits first for the stored alarm row, then for a started activity with the wake lock no
     * longer held, so the service has finished before the test asserts; getNextStartedActivity
     * then takes the intent off the queue.
     */
    private Intent alarmScreenStarted() {
        waitUntil(() -> !column("sms_alarm", "_id", null).isEmpty());
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                && !wakeLock().isHeld());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void smsFromAStoredDeviceIsKeptAndOpensTheAlarmScreen() {
        receive(app, pdu("030123456", "Pressure low"));
        Intent main = alarmScreenStarted();

        // The device is the first row, so dev_id is 1; the timestamp is fixed on every run, so it
        // comes from the PDU's time field, not the time of arrival.
        assertEquals("1|1797415200|Pressure low",
                column("sms_alarm", "dev_id || '|' || timestamp || '|' || msg_body", null));
        assertEquals(MainActivity.ACTION_INIT_ALARM, main.getAction());
        ContentValues values = main.getParcelableExtra(AlarmActivity.EXTRA_MSG_CONTENT);
        assertEquals("pumps", values.getAsString("name"));
        assertEquals("+4930123456", values.getAsString("phone_no"));
        assertEquals("pump", values.getAsString("dev_name"));

        // The main screen, started with that intent, must open the alarm screen for a result and
        // hand on the same values.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent alarm = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(values, alarm.getParcelableExtra(AlarmActivity.EXTRA_MSG_CONTENT));

        // A RESULT_OK from the alarm screen finishes the main screen.
        shadowOf(controller.get()).receiveResult(alarm, android.app.Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void partsAreJoinedAndAnInternationalSenderMatchesToo() {
        // Two parts from the sender in international form; the stored body is their texts joined.
        receive(app, pdu("+4930123456", "Pump 3: pressure "), pdu("+4930123456", "low"));
        Intent main = alarmScreenStarted();
        assertEquals("Pump 3: pressure low", column("sms_alarm", "msg_body", null));

        // a second alarm while the main screen is open gets a screen of its own
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivityTest.launch().getIntent()).setup();
        // A new alarm intent reaching an already open main screen still starts the alarm screen.
        controller.newIntent(main);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownSenderOrInactiveGroupRaisesNothing() {
        receive(app, pdu("030999999", "hello"));
        // Nothing is stored or started, so there is no event to wait for; settle only gives the
        // background work time.
        settle();
        assertFalse(wakeLock().isHeld());

        android.content.ContentValues off = new android.content.ContentValues();
        off.put("status", 0);
        // Status 0 turns the pumps group off, so even its own device's message must be ignored.
        TestUtil.resolver().update(com.brilavex.usms.db.AlarmManagerContract.getTableUri("alarm_group", pumps), off, null, null);
        receive(app, pdu("030123456", "Pressure low"));
        settle();

        assertEquals("", column("sms_alarm", "_id", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(wakeLock().isHeld());
    }
}
