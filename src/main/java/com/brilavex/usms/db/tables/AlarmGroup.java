package com.brilavex.usms.db.tables;

/**
 * This table serves as a common group. Either the Alarm Group can be owned by a single SMS Device
 * or a group of them.
 */
public class AlarmGroup {

	public static final String COLUMN_COLOR = "color";

	public static final String COLUMN_DESC = "description";

	public static final String COLUMN_ICON = "icon";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_NAME = "name";

	public static final String COLUMN_SOUND = "sound";

	public static final String COLUMN_STATUS = "status";

	/**
	 * Group names are unique, and with no conflict clause a duplicate name makes the insert fail.
	 * status defaults to 1, which SmsFilter treats as an active group.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + AlarmGroup.TABLE_ALARM_GROUP + "(" +
			COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_NAME + " TEXT NOT NULL, " +
			COLUMN_DESC + " TEXT, " +
			COLUMN_COLOR + " TEXT, " +
			COLUMN_SOUND + " TEXT, " +
			COLUMN_ICON + " TEXT, " +
			COLUMN_STATUS + " INTEGER DEFAULT '1', " +
			"UNIQUE (" + COLUMN_NAME + ")" +
			")";

	public static final String TABLE_ALARM_GROUP = "alarm_group";

}
