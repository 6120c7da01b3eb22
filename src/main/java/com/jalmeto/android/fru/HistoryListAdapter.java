package com.jalmeto.android.fru;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * HistoryListAdapter: Displays historical data from the current TSP fund
 * 
 */
public class HistoryListAdapter extends BaseAdapter {

	// TSP Data Information
	private TSPData tspData;

	// Standard variables
	private LayoutInflater mInflater;

	// Cache history data
	private String[][] curHistoryData;
	private int curFund, curInterval;

	// Default Constructor
	public HistoryListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		tspData = TSPData.getInstance(context);

		curFund = tspData.getCurFund();
		curInterval = tspData.getCurInterval();
		// Any interval other than daily or weekly gives monthly history
		if (curInterval == TSPData.IntervalDaily) {
			curHistoryData = tspData.getDailyHistoryData(curFund);
		} else if (curInterval == TSPData.IntervalWeekly) {
			curHistoryData = tspData.getWeeklyHistoryData(curFund);
		} else {
			curHistoryData = tspData.getMonthlyHistoryData(curFund);
		}
	}

	public int getCount() {
		return (curHistoryData.length - 1);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is
		// no need to re-inflate it. We only inflate a new View when the
		// convertView supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.history_list_item, null);

			// Creates a ViewHolder and stores references to the child views
			holder = new ViewHolder();
			holder.vPriceDate = (TextView) convertView
					.findViewById(R.id.bx_hist_price_date);
			holder.vPrice = (TextView) convertView
					.findViewById(R.id.bx_hist_price);
			holder.vPriceChange = (TextView) convertView
					.findViewById(R.id.bx_hist_price_change);
			holder.vPercentChange = (TextView) convertView
					.findViewById(R.id.bx_hist_percent_change);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.vPriceDate.setText(curHistoryData[position][0]);
		holder.vPrice.setText(curHistoryData[position][1]);
		
		float curPrice, prevPrice, priceChange, percentChange;
		if (position < (curHistoryData.length -2)) {
			curPrice = Float.valueOf(curHistoryData[position][1]);
			prevPrice = Float.valueOf(curHistoryData[position+1][1]);
			priceChange = curPrice - prevPrice;
			percentChange = priceChange / prevPrice * 100f;
			holder.vPriceChange.setText(String.format("%.4f", priceChange));
			holder.vPercentChange.setText(String.format("%.3f%%", percentChange));
		} else {
			holder.vPriceChange.setText("n/a");
			holder.vPercentChange.setText("n/a");
		}
		
		
		return convertView;
	}

	// Class used to store reference to interior widgets within each
	// row View object in the ListView
	static class ViewHolder {
		TextView vPriceDate;
		TextView vPrice;
		TextView vPriceChange;
		TextView vPercentChange;
	}
}
