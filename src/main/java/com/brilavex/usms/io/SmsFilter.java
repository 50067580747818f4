/*
 * Turns an incoming SMS into an alarm when its sender is a known device in an active group.
 * filterSmsAlarm rebuilds the message from its PDUs, normalizes the sender with parsePhoneNumber,
 * looks the number up in the device-group join, inserts an sms_alarm row, then reuses the same
 * values, extended with group and device fields, to launch MainActivity. parsePhoneNumber first
 * tries the number as international and otherwise falls back to a region found by initCountryCode,
 * which caches it per instance.
 */
package com.brilavex.usms.io;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brilavex.usms.AlarmActivity;
import com.brilavex.usms.MainActivity;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.db.tables.AlarmGroup;
import com.brilavex.usms.db.tables.SmsAlarm;
import com.brilavex.usms.db.tables.SmsDevice;

import java.util.Locale;

public class SmsFilter {

	/**
	 * Each column is aliased to its bare name, e.g. sms_device.phone_no AS phone_no, so the
	 * getColumnIndex calls below find them; only the device _id is selected, so _id is not
	 * ambiguous in the join.
	 */
	private static final String[] PROJECTION = {
			AlarmManagerContract.qualifyColumn(SmsDevice.TABLE_SMS_DEVICE, SmsDevice.COLUMN_ID),
			AlarmManagerContract.qualifyColumn(SmsDevice.TABLE_SMS_DEVICE, SmsDevice.COLUMN_DEV_NAME),
			AlarmManagerContract.qualifyColumn(SmsDevice.TABLE_SMS_DEVICE, SmsDevice.COLUMN_PHONE_NO),
			AlarmManagerContract.qualifyColumn(AlarmGroup.TABLE_ALARM_GROUP, AlarmGroup.COLUMN_NAME),
			AlarmManagerContract.qualifyColumn(AlarmGroup.TABLE_ALARM_GROUP, AlarmGroup.COLUMN_COLOR),
			AlarmManagerContract.qualifyColumn(AlarmGroup.TABLE_ALARM_GROUP, AlarmGroup.COLUMN_SOUND),
			AlarmManagerContract.qualifyColumn(AlarmGroup.TABLE_ALARM_GROUP, AlarmGroup.COLUMN_STATUS) };

	private static final String EXTRA_PDUS = "pdus";

	private static final String TAG = "SmsFilter";

	/**
	 * Filled lazily by initCountryCode and kept for this instance only; AlarmService builds a new
	 * SmsFilter per intent.
	 */
	private String mCountryCode;

	private Context mContext;

	public SmsFilter(Context context) {
		mContext = context;
	}

