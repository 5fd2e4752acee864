/*
 * Holds one scanned app's details: label, path, icon, package name, hashes, certificate and
 * verdict. Strings default to empty rather than null, and equality compares only packageName.
 */
package com.elmeza.antivirus;

import android.graphics.drawable.Drawable;

public class Record {
	public static final String SAFE_TYPE_BLACK = "black";
	public static final String SAFE_TYPE_WHITE = "white";
	public static final String SAFE_TYPE_UNKNOWN = "unknown";
	
	public String label;
	public String filePath;
	public Drawable img;
	public String packageName;
	public String md5;
	public String dexSha1;
	public String certificate;
	public String virusName;
	public String safeType;
	public byte[] imageBytes;
	
	public Record() {
		label = "";
		filePath = "";
		packageName = "";
		md5 = "";
		dexSha1 = "";
		certificate = "";
		virusName = "";
		img = null;
		// Empty, which matches none of the SAFE_TYPE constants.
		safeType = "";
		imageBytes = null;
	}

	public Record(String label, String filePath, Drawable img) {
		this();
		this.label = label;
		this.filePath = filePath;
		this.img = img;
	}
	
	@Override
	public boolean equals(Object o) {
		// Label, hashes and verdict are ignored, so two records with the same package are equal.
		if (o instanceof Record && packageName.equals(((Record) o).packageName)) {
			return true;
		}else {
			return false;
		}
	}
}
