package com.quararex.location.basetype;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone observes for a location query: its serving cell, neighbouring cells
 * ({@link NeighborCell}), Wi-Fi access points ({@link WifiAp}) and, unless fromCache, its own
 * last position (lng, lat, acc as text).
 */
public class LocationData {

	public ServingCell servingCell;
	/**
	 * The lists start empty, never null, so callers can add to them without a check.
	 */
	public List<NeighborCell> neighborCells = new ArrayList<NeighborCell>();
	public List<WifiAp> wifiAps = new ArrayList<WifiAp>();
	public boolean fromCache;
	public String lng;
	public String lat;
	public String acc;
}
