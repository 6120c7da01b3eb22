package com.jalmeto.android.fru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/// The purpose of this class is to receive TSP data from the TSPData
/// class and display it to the user on their screen in an
/// easy to read manner.
public class TSPTrackActivity extends Activity 
							  implements AdListener, DataUpdateListener {
	
	private KSoftUpdates ksoft;
	
	private TSPData	tspData;
	
	/// Commonly used TextViews in the UI.
	private TextView vFundName;
	private TextView vPrice;
	private TextView vPriceDate;
	private TextView vDailyChange;
	private TextView vDailyPercent;
	private TextView vWeeklyChange;
	private TextView vWeeklyPercent;
	private TextView vMonthlyChange;
	private TextView vMonthlyPercent;
	
	private Button	vIntervalSelector;
	
	private Button	vOptionsMenu;
	private View 	vPopupContent;
	private PopupWindow vPopup;
	private View 	vOptionsContent;
	private PopupWindow vOptions;
	
	private ViewSwitcher vHistorySwitcher;
	private ChartView	 vChart;
	private SeekBar		 vChartSlider;
	private ListView lvFunds;
	private ListView lvHistory;
	private ViewAnimator vMainAnimator;
	private AdView       vAd;

	private boolean onCreateFinished = false;
	
	private Context	curContext;
	
	@Override
	public void onStart()
	{
	    super.onStart();
	 
	    // Disable analytics tracking for emulator runs.
	    if (!"sdk".equals( Build.PRODUCT ) && !"google_sdk".equals( Build.PRODUCT) )
	    {
		    FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
		    // disable logging
		    FlurryAgent.setLogEnabled( false ); 
	    }
	    else
	    {
	        Log.d("testing", "RUNNING IN EMULATOR");
	    }
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	 
	    // stop the flurry session
	    FlurryAgent.onEndSession(this);
	}    

	    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout of the application based on the main layout.
        setContentView(R.layout.main);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Keep track of the context.
    	curContext = this;
    }
    
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();

    	// Inflate the data page.
    	ViewStub vDataPage = (ViewStub) findViewById(R.id.data_page_stub);
    	// Must happen before the worker thread runs, because wireViews looks up views that exist
    	// only after the stub is inflated. A ViewStub can be inflated only once; onPause finishing
    	// the activity keeps this from running twice on one instance.
    	vDataPage.inflate();

    	// Launch the wireViews() method in a thread to keep
    	// the UI responsive as reading the TSP data into memory can take
    	// a few seconds; startViews() follows on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// wireViews must complete before startViews, which uses lvFunds, vChart,
				// vChartSlider and vMainAnimator. startViews sets the funds list's adapter, which
				// requests a layout, so it runs on the UI thread.
				wireViews();
				runOnUiThread(new Runnable() {
					public void run() {
						startViews();
					}
				});
			}
		}).start();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Finish this activity whenever it is paused.
    	finish();
    }

    /// Used to wire up all the views. Views should be connected up in this
    /// method and not inside an onClick event handler.
    public void wireViews() {
    	// Get the TSPData instance.
    	tspData = TSPData.getInstance(getApplicationContext());

    	// Create the KSoftUpdates class.
    	ksoft = new KSoftUpdates(this);
    	
    	// Get the current ViewAnimator.
    	vMainAnimator = (ViewAnimator) findViewById(R.id.main_view_animator);
    	
    	// Get the views we're going to be needing.
    	lvFunds = (ListView) findViewById(R.id.listview_funds);
		lvHistory = (ListView) findViewById(R.id.listview_history);
		
        vFundName = (TextView) findViewById(R.id.bx_fund);
        vPrice = (TextView) findViewById(R.id.bx_price);
        vPriceDate = (TextView) findViewById(R.id.bx_price_date);
        vDailyChange = (TextView) findViewById(R.id.bx_daily_change);
        vDailyPercent = (TextView) findViewById(R.id.bx_daily_percent);
        vWeeklyChange = (TextView) findViewById(R.id.bx_weekly_change);
        vWeeklyPercent = (TextView) findViewById(R.id.bx_weekly_percent);
        vMonthlyChange = (TextView) findViewById(R.id.bx_monthly_change);
        vMonthlyPercent = (TextView) findViewById(R.id.bx_monthly_percent);
        vIntervalSelector = (Button) findViewById(R.id.btn_interval_selector);
        
        // Create and assign the popup information used for the interval
        // selection popup menu.
        vOptionsMenu = (Button) findViewById(R.id.btn_menu);
        vPopupContent = View.inflate(this, R.layout.interval_menu, null);
        vPopup = new PopupWindow(vPopupContent, 100, 100);
        // The 100x100 size is replaced by WRAP_CONTENT, so the popup sizes to its content.
        vPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // Create and assign the main options menu for the application.
        vOptionsContent = View.inflate(this, R.layout.options_menu, null);
        vOptions = new PopupWindow(vOptionsContent, 100, 100);
        vOptions.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        vHistorySwitcher = (ViewSwitcher) findViewById(R.id.vs_history);
        
        // Set the chart view to use the chart slider.
        vChart = (ChartView) findViewById(R.id.chartview);
        vChartSlider = (SeekBar) findViewById(R.id.chart_slider);
        // Slider range is 0..80 and it starts at the maximum.
        vChartSlider.setMax(80);
        vChartSlider.setProgress(80);
        
        // Setup the banner ad.
        vAd = (AdView) findViewById(R.id.adView);
    }
    
    /// Used to initialize all of the views with data.
    public void startViews() {
    	// Create and attach a listener to the funds listview.
    	lvFunds.setAdapter(new FundsListAdapter(this));
    	// The adapter doubles as the click listener. This cast fails if FundsListAdapter stops
    	// implementing OnItemClickListener.
    	lvFunds.setOnItemClickListener((AdapterView.OnItemClickListener)lvFunds.getAdapter());
    	
    	// Attach the chart slider to the chart view.
    	vChartSlider.setOnSeekBarChangeListener(vChart);
    	
    	// Call the TSPData class to provide updates for data changes.
    	TSPData.getDataUpdateNotices(this);

    	// Update the messages shown to the user.
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	        // Advance the history switcher to its next view, from child 0 to child 1. On the UI
    	        // thread: a layout request from the worker during a layout pass would leave the hidden
    	        // data page's later requests to reach the view root from the wrong thread.
    	        vHistorySwitcher.showNext();

    	    	// Runs on the UI thread, so updateViews' wait for the data lock blocks the UI
    	    	// until the lock is obtained.
    	    	updateViews();

	    		// Make the data view the initial view, a slide effect into view.
	    		vMainAnimator.setDisplayedChild(1);
	    		vMainAnimator.setInAnimation(curContext, R.anim.v_anim_slide_up_in);
	    		vMainAnimator.setOutAnimation(curContext, R.anim.v_anim_slide_down_out);
	    		}
    	});
    }
    
    
    /// Primary method for updating the user interface with data.
    public void updateViews() {
    	// Wait until the data array lock is acquired before accessing data.
    	while (TSPData.getDataArrayLock() == false) {
    		// Polls every 10 ms. Interruption is ignored and waiting continues. The lock is
    		// released at the end even when fundData is null.
    		try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
    	}
		// When it is null, all views keep their previous values.
		String[] fundData = tspData.getCurDataForFund(tspData.getCurFund());
    	if (fundData != null) {
	    	vFundName.setText(fundData[TSPData.FundName]);
	    	vPrice.setText(fundData[TSPData.FundPrice]);
	    	vPriceDate.setText("Prices as of: " + fundData[TSPData.PriceDate]);
	    	vDailyChange.setText(fundData[TSPData.DailyChange]);
	    	vDailyPercent.setText(fundData[TSPData.DailyPercent]);
	    	vWeeklyChange.setText(fundData[TSPData.WeeklyChange]);
	    	vWeeklyPercent.setText(fundData[TSPData.WeeklyPercent]);
	    	vMonthlyChange.setText(fundData[TSPData.MonthlyChange]);
	    	vMonthlyPercent.setText(fundData[TSPData.MonthlyPercent]);
	    	
	    	switch(tspData.getCurInterval()) {
	    		case TSPData.IntervalDaily:
	    			vIntervalSelector.setText("Daily");
	    			break;
	    		case TSPData.IntervalWeekly:
	    			vIntervalSelector.setText("Weekly");
	    			break;
	    		case TSPData.IntervalMonthly:
	    			vIntervalSelector.setText("Monthly");
	    			break;
	    	}
	    	
	    	// Update the chart data.
	    	vChart=(ChartView) findViewById(R.id.chartview);
	    	if (vChart != null) {
	    		vChart.updateData();
	    	}
	    	
	    	// Update the history list.
	    	lvHistory.setAdapter(new HistoryListAdapter(this));
	    	
	        ((FundsListAdapter)lvFunds.getAdapter()).notifyDataSetChanged();
    	}
    	
    	// Release the data array lock.
    	TSPData.releaseDataArrayLock();
    }

	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
	
	/**
	 * Id 1 is the only dialog built here. It cannot be cancelled and closes only through "Ok".
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
	        case 1:
	        {
	        	// Database update start message.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("F.R.U. has started downloading TSP data and it will take a while to complete.\n\n" +
	        					   "You can begin using F.R.U. and the green status bar in the middle will keep you " +
	        					   "updated on its status.")
	        		   .setCancelable(false)
	        		   .setPositiveButton("Ok", null);
	        	dialog = builder.create();
	        	break;
	        }
	        default:
	        {
	        	dialog = null;
	        }
        }
        return dialog;
    }

	@Override
	public void dataUpdated(int updateType) {
		// Updates may arrive from a non-UI thread, so the refresh is posted to the UI thread.
		runOnUiThread(new Runnable() {
		    public void run() {
			    updateViews();
			    }
		});
	}
	
	/**
	 * Click handler shared by buttons from several inflated layouts. It dispatches on view id.
	 */
	public void buttonClicked (View inView) {
		switch (inView.getId()) {
			case R.id.btn_interval_daily:
				// Hide the interval menu and set the interval for Daily.
				vPopup.dismiss();
				tspData.setCurInterval(TSPData.IntervalDaily);
				FlurryAgent.logEvent("Daily");
				break;
			case R.id.btn_interval_weekly:
				// Hide the interval menu and set the interval for Weekly.
				vPopup.dismiss();
				tspData.setCurInterval(TSPData.IntervalWeekly);
				FlurryAgent.logEvent("Weekly");
				break;
			case R.id.btn_interval_monthly:
				// Hide the interval menu and set the interval for Monthly.
				vPopup.dismiss();
				tspData.setCurInterval(TSPData.IntervalMonthly);
				FlurryAgent.logEvent("Monthly");
				break;
			case R.id.btn_close_about:
				// We only have one secondary view currently so this should be ok.
				vMainAnimator.setDisplayedChild(1);
				break;
			case R.id.btn_interval_selector:
				// Display or hide the popup interval menu.
				if (vPopup.isShowing()) {
					vPopup.dismiss();
				}
				else {
					vPopup.showAsDropDown(vIntervalSelector);
				}
				break;
			case R.id.btn_menu:
				// Display or hide the overall options menu.
				if (vOptions.isShowing()) {
					vOptions.dismiss();
				}
				else {
					vOptions.showAsDropDown(vOptionsMenu);
				}
				break;
			case R.id.btn_options_history_switcher:
				// Change the history display between the listing view and
				// chart view.
				vOptions.dismiss();
				// The label names the view that will be shown. With two children, showNext wraps.
				// For example, label "Chart": set child 0, showNext shows child 1, and the label
				// becomes "Data". With the other label, set child 1, showNext wraps to child 0.
				if ("Chart".equals(((Button)inView).getText().toString())) {
					vHistorySwitcher.setDisplayedChild(0);
					((Button)inView).setText("Data");
				}
				else {
					vHistorySwitcher.setDisplayedChild(1);
					((Button)inView).setText("Chart");
				}
				vHistorySwitcher.showNext();
				break;
			case R.id.btn_options_price_update:
				// Update the TSP data.
				vOptions.dismiss();
				showDialog(1);
				// Static call: the update works on TSPData's shared state, not this activity's
				// instance.
				TSPData.initDataUpdate();
				break;
			case R.id.btn_options_about:
				// Change the active view to the about view.
				vOptions.dismiss();
				vMainAnimator.setDisplayedChild(2);
				// ksoft is created in wireViews, so this button works only after the worker thread
				// has finished wiring.
				ksoft.showApps((ViewFlipper)findViewById(R.id.vs_about_programs));
				break;
		}
	}
}
