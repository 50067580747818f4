/*
 * Defines the sms_device table, which maps a sender phone number to a device name and an alarm
 * group.
 */
package com.brilavex.usms.db.tables;

public class SmsDevice {

	public static final String COLUMN_ALARM_GROUP_ID = "alarm_group_id";

	public static final String COLUMN_DEV_NAME = "dev_name";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_PHONE_NO = "phone_no";

	/**
	 * An insert with an existing phone_no replaces the earlier row instead of failing, and
	 * deleting an alarm group deletes its devices.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + SmsDevice.TABLE_SMS_DEVICE + "(" +
			COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_DEV_NAME + " TEXT, " +
			COLUMN_PHONE_NO + " TEXT NOT NULL, " +
			COLUMN_ALARM_GROUP_ID + " INTEGER REFERENCES " + AlarmGroup.TABLE_ALARM_GROUP
			+ "(" + AlarmGroup.COLUMN_ID + ") ON DELETE CASCADE, " +
			"UNIQUE (" + COLUMN_PHONE_NO + ") ON CONFLICT REPLACE)";

	public static final String TABLE_SMS_DEVICE = "sms_device";
}
