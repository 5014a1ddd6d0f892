/*
 * Application subclass that installs a process-wide uncaught-exception logger at startup, sets up
 * log4j file logging on demand, and holds the last location handed to it. configureLogFile builds
 * a new LogConfigurator on each call. It either turns logging fully off, or deletes the old log
 * file and enables all levels. deleteLogFile and isFileExists act on the same fixed path.
 * setLocation stores the location for the getters, which report 0 for either coordinate while none
 * is set.
 */
package com.cydebex.application;

import android.app.Application;
import android.location.Location;

import com.cydebex.speedflex.R;
import com.cydebex.speedflex.utils.Constants;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RuckusApplication extends Application {

	/**
	 * Static, so a single value is shared by every user of the class; it holds -1 until some
	 * caller assigns it.
	 */
	public static int balloon_selected = -1;

	private final Logger log = Logger.getLogger(RuckusApplication.class);

	private Location location;

	private LogConfigurator logConfigurator;

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces the default handler for every thread; the handler prints and logs the throwable,
		// then hands it on to the handler it replaced.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
	}

	public void configureLogFile(boolean enableLog) {
		logConfigurator = new LogConfigurator();
		if (enableLog) {

			logConfigurator.setRootLevel(Level.ALL);
			logConfigurator.setLevel(getString(R.string.app_name), Level.ERROR);
			logConfigurator.setLevel(getString(R.string.app_name), Level.INFO);
			logConfigurator.setLevel(getString(R.string.app_name), Level.DEBUG);
			logConfigurator.setLevel(getString(R.string.app_name), Level.TRACE);

			// Enabling removes any existing log file first, so logging restarts in a fresh file.
			deleteLogFile();
		} else {
			logConfigurator.setRootLevel(Level.OFF);
			logConfigurator.setLevel(getString(R.string.app_name), Level.OFF);
		}
		logConfigurator.setFileName(Constants.LOGGER_FILE_PATH);
		logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		// 5 * 1024 * 1024 = 5,242,880 bytes per log file.
		logConfigurator.setMaxFileSize(5 * 1024 * 1024);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();

	}

	/**
	 * Returns true only if the file existed and was deleted; an absent file or a failed delete
	 * gives false.
	 */
	public boolean deleteLogFile() {
		boolean status = false;
		File file = new File(Constants.LOGGER_FILE_PATH);
		if (file.exists()) {
			status = file.delete();
		}
		return status;
	}

	public boolean isFileExists() {
		File file = new File(Constants.LOGGER_FILE_PATH);
		return file.exists();
	}

	public void enableDisableLog(boolean enableLog) {
		configureLogFile(enableLog);
	}

	private class UncaughtHandler implements Thread.UncaughtExceptionHandler {

		/**
		 * Initialized while onCreate constructs this handler, before
		 * setDefaultUncaughtExceptionHandler runs, so it captures the handler that was in place
		 * before, which may be null.
		 */
		private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			e.printStackTrace();
			log.error("-----------------Exception occured-----------------\r\n");
			log.error("Exception ", e);
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, e);
			}
		}
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Returns 0 while no location has been set.
	 */
	public double getLatitude() {
		double latitude = 0;
		if (location != null) {
			latitude = location.getLatitude();
		}
		return latitude;
	}

	public double getLongitude() {
		double longitude = 0;
		if (location != null) {
			longitude = location.getLongitude();
		}
		return longitude;
	}
}
