package com.cydebex.speedflex.async;

import android.net.Uri;

import java.util.HashMap;

/**
 * Receives the report files SendMail wrote, keyed by file name; the map may be null.
 */
public interface FileCreateListener {

	void onFileCreated(HashMap<String, Uri> filePath);
}
