/*
 * Defines the sms_alarm table, one row per received alarm message with its body, a timestamp and
 * the sending device.
 */
package com.brilavex.usms.db.tables;

/**
 * This table serves as a primary table for SMS Alarm messages.
 * 
 */
public class SmsAlarm {

	public static final String COLUMN_DEV_ID = "dev_id";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_MSG_BODY = "msg_body";

	public static final String COLUMN_TIMESTAMP = "timestamp";

	/**
	 * Deleting a device deletes its alarms through the cascade, given the foreign keys that
	 * AlarmManagerDB.onOpen enables; timestamp defaults to 0.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + SmsAlarm.TABLE_SMS_ALARM + "(" +
			COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_MSG_BODY + " TEXT, " +
			COLUMN_TIMESTAMP + " INTEGER DEFAULT '0', " +
			COLUMN_DEV_ID + " INTEGER REFERENCES " + SmsDevice.TABLE_SMS_DEVICE
			+ "(" + SmsDevice.COLUMN_ID + ") ON DELETE CASCADE" +
			")";

	public static final String TABLE_SMS_ALARM = "sms_alarm";
}
