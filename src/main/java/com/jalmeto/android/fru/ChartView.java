package com.jalmeto.android.fru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * ChartView: graphic manager for Historical Fund Data and SeekBar to handle
 * number of data points
 * 
 */
public class ChartView extends View implements
		SeekBar.OnSeekBarChangeListener {

	// Paint and bitmap for drawing offscreen
	private Canvas vCanvas;
	private Bitmap vBitmap;
	private Paint vPaint;

	// View dimensions
	private int vWidth, vHeight;

	// Historical Data manager
	private TSPData tspData;
	private String[][] curHistoryData;

	// Management variables for historical data to display
	private int curFund, curInterval, curChartLength, dataAvailable, dataCount;

	public ChartView(Context c, AttributeSet as) {
		super(c, as);

		tspData = TSPData.getInstance(c);

		curChartLength = 100;
		dataAvailable = 0;
		dataCount = 0;

		// Set up paint
		vPaint = new Paint();
		vPaint.setColor(Color.BLACK);
		vPaint.setStyle(Paint.Style.STROKE);
		vPaint.setTextAlign(Paint.Align.LEFT);
		vPaint.setTypeface(Typeface.SANS_SERIF);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vWidth = MeasureSpec.getSize(widthMeasureSpec);
		vHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(vWidth, vHeight);

		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x1, x2, y1, y2;

		// Get data and exit if data is not yet available
		curHistoryData = tspData.getCurHistoryData();
		if (curHistoryData == null) {
			return;
		}

		// Calculate the number of "real" data points, and the number of data
		// points requested
		dataAvailable = curHistoryData.length;
		while (curHistoryData[dataAvailable - 1][0] == null) {
			dataAvailable--;
		}
		dataCount = curChartLength * dataAvailable / 100;

		// Initialize bounds and gridlines
		float minDate = 0;
		float maxDate = dataCount;
		float minPrice = Float.valueOf(curHistoryData[0][2]);
		float maxPrice = Float.valueOf(curHistoryData[0][3]);

		float proposedSpacing = 2f;
		float priceRange = maxPrice - minPrice;

		if (priceRange < 0.85f)
			proposedSpacing = 0.10f;
		else if (priceRange < 1.75f)
			proposedSpacing = 0.25f;
		else if (priceRange < 3.50f)
			proposedSpacing = 0.50f;
		else if (priceRange < 7.25f)
			proposedSpacing = 1.00f;

		// Draw horizontal gridlines + price value
		// Defaulting to Left text align
		vPaint.setTextAlign(Paint.Align.LEFT);

		x1 = mapDataToCoord(minDate, minDate, maxDate, vWidth, 10);
		x2 = mapDataToCoord(maxDate, minDate, maxDate, vWidth, 10);

		for (float y = (float) Math.floor(minPrice); y < maxPrice; y += proposedSpacing) {
			if (y > minPrice) {
				y1 = y2 = mapDataToCoord(y, minPrice, maxPrice, vHeight, 10);
				canvas.drawLine(x1, y1, x2, y2, vPaint);
				canvas.drawText(" " + y, x2, y1 - 4, vPaint);
			}
		}

		// Draw vertical gridlines + date value
		// Defaulting to Right text align
		vPaint.setTextAlign(Paint.Align.RIGHT);
		float proposedDateSpacing = Math.max(1f, (float) Math
				.floor((maxDate - minDate) / 4));

		y1 = mapDataToCoord(minPrice, minPrice, maxPrice, vHeight, 10);
		y2 = mapDataToCoord(maxPrice, minPrice, maxPrice, vHeight, 10);

		// Z is the offset of the first vertical gridline
		float z = 0;

		for (float x = z + (float) Math.floor((proposedDateSpacing / 2)); x < maxDate; x += proposedDateSpacing) {
			x1 = x2 = mapDataToCoord(x, minDate, maxDate, vWidth, 10);
			canvas.drawLine(x1, y1, x2, y2, vPaint);

			canvas.drawText(curHistoryData[(int) x][0] + " ", x1, y1, vPaint);
		}

		// Draw data
		Path p = new Path();
		p.moveTo(mapDataToCoord(minDate, minDate, maxDate, vWidth, 10),
				mapDataToCoord(Float.valueOf(curHistoryData[0][1]), minPrice,
						maxPrice, vHeight, 10));
		for (int curPoint = 1; curPoint < maxDate; curPoint++) {
			p.lineTo(
					mapDataToCoord(curPoint, minDate, maxDate, vWidth, 10),
					mapDataToCoord(Float.valueOf(curHistoryData[curPoint][1]),
							minPrice, maxPrice, vHeight, 10));
		}
		canvas.drawPath(p, vPaint);
	}

	public void updateData() {
		invalidate();
	}

	public void setChartLength(int newLength) {
		curChartLength = newLength;
	}

	private float mapDataToCoord(float curVal, float minVal, float maxVal,
			int space, int margin) {
		float interval = (float) (space - (margin * 2)) / (maxVal - minVal);
		return (space - margin - ((curVal - minVal) * interval));
	}

	// Called when the progress level has changed
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		curChartLength = progress + 20;
		dataCount = curChartLength * dataAvailable / 100;
		invalidate();
	}

	// Called when the user starts changing the progress level
	public void onStartTrackingTouch(SeekBar seekBar) {}

	// Called when the user finishes changing the progress level
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
