package com.brivanex.remote;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import com.brivanex.BrivaNexApplication;

/** Shared steps of the remote-service tests: the stand-in server and a place (a fresh account: shops.Shops.signUp). */
final class RemoteTestSupport {
	static final String API = "http://api.takeout.example/";
	/** People's Square, Shanghai (E6, as LocationInfo keeps it). */
	static final int LON = 121473701, LAT = 31230416;

	private RemoteTestSupport() {
	}

	/**
	 * Starts the server before handing out the app. Every test here that needs the server calls
	 * this first.
	 */
	static BrivaNexApplication app() throws IOException {
		standin.StandInServer.start();
		return (BrivaNexApplication) RuntimeEnvironment.getApplication();
	}
}
