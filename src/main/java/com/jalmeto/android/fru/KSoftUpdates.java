/*
 * Fetches an XML update file over HTTP into the app's cache directory on a background thread
 * started by the constructor. It parses ad and app entries from that file, or from a packaged raw
 * resource when the cached copy cannot be read, and downloads each entry's image into the same
 * cache. The parsed arrays are shared state filled by that thread. showApps reads the app array to
 * build a rotating ViewFlipper of app cards, so it needs updateKSoftData to have finished with at
 * least one app entry.
 */
package com.jalmeto.android.fru;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KSoftUpdates {

	static class AppInfo {
		String name;
		String description;
		String subtitle;
		String image;
		String imageSize;
		String webpage;
		String storeLink;
	}

	static class AdInfo {
		String image;
		String link;
		String startDate;
		String endDate;
		String platform;
	}

	private AppInfo[] apps;
	private AdInfo[] ads;

	private View[] appViews;
	
	private Context curContext;

	/**
	 * Returns at once; parsing and downloads run on the new thread, so the arrays stay null until
	 * that thread has filled them.
	 */
	public KSoftUpdates(Context context) {
		curContext = context;
		
        // Fetch update data in the background
        Thread kSoftThread = new Thread(new Runnable() {
            public void run() {
		         updateKSoftData();
            }
        });
        kSoftThread.start();
	}

	// Parser factory that does not resolve external entities
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Each feature is set on its own, and an unsupported feature is ignored, so a factory
			// is returned either way.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException pce) { }
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) { }
		return factory;
	}

	public void updateKSoftData() {
		// Get update file from server
		storeRemoteFile("jalmeto_updates.xml",
		System.getProperty("fru.updates.url", "http://updates.example/updates/"));
		
		Document doc = null;
		try {
			// Try to read file from cache
			String fileNameWithPath = curContext.getCacheDir().toString() + "/" + "jalmeto_updates.xml";
			FileInputStream in = new FileInputStream(fileNameWithPath);

			// Create document model of XML file
			try {
				doc = newSafeDocumentBuilderFactory().newDocumentBuilder()
						.parse(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) { }

		// This path is taken only when the cached file is missing or fails to parse.
		if (doc == null) {
			try {
				// Read fallback local file provided in package
				InputStream in = curContext.getResources().openRawResource(R.raw.jalmeto_updates);
				try {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(in);
				} finally {
					in.close();
				}
			} catch (Throwable t) { }
		}
		
		if (doc != null) {
			Element elt;
			NodeList tmpList;

			// Get ad information
			NodeList adNL = doc.getElementsByTagName("ad");
			int noAds = adNL.getLength();
			// When the file has no ad elements, the ads array keeps its earlier value.
			if (noAds > 0) {
				ads = new AdInfo[noAds];

				for (int i = 0; i < ads.length; i++) {
					elt = (Element) adNL.item(i);

					ads[i] = new AdInfo();
					ads[i].image = elt.getAttribute("image");
					ads[i].link = elt.getAttribute("link");
					ads[i].startDate = elt.getAttribute("startDate");
					ads[i].endDate = elt.getAttribute("endDate");
					ads[i].platform = elt.getAttribute("platform");
					
					// The ad image is saved in the cache under the name given in its image
					// attribute.
					storeRemoteFile(ads[i].image, elt.getAttribute("imageLocation"));
				}
			}

			// Get application information
			NodeList appNL = doc.getElementsByTagName("app");

			int noApps = appNL.getLength();
			if (noApps > 0) {
				apps = new AppInfo[appNL.getLength()];

				for (int i = 0; i < apps.length; i++) {
					elt = (Element) appNL.item(i);
					apps[i] = new AppInfo();
					apps[i].name = elt.getAttribute("name");
					apps[i].webpage = elt.getAttribute("webpage");
					apps[i].subtitle = elt.getAttribute("subtitle");
					tmpList = elt.getElementsByTagName("description");
					// Where getTextContent is not available on the platform, the subtitle is shown
					// as the description.
					try {
						apps[i].description = ((Element) tmpList.item(0))
								.getTextContent();
					} catch (NoSuchMethodError nsme) {
						apps[i].description = apps[i].subtitle;
					}

					// Get icon image from website and save locally
					tmpList = elt.getElementsByTagName("image");
					// elt now points to the first image child, after the app's own attributes have
					// been read.
					elt = (Element) tmpList.item(0);
					apps[i].image = elt.getAttribute("name");
					apps[i].imageSize = elt.getAttribute("size");
					
					storeRemoteFile(apps[i].image, elt.getAttribute("location"));
				}
			}
		}

	}
	
	/**
	 * Returns true only when the whole body was copied and both streams closed without error.
	 */
	private boolean storeRemoteFile(String fileName, String fileLocation) {
		HttpURLConnection fileConn = null;
		InputStream download = null;
		OutputStream newFile = null;
		
		boolean success = false;
		String newFileName = curContext.getCacheDir().toString() + "/" + fileName;
		// The target is checked before any connection is opened, so a rejected name causes no
		// network traffic.
		if (!isInsideCacheDir(newFileName)) {
			return false;
		}
		try {
			// The file name is appended directly to the location, so the location must end with a
			// separator.
			URL fileURL = new URL(fileLocation + fileName);
			fileConn = (HttpURLConnection) fileURL.openConnection();
			// The download is opened first, so a failed request leaves the cached file as it was.
			download = new BufferedInputStream(fileConn.getInputStream(), 4096);

			newFile = new BufferedOutputStream(new FileOutputStream(newFileName));

			int length;
			byte[] dlBuffer = new byte[4096];

			// read returns -1 at end of stream, and a zero-length read is just written as nothing.
			while ((length = download.read(dlBuffer)) > -1) {
				newFile.write(dlBuffer, 0, length);
			}
			
			success = true;
		} catch (IOException ioe) {
			success = false;
		} finally {
			try {
			// The output is flushed and closed before the input, so a partial download still ends
			// up on disk, with false returned.
			if (newFile != null) {
				newFile.flush();
				newFile.close();		
			}				
			} catch (IOException ioe) {
				// A failed close counts as a failed download
				success = false;
			}
			try {
			if (download != null) {
				download.close();
			}				
			} catch (IOException ioe) {
				success = false;
			}

			if (fileConn != null) {
				fileConn.disconnect();
			}
		}		
		
		return success;
	}

	/**
	 * Canonical paths resolve ".." and links. For example, a cache dir of /data/c with the name
	 * "../x" resolves to /data/x and is rejected. The appended separator keeps a sibling such as
	 * /data/c2 from matching.
	 */
	private boolean isInsideCacheDir(String fileNameWithPath) {
		try {
			String base = curContext.getCacheDir().getCanonicalPath();
			String target = new File(fileNameWithPath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException ioe) {
			return false;
		}
	}

	public void showApps(ViewFlipper vFlip) {
		appViews = new View[apps.length];
		vFlip.removeAllViews();
		
		// Determine overall view and use 25% of smallest axis for image
		int vWidth = vFlip.getMeasuredWidth();
		int vHeight = vFlip.getMeasuredHeight();
		boolean portrait = true;
		if (vWidth > vHeight) {
			portrait = false;
		}
		
		int imgSize;
		if (portrait) {
			imgSize = (int)(vWidth * 0.25); 
		}else {
			imgSize = (int)(vHeight * 0.25); 			
		}
		
		for (int i=0;i<appViews.length;i++) {
			// Load the app's icon image from file on disk
			BitmapDrawable tmpBitmap = new BitmapDrawable(this.curContext.getCacheDir().toString() + "/" + apps[i].image);

			ImageView tmpImage = new ImageView(curContext);
			tmpImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tmpImage.setImageDrawable(tmpBitmap);
			tmpImage.setLayoutParams(new ViewGroup.LayoutParams(imgSize,imgSize));
			
			TextView title = new TextView(curContext);
			title.setText(apps[i].name);
			title.setGravity(Gravity.CENTER);
			
			TextView desc = new TextView(curContext);
			desc.setText(apps[i].description);
			desc.setGravity(Gravity.CENTER);
			
			// Each card stacks the title, then the icon, then the description, centred vertically.
			appViews[i] = new LinearLayout(curContext);
			((LinearLayout) appViews[i]).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) appViews[i]).setGravity(Gravity.CENTER);
			((LinearLayout) appViews[i]).addView(title);			
			((LinearLayout) appViews[i]).addView(tmpImage);
			((LinearLayout) appViews[i]).addView(desc);
			vFlip.addView(appViews[i]);			
		}
		vFlip.setInAnimation(curContext, R.anim.v_anim_slide_left_in);
		vFlip.setOutAnimation(curContext, R.anim.v_anim_slide_left_out);
		// Each card is shown for 8000 ms before the flipper slides to the next one.
		vFlip.setFlipInterval(8000);
		vFlip.startFlipping();
	}

}
