package com.quararex.location.basetype;

/** A Wi-Fi access point seen in a scan: BSSID, SSID and signal strength (dBm). */
public class WifiAp {

	public String mac;
	public String name;
	public String ss;

	/**
	 * mac holds the BSSID and name the SSID; ss is the signal in dBm, as text.
	 */
	public WifiAp(String mac, String name, String ss) {
		this.mac = mac;
		this.name = name;
		this.ss = ss;
	}
}
