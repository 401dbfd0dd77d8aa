/*
 * Writes debug, warning and error messages to the Android log, but only while
 * GISettings.mDebugLogging is on.
 */
package com.elravo.giservices.utils;

import android.util.Log;

import com.elravo.giservices.settings.GISettings;

public class GILogger {
	enum LogLevel {
		Debug,
		Warning,
		Error
	}

	public static final String LOG_TAG = "";

	private static void writeLog(LogLevel logLevel, String message) {
		if(GISettings.mDebugLogging) {
			int i = 0;
			// Long messages are written as consecutive 2048-character entries: 5000 characters
			// give segments 0–2047, 2048–4095 and 4096–4999. An empty message writes nothing.
			while (i < message.length()) {
		        int length = message.length();
		        String segment = message.substring(i, Math.min(length, i + 2048));
		        
		        switch (logLevel) {
				case Error:
					Log.e(LOG_TAG,segment);
					break;
				case Warning:
					Log.w(LOG_TAG,segment);
					break;
				case Debug:
					Log.d(LOG_TAG,segment);
					break;
				default:
					Log.v(LOG_TAG,segment);
					break;
				}
		        
		        i += 2048;
		    }			
		}		
	}
	public static void d(String message) {
		writeLog(LogLevel.Debug,message);
	}

	public static void e(String message) {
		writeLog(LogLevel.Error,message);
	}

	public static void w(String message) {
		writeLog(LogLevel.Warning,message);
	}

}
