package com.melnetor.whatswidget.admanager;

import android.net.Uri;

import com.melnetor.whatswidget.log.LOG;

import java.io.File;

/** Specific ad info used by all adprovider implementations. */
public class AdData {

	private static final String TAG = "AdData";

	/** Used to compose unique adkeys for each add instance */
	private static int ADKEYGEN = 0;

	/** The unique clickKey, assigned to this ad instance */
	private String clickKey = "key_" + ADKEYGEN++;

	private Uri imgUri;

	/** The image file; a previous one is deleted when replaced */
	private File imgFile;

	@Override
	public String toString() {
		return "AdData [imgUri=" + getImgUri() + ", clickKey=" + getClickKey();
	}

	/** Forgets the image file and uri without deleting the file. */
	public void reset() {
		LOG.d(TAG, "reset  (key=", clickKey);
		imgFile = null;
		imgUri = null;
	}

	//
	// Getters, Setters tag
	//

	public String getClickKey() {
		// Keys run key_0, key_1, and so on, in creation order. The static counter restarts with
		// each process, so keys are not stable across restarts.
		return clickKey;
	}

	public File getImgFile() {
		return imgFile;
	}

	public Uri getImgUri() {
		return imgUri;
	}

	/**
	 * The old file is deleted from disk first. Passing the file already held therefore deletes it.
	 * Null must not be passed, because Uri.fromFile throws on it.
	 */
	public void setImgFile(File imgFile) {
		if (this.imgFile != null) {
			this.imgFile.delete();
		}
		this.imgFile = imgFile;
		imgUri = Uri.fromFile(imgFile);
	}

}
