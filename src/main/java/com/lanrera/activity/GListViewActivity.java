/*
 * Shows the rows of an SQL query as a full-screen list and returns the tapped row to the caller.
 * The static setters parse caller-supplied strings into shared styling fields, and onCreate reads
 * those fields when it builds the view. onCreate also opens the database named in the intent
 * extras, runs the "sql" query and binds the one column that is not "_id". A tap returns RESULT_OK
 * with the row's index and text. Any failure, or Back, returns RESULT_CANCELED with an "error"
 * extra. The static currentState lets only one instance set itself up at a time, and every exit
 * path resets it to 0.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrera.db.GDBHelper;
import com.lanrera.embedbrow.GUtils;
import com.openda.apps.qxmobilelineside.R;

public class GListViewActivity extends Activity
{
	protected ListView listView ;
	protected TextView textView ;
	protected Cursor cursor ;
	protected ListAdapter adapter;
	protected String boundColumn = "";
	protected SQLiteDatabase db ;
	/**
	 * Both gradient fields start out pointing at this one array, and setColorsToArray also falls
	 * back to it.
	 */
	protected static int[] def = {0, Color.RED, 0};
	public static int backGroundColor = 0;
	public static int foreGroundColor = Color.WHITE;
	public static int dividerWidth = 1;
	public static int textAlignment = Gravity.CENTER;
	public static int titleTextAlignment = Gravity.CENTER;
	public static int titleTextSize = -1;
	public static int titleHeight = -1;
	public static int titleTextColor = Color.WHITE;
	public static int[] dividerGradientColors = def;
	public static int[] highlightGradientColors = def;
	public static String title = "";
	/* State 0 -> Init , 1->running */
	private static int currentState = 0;

	/**
	 * Parses a "0x" prefix as hex through a long, so full ARGB values keep their alpha bit. For
	 * example, "0xFFFF0000" gives 4294901760, which the cast turns into -65536 (Color.RED). Text
	 * that will not parse gives defVal. A null val throws, because toLowerCase runs outside the
	 * try.
	 */
	public static int getIntVal(String val,int defVal) {
		int retVal = defVal;
		boolean isHex = val.toLowerCase().startsWith("0x");
		try
		{
			if(isHex){
				val = val.substring(2);
				retVal = (int) Long.valueOf(val, 16).longValue();
			}
			else {
				retVal = Integer.parseInt(val);
			}
		}
		catch(Exception e)
		{
			/* use default value */
		}
		return retVal;
	}

	public static void setTitleHeight(String tHeight) {
		titleHeight = getIntVal(tHeight,-1);
	}

	public static void setDividerWidth(String dividerWidth) {
		GListViewActivity.dividerWidth = getIntVal(dividerWidth,1);
	}

	public static void setBackGroundColor(String backGroundColor) {
		GListViewActivity.backGroundColor = getIntVal(backGroundColor,0);
	}

	public static void setForeGroundColor(String foreGroundColor) {
		GListViewActivity.foreGroundColor = getIntVal(foreGroundColor,Color.WHITE);
	}

	public static void setListTextAlignment(String textAlignment) {
		GListViewActivity.textAlignment = getIntVal(textAlignment,Gravity.CENTER);
	}
	public static void setTitleTextAlignment(String textAlignment) {
		titleTextAlignment = getIntVal(textAlignment,Gravity.CENTER);
	}

	public static void setDividerGradientColors(String dividerGradientColors) {
		GListViewActivity.dividerGradientColors = setColorsToArray(dividerGradientColors);
	}

	public static void setHighlightGradientColors(String highlightGradientColors) {
		GListViewActivity.highlightGradientColors = setColorsToArray(highlightGradientColors);
	}

	public static void setTitleTextSize(String textsize) {
		titleTextSize = getIntVal(textsize,-1);
	}

	public static void setListTitleTextColor(String titleTextColor) {
		GListViewActivity.titleTextColor = getIntVal(titleTextColor,-1);
	}

	/**
	 * Needs exactly three comma-separated parts, after GUtils.replace is applied for "{" and "}".
	 * For example, "{0xFF000000,0xFFFF0000,0}" gives three ints. Any other count returns def. A
	 * part that fails to parse, such as one with a leading space, becomes 0.
	 */
	private static int[] setColorsToArray(String gradientColors) {
		int[] clrs = def;
		if(gradientColors == null) return clrs;
		String colors = gradientColors;
		colors = GUtils.replace(colors, "{", "");
		colors = GUtils.replace(colors,"}", "");
		String[] dg = colors.split("\\,");
		if(dg==null) return clrs;
		if(dg.length != 3) return clrs;
		clrs = new int[3];
		for(int i = 0 ; i < 3 ;i++) {
			clrs[i] = getIntVal(dg[i],0);
		}
		return clrs;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A second onCreate while another instance is running returns here without setting a
		// layout.
		if(currentState != 0)
		{
			return ;
		}
		currentState = 1;
		// This must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.listview);
		listView = findViewById(R.id.list);
		textView = findViewById(R.id.text);
		/* set the title */
		if((title == null) || (title.length()<=0)) {
			textView.setText("");
			textView.setEnabled(false);
			textView.setVisibility(View.GONE);
		}
		else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(title);
			textView.setEnabled(true);
		}
		
		if(titleTextSize!=-1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize); /* in DIP */
		}
		textView.setGravity(titleTextAlignment);
		
		if(titleHeight!=-1) {
			textView.setHeight(titleHeight);
		}
		
		if(titleTextColor!=-1) {
			textView.setTextColor(titleTextColor);
		}
		
		LinearLayout listLayout = findViewById(R.id.listlayout);
		/* fetch the sql args */
		Bundle extras = getIntent().getExtras();
		// With no extras, the screen stays open with an empty list, and the state is reset so a
		// later launch can set itself up.
		if (extras == null) {
			currentState = 0 ;
			return;
		}
		
		String sql = extras.getString("sql");
		if(sql == null || sql.length()==0)
		{
			finishWithError("sql is empty");
			return ;
		}
		String dbName = extras.getString("db");
		gDb = new GDBHelper(this,dbName);
		try
		{
			db = gDb.getDatabase();
		}
		catch(Exception e){
			finishWithError(e.toString());
			return ;
		}
		try
		{
			// The query runs with no bind arguments, so the caller must put any values directly
			// into the sql text.
			cursor = db.rawQuery(sql, new String[]{} );
		}
		catch(Exception e) {
			finishWithError(e.toString());
			return ;
		}
		String[] cols = cursor.getColumnNames();
		// The cursor adapter needs an "_id" column plus the one column that is displayed. The
		// match on "_id" ignores case. If neither column is "_id", the later column becomes
		// boundColumn.
		if(cols.length!=2) {
			finishWithError("Only two columns should be in the query.Note : One column has to be named _id.");
			return ;
		}
		for(int i = 0 ; i <cols.length ;i++){
			if(!cols[i].toLowerCase().equals("_id"))
				boundColumn = cols[i] ;
		}
		try {
			// SimpleCursorAdapter throws when the cursor has no "_id" column, which is why this
			// call is wrapped in a try.
			adapter = new GDBCursorAdapter(this , android.R.layout.simple_list_item_1 , cursor , new String[]{boundColumn} , new int [] { android.R.id.text1});
		}
		catch (Exception e) {
			finishWithError(e.toString());
			return ;
		}
		listView.setAdapter(adapter);
		// The cache hint matches the background so rows don't flash another colour while
		// scrolling.
		listView.setCacheColorHint(backGroundColor);
		listView.setBackgroundColor(backGroundColor);
		listLayout.setBackgroundColor(backGroundColor);
		textView.setBackgroundColor(backGroundColor);
		// Both the selector and the divider are three-colour right-to-left gradients taken from
		// the parsed arrays.
		listView.setSelector(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,highlightGradientColors));
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,dividerGradientColors));
		
		listView.setDividerHeight(dividerWidth);
		listView.setClickable(true);
		listView.setOnItemClickListener(new OnItemClickListener () {
			public void onItemClick(AdapterView<?> listView, View view, int position, long rowid)
			{
				try {
					// The cast works because simple_list_item_1 inflates a bare TextView. Position
					// is sent as a string, so 0 becomes "0".
					String t = ((TextView)view).getText().toString();
					Intent intent = new Intent();
					intent.putExtra("index" , ""+position);
					intent.putExtra("name" , t);
					db.close() ;
					setResult(RESULT_OK, intent);
					currentState = 0 ;
					finish();
				}
				catch(Exception e) {
					System.out.println(e.toString());
				}
			}});
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	GDBHelper gDb;
	/**
	 * Applies the static text colour and alignment to each row before the parent copies in the
	 * bound column's text.
	 */
	class GDBCursorAdapter extends SimpleCursorAdapter {
		public GDBCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			return super.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView)view).setTextColor(foreGroundColor);
			((TextView)view).setGravity(textAlignment);
			super.bindView(view, context, cursor);
		}
	}

	/**
	 *  if error occurred then the previous screen can be notified by sending an error message
	 *  
	 * @param error message
	 */
	protected void finishWithError(String error)
	{
		// Closing the database first releases it before the result goes back to the caller.
		if(db!=null)
			try {
				db.close();
			}
		catch(Exception e){}
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(Activity.RESULT_CANCELED,intent);
		currentState = 0 ;
		finish();
	}

	/**
	 * for back button pressed do it
	 */
	public void onBackPressed()
	{
		// Reports "back_pressed" as a cancellation error before the default back handling runs.
		finishWithError("back_pressed");
		super.onBackPressed();
	}
	protected void onDestroy()
	{
		if(db!=null)
			try {
				db.close();
			}
		catch(Exception e){}
		// Only onDestroy closes the cursor. onStop closes just the database.
		if(cursor!=null)
			cursor.close();
		currentState = 0 ;
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onStop()
	{
		if(db!=null)
			try {
				db.close();
			}
		catch(Exception e){}
		// Resetting the state here lets the next launch set itself up even if this instance is
		// never destroyed.
		currentState = 0 ;
		super.onStop();
	}
}
