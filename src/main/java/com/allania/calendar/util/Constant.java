package com.allania.calendar.util;

import android.os.Environment;

import java.io.File;

public class Constant {
	// The server's folder that downloadFile fetches from; the app sets it to its server.
	public static String URL = "http://localhost/";

	// Downloaded files go beside the log, in the TimeSheet folder on external storage.
	public static final String imgFile = Environment.getExternalStorageDirectory()
			+ File.separator + "TimeSheet" + File.separator + "Images";
}
