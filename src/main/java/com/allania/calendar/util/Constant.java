package com.allania.calendar.util;

import android.os.Environment;

import java.io.File;

public class Constant {
	// Downloaded files go beside the log, in the TimeSheet folder on external storage.
	public static final String imgFile = Environment.getExternalStorageDirectory()
			+ File.separator + "TimeSheet" + File.separator + "Images";
}
