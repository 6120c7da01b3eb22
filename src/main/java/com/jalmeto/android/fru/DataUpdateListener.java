package com.jalmeto.android.fru;

/**
 * DataUpdateListener: Interface to communicate available data updates
 * 
 */
interface DataUpdateListener {

	public void dataUpdated(int updateType);
	
}
