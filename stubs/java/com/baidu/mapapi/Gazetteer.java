// Part of the com.baidu.mapapi stand-in (Baidu Map SDK): the map service's place data, read from
// the plain text file stubs/map/gazetteer.txt (path relative to the checkout root, or the
// system property baidu.gazetteer). MKSearch answers from it.
package com.baidu.mapapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Gazetteer {
	static final class Place {
		final String city, district, street, number, name;
		final int latE6, lonE6;

		Place(String[] f) {
			city = f[0];
			district = f[1];
			street = f[2];
			number = f[3];
			name = f[4];
			latE6 = (int) Math.round(Double.parseDouble(f[5]) * 1e6);
			lonE6 = (int) Math.round(Double.parseDouble(f[6]) * 1e6);
		}

		String address() {
			return district + street + number;
		}
	}

	private static List<Place> places;

	private Gazetteer() {
	}

	static synchronized List<Place> places() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			File file = new File(System.getProperty("baidu.gazetteer", "stubs/map/gazetteer.txt"));
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					for (String line; (line = in.readLine()) != null;) {
						if (line.trim().length() == 0 || line.startsWith("#")) {
							continue;
						}
						String[] f = line.split("\t");
						if (f.length >= 7) {
							list.add(new Place(f));
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("map stand-in: cannot read " + file.getAbsolutePath(), e);
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/** "上海" and "上海市" name the same city. */
	static boolean sameCity(String a, String b) {
		return a != null && b != null && a.replace("市", "").trim().equals(b.replace("市", "").trim());
	}

	/** Distance in metres between two E6 points (haversine). */
	static double distance(int lat1E6, int lon1E6, int lat2E6, int lon2E6) {
		double la1 = Math.toRadians(lat1E6 / 1e6), la2 = Math.toRadians(lat2E6 / 1e6);
		double dLa = la2 - la1, dLo = Math.toRadians((lon2E6 - lon1E6) / 1e6);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
