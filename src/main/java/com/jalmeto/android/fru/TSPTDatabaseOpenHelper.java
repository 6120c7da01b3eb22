package com.jalmeto.android.fru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Creates and seeds tsp_data.db. onCreate runs only when the database file does not exist yet, so
 * changes to the seed data reach only fresh installs.
 */
public class TSPTDatabaseOpenHelper extends SQLiteOpenHelper {
	/// Used for the name of the database.
	private static final String DATABASE_NAME = "tsp_data.db";

	/// Used for the version number for the database.
	private static final int DATABASE_VERSION = 1;
	
	/// Required to keep track of the context being used during class creation,
	/// so it can be used in onCreate() later for creating the UI elements.
	private static Context curContext;
	
	/// Used for displaying the initialization message to the user.
	private ProgressDialog initDbDialog;
	
	/**
	 * The context must be an Activity because onCreate casts it to post dialog work. It is kept in
	 * a static field, so the most recently constructed helper's context is the one used.
	 */
	TSPTDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// Save this context locally so we can show progress updates to the user.
		curContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Show message to the user explaining what is going on.
		((Activity) curContext).runOnUiThread(new Runnable() {
		    public void run() {
		    	// initDbDialog is assigned only when this runnable runs. The dismiss runnable is
		    	// posted to the same UI queue afterwards, so it runs later and finds the dialog
		    	// set.
		    	initDbDialog = ProgressDialog.show(curContext, "", 
		                "Initializing TSP data.\nPlease wait...", true);
		    }
		});
		
		// Create the SQL tables for storing our TSP data.
		db.beginTransaction();
		try {
			// PRICES is keyed by (FUNDID, PRICEDATE), so a repeated fund/date line in the raw file
			// fails its insert. insert returns -1 in that case and loading continues.
			db.execSQL("CREATE TABLE FUNDS (FUNDID INTEGER,FUNDNAME TEXT,FUNDORD INTEGER,PRIMARY KEY (FUNDID));");
			db.execSQL("CREATE TABLE PRICES (FUNDID INTEGER,PRICEDATE DATE,PRICE NUMERICS(5,4),PRIMARY KEY (FUNDID, PRICEDATE),FOREIGN KEY (FUNDID) REFERENCES FUNDS);");

			// Fund Names
			String fundData[][] = {
					{"1","G Fund","1"},
					{"2","F Fund","2"},
					{"3","C Fund","3"},
					{"4","S Fund","4"},
					{"5","I Fund","5"},
					{"6","L 2020","6"},
					{"7","L 2030","7"},
					{"8","L 2040","8"},
					{"9","L 2050","9"},
					{"10","L Income","10"}};
			// Insert the fund data.
			ContentValues tempValues = new ContentValues();
			for (int i = 0; i < fundData.length; i++) {
				tempValues.clear();
				tempValues.put("FUNDID", fundData[i][0]);
				tempValues.put("FUNDNAME", fundData[i][1]);
				tempValues.put("FUNDORD", fundData[i][2]);
				db.insert("FUNDS", null, tempValues);
			}
			
			// Price Data
			BufferedReader initDataStore = null;
			try {
				initDataStore = new BufferedReader(new InputStreamReader(curContext.getResources().openRawResource(R.raw.tsp_data)));
			    String newLine = initDataStore.readLine();
				while (newLine != null) {
					// Each raw line is expected as "fundId,date,price". A line with fewer than
					// three fields throws here, which skips setTransactionSuccessful and rolls
					// back both tables.
					String newLineData[] = TextUtils.split(newLine, ",");
					tempValues.clear();
					tempValues.put("FUNDID", newLineData[0]);
					tempValues.put("PRICEDATE", newLineData[1]);
					tempValues.put("PRICE", newLineData[2]);
					db.insert("PRICES", null, tempValues);
					newLine = initDataStore.readLine();
				}
			}
			catch (IOException e) {
			}
			finally {
				if (initDataStore != null) {
					try {
						initDataStore.close();
					} catch (IOException e) {
					}
				}
			}
			
			// Only reached without a runtime exception. endTransaction then commits; otherwise
			// FUNDS and PRICES are both discarded.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Kill the initialize database dialog.
		((Activity) curContext).runOnUiThread(new Runnable() {
		    public void run() {
		    	initDbDialog.dismiss();
		    }
		});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
