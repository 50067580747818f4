/*
 * Creates and migrates the SQLite schema for alarm groups, SMS devices and SMS alarms, and turns
 * on foreign-key enforcement on each open. onCreate builds the current schema directly, while
 * onUpgrade brings older ones up step by step.
 */
package com.brilavex.usms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilavex.usms.db.tables.AlarmGroup;
import com.brilavex.usms.db.tables.SmsAlarm;
import com.brilavex.usms.db.tables.SmsDevice;

public class AlarmManagerDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "alarmmanager.db";

	private static final int DB_VERSION = 4;

	public AlarmManagerDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite keeps foreign keys off per connection unless told, so without this the ON DELETE
		// CASCADE clauses in the table definitions would not fire.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AlarmGroup.CREATE_TABLE);
		db.execSQL(SmsDevice.CREATE_TABLE);
		db.execSQL(SmsAlarm.CREATE_TABLE);
		createIndexes(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// The blocks fall through: a version 1 database runs all three, a version 3 one only adds
		// status.
		if(oldVer == 1) {
			db.execSQL("ALTER TABLE alarm_group ADD COLUMN color TEXT");
			db.execSQL("ALTER TABLE alarm_group ADD COLUMN sound TEXT");
			db.execSQL("ALTER TABLE alarm_group ADD COLUMN icon TEXT");
		}

		if(oldVer <= 2) {
			createIndexes(db);
		}

		if(oldVer <= 3) {
			db.execSQL("ALTER TABLE alarm_group ADD COLUMN status INTEGER DEFAULT '1'");
		}
	}

	private void createIndexes(SQLiteDatabase db) {
		// Plain CREATE INDEX fails if the index exists, so this runs once per database, from
		// onCreate or the upgrade from version 2 or below.
		db.execSQL("CREATE INDEX idx_alarm_group_name ON alarm_group ( name ASC)");
		db.execSQL("CREATE INDEX idx_dev_name ON sms_device ( dev_name ASC)");
		db.execSQL("CREATE INDEX idx_msg_body ON sms_alarm ( msg_body)");
	}

}
