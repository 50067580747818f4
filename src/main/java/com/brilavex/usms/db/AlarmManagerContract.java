package com.brilavex.usms.db;

import android.net.Uri;
import android.text.TextUtils;

import com.brilavex.usms.db.tables.SmsAlarm;
import com.brilavex.usms.db.tables.SmsDevice;

public class AlarmManagerContract {

	private static final String AS = " AS ";

	private static final String DOT = ".";

	/**
	 * A URI that consists of two or more segments connected by forward slashes. (/) defines a path
	 * to data .
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.brilavex.usms");

	/**
	 * Must equal the authority in BASE_CONTENT_URI. BatchTask passes this to applyBatch, so the
	 * two values have to stay in step.
	 */
	public static final String CONTENT_AUTHORITY = "com.brilavex.usms";

	// Joined tables
	public static final String PATH_ALARM_DEVICE_GROUP = "with_device_group";

	public static final String PATH_DEVICE_GROUP = "with_group";

	public static final String PATH_GROUPED_BY_AG = "grouped_by_ag";

	/**
	 * This URI returns a cursor that merges all SMS Alarm messages with SMS devices and group
	 * 
	 */
	public static final Uri SMS_ALARM_DEVICE_GROUP_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(SmsAlarm.TABLE_SMS_ALARM).appendPath(PATH_ALARM_DEVICE_GROUP).build();

	/**
	 * This URI returns a cursor that lists alarms per group.
	 * 
	 */
	public static final Uri SMS_ALARMS_GROUPED_BY_AG_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(SmsAlarm.TABLE_SMS_ALARM).appendPath(PATH_GROUPED_BY_AG).build();

	/**
	 * This URI returns a cursor that merges all SMS Devices with group
	 * 
	 */
	public static final Uri SMS_DEVICE_GROUP_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(SmsDevice.TABLE_SMS_DEVICE).appendPath(PATH_DEVICE_GROUP).build();

	public static Uri getTableUri(String tableName) {
		return BASE_CONTENT_URI.buildUpon().appendPath(tableName).build();
	}

	public static Uri getTableUri(String tableName, long col_id) {
		Uri.Builder b = BASE_CONTENT_URI.buildUpon().appendPath(tableName);
		if (col_id != -1) {
			b.appendPath(String.valueOf(col_id));
		}

		return b.build();
	}

	/**
	 * Concatenates table with column name and sets optional alias for the column using 'AS' operator
	 * 
	 * @param table
	 *            Table name
	 * @param column
	 *            Column name
	 * @param alias
	 *            (optional) Alias for column name
	 * 
	 * @return Qualified column, e.g. alarm_group.name
	 */
	public static String qualifyColumn(String table, String column, String alias) {

		StringBuilder qc = new StringBuilder(table).append(DOT).append(column);

		// A null or empty alias leaves the column unaliased, e.g. "alarm_group.name".
		if (!TextUtils.isEmpty(alias)) {
			qc.append(AS).append(alias);
		}

		return qc.toString();
	}

	/**
	 * Concatenates table with column name
	 * 
	 * @param table
	 *            Table name
	 * @param column
	 *            Column name
	 * 
	 * @return Qualified column, e.g. alarm_group.name AS name
	 */
	public static String qualifyColumn(String table, String column) {
		// Aliasing a column to its own name lets a cursor find it by the bare name. For example,
		// "sms_device._id AS _id" is found by getColumnIndex("_id").
		return qualifyColumn(table, column, column);
	}

	/**
	 * These joins use literal table and column names, so they must match the constants in the
	 * table classes. The inner joins drop devices with no group and alarms with no device. The
	 * grouped join keeps groups that have no devices or alarms, and their device and alarm columns
	 * come back null.
	 */
	public interface TableJoins {

		/**
		 * SMS Alarms joined with SMS devices and groups
		 */
		public static final String TABLE_SMS_ALARM_DEVICE_GROUP =
				"sms_alarm INNER JOIN sms_device ON sms_alarm.dev_id=sms_device._id " +
						"INNER JOIN alarm_group ON sms_device.alarm_group_id=alarm_group._id";

		/**
		 * SMS Alarms joined with SMS devices and groups grouped by groups.
		 */
		public static final String TABLE_SMS_ALARMS_GROUPED =
				"alarm_group LEFT JOIN sms_device ON alarm_group._id=sms_device.alarm_group_id " +
						"LEFT JOIN sms_alarm ON sms_device._id=sms_alarm.dev_id";

		/**
		 * SMS devices joined with groups
		 */
		public static final String TABLE_SMS_DEVICE_GROUP = "sms_device INNER JOIN alarm_group ON " +
				"sms_device.alarm_group_id=alarm_group._id";

	}

}