	/**
	 * Returns true only when an alarm row was inserted and MainActivity was started; no PDUs, an
	 * unknown sender or an inactive group give false.
	 */
	public boolean filterSmsAlarm(Intent intent) {
		Object[] messages = (Object[]) intent.getSerializableExtra(EXTRA_PDUS);
		SmsMessage curSms = null;

		ContentValues smsAlarmValues = null;

		if ((messages != null) && (messages.length > 0)) {

			// Sender and timestamp come from the first PDU only, so every segment is treated as
			// coming from that sender.
			curSms = SmsMessage.createFromPdu((byte[]) messages[0]);
			String inPhoneNo = curSms.getDisplayOriginatingAddress();
			String phone = inPhoneNo;
			String dname = null;
			String group = "";
			Long dev_id = null;

			// phone stays the raw address unless parsing yields a valid number, which is then
			// written in E.164, e.g. "+44 20 7946 0958" becomes "+442079460958", so stored
			// phone_no values must use that same form to match.
			Phonenumber.PhoneNumber parsed = parsePhoneNumber(inPhoneNo);
			if (parsed != null) {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				if (phoneUtil.isValidNumber(parsed)) {
					phone = phoneUtil.format(parsed, PhoneNumberFormat.E164);
				}
			}

			String selection = SmsDevice.COLUMN_PHONE_NO + "=?";
			Cursor c = mContext.getContentResolver().query(
					AlarmManagerContract.SMS_DEVICE_GROUP_URI,
					PROJECTION, selection, new String[] { phone }, null);

			if (c != null) {
				// Only the first row is read; phone_no is UNIQUE, so there is at most one.
				if (c.moveToFirst()) {
					int colDevID = c.getColumnIndex(SmsDevice.COLUMN_ID);
					int colDevName = c.getColumnIndex(SmsDevice.COLUMN_DEV_NAME);
					int colPhone = c.getColumnIndex(SmsDevice.COLUMN_PHONE_NO);
					int colGroupName = c.getColumnIndex(AlarmGroup.COLUMN_NAME);
					int colGroupColor = c.getColumnIndex(AlarmGroup.COLUMN_COLOR);
					int colGroupSound = c.getColumnIndex(AlarmGroup.COLUMN_SOUND);
					int colGroupStatus = c.getColumnIndex(AlarmGroup.COLUMN_STATUS);

					// if that's not an active group, we don't create alarm
					if (c.getInt(colGroupStatus) == 1) {

						dev_id = c.getLong(colDevID);

						// dname stays null when the device has no name, and that null is passed on
						// to the activity.
						if (!c.isNull(colDevName)) {
							dname = c.getString(colDevName);
						}

						// The stored number replaces the parsed one, so the activity shows the
						// form kept in the table.
						phone = c.getString(colPhone);
						group = c.getString(colGroupName);

						Integer color = null;

						if (!c.isNull(colGroupColor)) {
							color = c.getInt(colGroupColor);
						}

						String sound = c.getString(colGroupSound);

						// Stored in whole seconds, e.g. 12,345 ms becomes 12; a PDU without a time
						// gives 0 and falls back to the current time.
						long timestamp = curSms.getTimestampMillis() / 1000L;
						if (timestamp == 0L) {
							timestamp = System.currentTimeMillis() / 1000L;
						}

						smsAlarmValues = new ContentValues();
						smsAlarmValues.put(SmsAlarm.COLUMN_DEV_ID, dev_id);
						smsAlarmValues.put(SmsAlarm.COLUMN_TIMESTAMP, timestamp);
						// A single PDU gives the body directly; for several, all are parsed again
						// from index 0 and their bodies joined in array order.
						if (messages.length == 1) {
							// if the sms message is not segmented
							smsAlarmValues.put(SmsAlarm.COLUMN_MSG_BODY, curSms.getDisplayMessageBody());
						} else {
							// The sms message was segmented into multiple segments
							StringBuilder msgText = new StringBuilder();
							for (int i = 0; i < messages.length; i++) {
								curSms = SmsMessage.createFromPdu((byte[]) messages[i]);
								msgText.append(curSms.getDisplayMessageBody());
							}

							smsAlarmValues.put(SmsAlarm.COLUMN_MSG_BODY, msgText.toString());
						}

						// The insert must come before the puts below, since group and device
						// fields are not columns of sms_alarm; afterwards the same object carries
						// them to the activity.
						mContext.getContentResolver().insert(AlarmManagerContract.getTableUri(SmsAlarm.TABLE_SMS_ALARM),
								smsAlarmValues);
						smsAlarmValues.put(AlarmGroup.COLUMN_NAME, group);
						smsAlarmValues.put(AlarmGroup.COLUMN_COLOR, color);
						smsAlarmValues.put(AlarmGroup.COLUMN_SOUND, sound);
						smsAlarmValues.put(SmsDevice.COLUMN_DEV_NAME, dname);
						smsAlarmValues.put(SmsDevice.COLUMN_PHONE_NO, phone);
					}
				}
				c.close();
			}

		}

		if (smsAlarmValues != null) {
			Intent i = new Intent(mContext, MainActivity.class);
			i.setAction(MainActivity.ACTION_INIT_ALARM);
			// NEW_TASK is needed because the context here is a service, not an activity; CLEAR_TOP
			// reuses an existing MainActivity in that task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(AlarmActivity.EXTRA_MSG_CONTENT, smsAlarmValues);
			mContext.startActivity(i);
			return true;
		}

		return false;
	}

	/**
	 * Returns a parsed number, possibly invalid, or null if both parse attempts throw, so callers
	 * still check isValidNumber.
	 */
	public Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumber) {

		Phonenumber.PhoneNumber parsed = null;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try {
			// check if phone number contains country code
			parsed = phoneUtil.parseAndKeepRawInput(phoneNumber, null);

			if (phoneUtil.isValidNumber(parsed)) {
				// return correct international phone number
				return parsed;
			}

		} catch (NumberParseException e) {
			/*
			 * pass
			 */
		}

		// Nope, country code was missing
		parsed = null;

		// Only a number not valid as international reaches here, so the local region is looked up
		// just when needed.
		initCountryCode();

		try {
			parsed = phoneUtil.parse(phoneNumber, mCountryCode);
		} catch (NumberParseException e) {
			Log.i(TAG, "Incorrect phone number format");
		}

		return parsed;
	}

	/**
	 * Used for phone number parsing. Detect local ISO code from SIM or device.
	 */
	private void initCountryCode() {
		// Tries SIM country, then network country when the phone is neither CDMA nor without
		// radio, then the device locale; uppercased because libphonenumber expects uppercase
		// region codes.
		if (mCountryCode == null) {
			TelephonyManager tmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			mCountryCode = tmgr.getSimCountryIso().toUpperCase(Locale.US);

			if (TextUtils.isEmpty(mCountryCode)) {
				if (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA
						&& tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					mCountryCode = tmgr.getNetworkCountryIso().toUpperCase(Locale.US);
				}
			}

			if (TextUtils.isEmpty(mCountryCode)) {
				mCountryCode = mContext.getResources().getConfiguration().locale.getCountry();
			}
		}
	}
}
