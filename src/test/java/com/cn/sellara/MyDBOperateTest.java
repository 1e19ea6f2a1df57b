/*
 * Runs MyDBOperate on the app's SQLite database under Robolectric. Records of car, time, latitude
 * and longitude are inserted, read back in full or by id, and deleted by car and time, by id, or
 * all at once. A separate test opens the file through MyDBOpenHelper with a higher version and
 * checks that the table comes back empty.
 */
package com.cn.sellara;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDBOperateTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static int count(Cursor cursor) {
		// Each cursor is closed after counting, so none stays open past its check.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void storesQueriesAndDeletesHistoryRecords() {
		MyDBOperate store = new MyDBOperate(app);
		store.open();
		// insertRecord returns the new row id, which starts at 1 in this test's database, so three
		// inserts give 1, 2 and 3.
		assertEquals(1, store.insertRecord("A12345", "2026/3/7 8:01", 39.98f, 116.31f));
		assertEquals(2, store.insertRecord("A12345", "2026/3/7 8:05", 39.981f, 116.315f));
		assertEquals(3, store.insertRecord("B67890", "2026/3/7 9:00", 39.91f, 116.4f));
		assertEquals(3, count(store.queryRecord()));

		Cursor second = store.queryRecord(2);
		// The values are read without moveToFirst, so queryRecord(id) must return the cursor
		// already on its row.
		assertEquals("2026/3/7 8:05", second.getString(second.getColumnIndexOrThrow(Constants.CUR_TIME)));
		assertEquals(116.315f, second.getFloat(second.getColumnIndexOrThrow(Constants.LONGITUDE)), 0);
		second.close();
		assertEquals(0, count(store.queryRecord(99)));

		// Car and time must both match: A12345 has no 9:00 record, so no rows are removed.
		assertEquals(0, store.deleteRecord("A12345", "2026/3/7 9:00"));
		assertEquals(1, store.deleteRecord("B67890", "2026/3/7 9:00"));
		assertEquals(1, store.deleteRecord(1));
		assertEquals(1, count(store.queryRecord()));
		// The delete with no arguments removes every remaining row and returns how many it
		// removed, here the one left.
		assertEquals(1, store.deleteRecord());
		assertEquals(0, count(store.queryRecord()));
		// Once the table is empty, the next insert gets id 1 again.
		assertEquals(1, store.insertRecord("C24680", "2026/3/7 10:00", 39.08f, 117.2f));
		store.close();
	}

	@Test
	public void upgradeMakesTheTableAnew() {
		MyDBOperate store = new MyDBOperate(app);
		store.open();
		store.insertRecord("A12345", "2026/3/7 8:01", 39.98f, 116.31f);
		store.close();
		// Opening the same file one version higher runs the upgrade, and the saved record is gone,
		// so the upgrade builds a fresh table.
		MyDBOpenHelper upgraded = new MyDBOpenHelper(app, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION + 1);
		assertEquals(0, count(upgraded.getReadableDatabase().query(Constants.TABLE_NAME, null, null, null, null, null, null)));
		upgraded.close();
	}
}
