package com.jalmeto.android.fru;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * FundsListAdapter: Displays list of TSP funds and keeps track of current fund
 * 
 */
public class FundsListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	// TSP Data Information
	private TSPData tspData;

	// Standard variables
	private LayoutInflater mInflater;

	// Default Constructor
	public FundsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		tspData = TSPData.getInstance(context);
	}

	public int getCount() {
		return tspData.numberOfFunds();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		int curFundid = tspData.getCurFund();

		// When convertView is not null, we can reuse it directly, there is
		// no need to re-inflate it. We only inflate a new View when the
		// convertView supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.funds_list_item, null);

			// Creates a ViewHolder and store references to the child views
			// We want to avoid calling findViewById() on resize or
			// scroll
			holder = new ViewHolder();
			holder.vFundRow = (RelativeLayout) convertView
					.findViewById(R.id.bx_fund_list_row);
			holder.vFundName = (TextView) convertView
					.findViewById(R.id.bx_fund_list_name);
			holder.vFundDelta = (TextView) convertView
					.findViewById(R.id.bx_fund_list_delta);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the row background
		if (position == 1) {
			holder.vFundRow.setBackgroundResource(R.drawable.bkgrnd_list_item01_highlighted);
		} else {
			holder.vFundRow.setBackgroundResource(R.drawable.bkgrnd_list_item01);
		}

		int rowFundid = tspData.getFundId(position);

		// Highlight the currently selected fund
		if (rowFundid == curFundid) {
			holder.vFundRow.setBackgroundResource(R.drawable.bkgrnd_list_item01_highlighted);
		} else {
			holder.vFundRow.setBackgroundResource(R.drawable.bkgrnd_list_item01);
		}

		String[] fundData;
		String tmpName, tmpDelta;

		fundData = tspData.getCurDataForFund(rowFundid);
		tmpName = tspData.getFundName(rowFundid);
		tmpDelta = "";

		// If we got back something, then reformat delta string
		if (fundData != null) {
			tmpDelta = fundData[TSPData.MonthlyPercent];
			if (tmpDelta.length() > 2) {
				tmpDelta = tmpDelta.substring(0, tmpDelta.length() - 2) + "%";
			}
		}

		holder.vFundName.setText(tmpName);
		holder.vFundDelta.setText(tmpDelta);

		return convertView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		tspData.setCurFund(tspData.getFundId(position));
		FlurryAgent.logEvent(tspData.getFundName(tspData.getCurFund()));
		notifyDataSetChanged();
	}

	// Class used to store reference to interior widgets within each
	// row View object in the ListView
	static class ViewHolder {
		RelativeLayout vFundRow;
		TextView vFundName;
		TextView vFundDelta;
	}
}
