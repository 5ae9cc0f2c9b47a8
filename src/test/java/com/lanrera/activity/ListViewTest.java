/*
 * Tests the list picker the engine opens when the listview variable is set. pick() seeds a
 * three-row items table, sets the variable to "db|sql", takes the intent started for a result and
 * builds a GListViewActivity from it. returnResult() hands that picker's result code and intent
 * back to the main activity. Titles and colours set beforehand must show on the picker, and either
 * the picked row or an error text must come back as a notify line.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The list picker started by the engine, with its settings, and its result. */
public class ListViewTest extends EngineTestBase {

	/** Starts the picker for "items.db|sql" and gives back the started screen. */
	GListViewActivity pick(String sql) throws Exception {
		activity.getDatabasePath("items.db").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("items.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY, name TEXT, price REAL)");
		// Emptying the table keeps exactly three rows. Because the table is empty, the INTEGER
		// PRIMARY KEY ids restart at 1, so alpha, beta and gamma get 1, 2 and 3.
		db.execSQL("DELETE FROM items");
		for (String name : new String[] { "alpha", "beta", "gamma" }) {
			db.execSQL("INSERT INTO items (name, price) VALUES (?, 1.5)", new Object[] { name });
		}
		db.close();
		setOsVar("listview", "items.db|" + sql);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Only the part before "|" travels as the db extra.
		assertEquals(GoDBVMActivity.REQ_LISTVIEW, started.requestCode);
		assertEquals("items.db", started.intent.getStringExtra("db"));
		return Robolectric.buildActivity(GListViewActivity.class, started.intent).setup().get();
	}

	void returnResult(GListViewActivity list) {
		ShadowActivity picker = shadowOf(list);
		// A new intent for GListViewActivity is used to deliver the result to the main activity.
		Intent request = new Intent(activity, GListViewActivity.class);
		shadowOf(activity).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
	}

	@Test
	public void pickedRowReachesTheEngineAndSettingsShow() throws Exception {
		setOsVar("listtitle", "Pick a part");
		setOsVar("listtitlecolor", "0xFF00FF00");
		setOsVar("listbgcolor", "0xFF000080");
		setOsVar("listfgcolor", "0xFFFFFF00");
		GListViewActivity list = pick("SELECT _id, name FROM items ORDER BY _id");
		assertEquals("Pick a part", list.textView.getText().toString());
		// The hex string "0xFF00FF00" must end up as this ARGB int.
		assertEquals(0xFF00FF00, list.textView.getCurrentTextColor());
		assertEquals(0xFF000080, ((ColorDrawable) list.listView.getBackground()).getColor());
		ListView rows = list.listView;
		assertEquals(3, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		TextView beta = (TextView) rows.getChildAt(1);
		assertEquals("beta", beta.getText().toString());
		// Color.YELLOW is 0xFFFFFF00, the listfgcolor set above.
		assertEquals(Color.YELLOW, beta.getCurrentTextColor());
		rows.performItemClick(beta, 1, rows.getAdapter().getItemId(1));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		returnResult(list);
		waitFor("godb: postNotify 0 1030 1 1 beta");
	}

	@Test
	public void badQueriesAndBackEndInAnError() throws Exception {
		returnResult(pick("SELECT _id, name, price FROM items"));
		// Three columns break the two-column rule, and the picker's error text comes back
		// unchanged.
		waitFor("godb: postNotify 0 1030 2 error Only two columns should be in the query.Note : One column has to be named _id.");
		returnResult(pick(""));
		waitFor("godb: postNotify 0 1030 2 error sql is empty");
		GListViewActivity list = pick("SELECT _id, name FROM items");
		// Leaving by back without a pick still returns a result, which is reported as
		// back_pressed.
		list.onBackPressed();
		returnResult(list);
		waitFor("godb: postNotify 0 1030 2 error back_pressed");
	}
}
