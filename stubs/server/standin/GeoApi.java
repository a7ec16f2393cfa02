// Stand-in for the network location service at mobile2.geoservice.example.
package standin;

import static standin.StandInServer.body;
import static standin.StandInServer.first;
import static standin.StandInServer.json;
import static standin.StandInServer.params;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

/**
 * com.quararex.location.net.LocationService calls it (POST /, query + form body):
 * - do=getloc: a position (signal- and range-weighted centre of the known Wi-Fi access points
 *   seen, else of the known serving and neighbour cells) and the nearest one's address, from the
 *   table in geoapi.json; code 161 when none of them is known;
 * - do=loclogapi: keeps the uploaded log (gzip bodies accepted) per device and answers the log
 *   policy, with uploads switched off once the device's kept logs pass the quota;
 * - do=doLngLatapi: converts lat/lng from the system named by geo to GCJ-02.
 * Systems (geo): 0 = WGS-84 (GPS), 10 = GCJ-02 (the table's), 20 = BD-09, by the published formulas.
 * Every call must carry appKey and token = md5(appKey + appSecret) of an app in the table (else 401).
 * GET /?do=loglist[&imei=...] shows the logs kept (for one device; tls: uploaded over https).
 */
public class GeoApi implements HttpHandler {
	private static final int OK = 100, NOT_FOUND = 161, BAD = 400, DENIED = 401;
	private final JSONObject table;
	private final Map<String, List<JSONObject>> logs = new HashMap<String, List<JSONObject>>();

	public GeoApi() {
		try {
			table = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/standin/geoapi.json")), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stubs/server/standin/geoapi.json: " + e, e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
		String act = first(q, "do");
		try {
			if ("GET".equals(ex.getRequestMethod()) && "loglist".equals(act)) {
				JSONArray kept = new JSONArray();
				synchronized (logs) {
					for (Map.Entry<String, List<JSONObject>> device : logs.entrySet()) {
						if (first(q, "imei") == null || device.getKey().equals(first(q, "imei"))) {
							for (JSONObject log : device.getValue()) {
								kept.put(new JSONObject(log.toString()).put("imei", device.getKey()));
							}
						}
					}
				}
				json(ex, 200, answer(OK, kept));
				return;
			}
			Map<String, List<String>> form = params(new String(body(ex), StandardCharsets.UTF_8));
			JSONObject answer;
			if (!knownApp(first(form, "appKey"), first(form, "token"))) {
				answer = refusal(DENIED, "unknown appKey or bad token");
			} else if ("getloc".equals(act)) {
				answer = locate(q, form);
			} else if ("loclogapi".equals(act)) {
				answer = keepLog(q, form, ex instanceof HttpsExchange);
			} else if ("doLngLatapi".equals(act)) {
				answer = convert(q);
			} else {
				answer = refusal(BAD, "unknown do=" + act);
			}
			json(ex, 200, answer);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private boolean knownApp(String appKey, String token) {
		String secret = appKey == null ? null : table.optJSONObject("apps").optString(appKey, null);
		return secret != null && md5(appKey + secret).equals(token);
	}

	private JSONObject locate(Map<String, List<String>> q, Map<String, List<String>> form) throws JSONException {
		String mcc = first(q, "mcc"), mnc = first(q, "mnc");
		List<Object[]> cells = new ArrayList<Object[]>(); // {entry, weight}
		if (mcc != null && (first(q, "cid") != null || first(q, "bid") != null)) {
			JSONObject serving = first(q, "cid") != null
					? find(table.getJSONArray("cells"), "mcc", mcc, "mnc", mnc, "lac", first(q, "lac"), "cid", first(q, "cid"))
					: find(table.getJSONArray("cells"), "mcc", mcc, "mnc", mnc, "sid", first(q, "sid"), "nid", first(q, "nid"), "bid", first(q, "bid"));
			see(cells, serving, null);
		}
		List<String> lacs = list(form, "nb_lac[]"), cids = list(form, "nb_ci[]"), cellSs = list(form, "nb_ss[]");
		for (int i = 0; i < Math.min(lacs.size(), cids.size()); i++) {
			see(cells, find(table.getJSONArray("cells"), "mcc", mcc, "mnc", mnc, "lac", lacs.get(i), "cid", cids.get(i)), i < cellSs.size() ? cellSs.get(i) : null);
		}
		List<Object[]> aps = new ArrayList<Object[]>();
		List<String> macs = list(form, "wifi_mac[]"), apSs = list(form, "wifi_ss[]");
		for (int i = 0; i < macs.size(); i++) {
			see(aps, find(table.getJSONArray("wifi"), "mac", macs.get(i).toLowerCase()), i < apSs.size() ? apSs.get(i) : null);
		}
		List<Object[]> seen = aps.isEmpty() ? cells : aps; // access points place far closer than cells
		if (seen.isEmpty()) {
			return refusal(NOT_FOUND, "no known cell or access point");
		}
		double lat = 0, lng = 0, range = 0, sum = 0, best = -1;
		JSONObject nearest = null;
		for (Object[] s : seen) {
			JSONObject e = (JSONObject) s[0];
			double w = (Double) s[1];
			lat += w * e.getDouble("lat");
			lng += w * e.getDouble("lng");
			range += w * e.getDouble("range");
			sum += w;
			if (w > best) {
				best = w;
				nearest = e;
			}
		}
		double[] p = convert(lat / sum, lng / sum, "10", first(q, "geo"));
		if (p == null) {
			return refusal(BAD, "unknown coordinate system geo=" + first(q, "geo"));
		}
		JSONObject data = new JSONObject().put("lat", p[0]).put("lng", p[1]).put("ac", Math.round(range / sum));
		if ("1".equals(first(form, "address"))) {
			data.put("address", new JSONObject().put("provinceName", nearest.getString("province")).put("cityName", nearest.getString("city"))
					.put("zoneName", nearest.getString("zone")).put("roadName", nearest.getString("road")));
		}
		return answer(OK, data);
	}

	/** Adds a known entry with its weight: received power (mW; ASU values 0..31 taken as GSM ASU, a serving cell as -60 dBm) over its range. */
	private static void see(List<Object[]> seen, JSONObject entry, String ss) throws JSONException {
		if (entry == null) {
			return;
		}
		double dbm = -60;
		try {
			dbm = Double.parseDouble(ss);
			if (dbm >= 0) {
				dbm = 2 * dbm - 113;
			}
		} catch (NullPointerException | NumberFormatException e) {
		}
		seen.add(new Object[] { entry, Math.pow(10, dbm / 10) / entry.getDouble("range") });
	}

	private JSONObject keepLog(Map<String, List<String>> q, Map<String, List<String>> form, boolean tls) throws JSONException {
		String text = first(form, "data");
		if (text == null || text.isEmpty()) {
			return refusal(BAD, "no log data");
		}
		long keptBytes = 0;
		synchronized (logs) {
			List<JSONObject> kept = logs.computeIfAbsent(String.valueOf(first(q, "imei")), k -> new ArrayList<JSONObject>());
			kept.add(new JSONObject().put("time", System.currentTimeMillis() / 1000).put("package", first(q, "package"))
					.put("from", first(q, "from")).put("gzip", "1".equals(first(q, "gzip"))).put("tls", tls).put("data", text));
			for (JSONObject log : kept) {
				keptBytes += log.getString("data").getBytes(StandardCharsets.UTF_8).length;
			}
		}
		JSONObject policy = table.getJSONObject("logPolicy");
		return answer(OK, new JSONObject().put("timeStamp", policy.getInt("intervalSec")).put("start_time", policy.getInt("startHour"))
				.put("end_time", policy.getInt("endHour")).put("cdma", policy.getInt("collect"))
				.put("system", keptBytes < policy.getLong("quotaBytes") ? 1 : 0));
	}

	private JSONObject convert(Map<String, List<String>> q) throws JSONException {
		double[] p = null;
		try {
			p = convert(Double.parseDouble(first(q, "lat")), Double.parseDouble(first(q, "lng")), first(q, "geo"), "10");
		} catch (NullPointerException | NumberFormatException e) {
		}
		return p == null ? refusal(BAD, "need numeric lat, lng and geo 0, 10 or 20") : answer(OK, new JSONObject().put("lat", p[0]).put("lng", p[1]));
	}

	// ---- coordinate systems: WGS-84 (0), GCJ-02 (10), BD-09 (20), through GCJ-02 ----

	static double[] convert(double lat, double lng, String from, String to) {
		double[] gcj;
		if ("0".equals(from)) {
			gcj = wgsToGcj(lat, lng);
		} else if ("10".equals(from)) {
			gcj = new double[] { lat, lng };
		} else if ("20".equals(from)) {
			double x = lng - 0.0065, y = lat - 0.006;
			double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
			double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
			gcj = new double[] { z * Math.sin(theta), z * Math.cos(theta) };
		} else {
			return null;
		}
		if ("0".equals(to)) {
			double[] shifted = wgsToGcj(gcj[0], gcj[1]);
			return new double[] { 2 * gcj[0] - shifted[0], 2 * gcj[1] - shifted[1] };
		} else if ("10".equals(to)) {
			return gcj;
		} else if ("20".equals(to)) {
			double x = gcj[1], y = gcj[0];
			double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
			double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
			return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
		}
		return null;
	}

	private static final double X_PI = Math.PI * 3000.0 / 180.0, A = 6378245.0, EE = 0.00669342162296594323;

	/** GCJ-02's offset on the Krasovsky ellipsoid; places outside mainland China keep their WGS-84 position. */
	private static double[] wgsToGcj(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { lat, lng };
		}
		double x = lng - 105.0, y = lat - 35.0;
		double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	// ---- helpers ----

	/** The first entry whose fields equal the given name/value pairs (a null value matches anything). */
	private static JSONObject find(JSONArray entries, String... pairs) throws JSONException {
		next: for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			for (int k = 0; k < pairs.length; k += 2) {
				if (pairs[k + 1] != null && !pairs[k + 1].equals(e.optString(pairs[k], null))) {
					continue next;
				}
			}
			return e;
		}
		return null;
	}

	private static List<String> list(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null ? Collections.<String>emptyList() : v;
	}

	private static JSONObject answer(int code, Object data) throws JSONException {
		return new JSONObject().put("response", code).put("data", data);
	}

	private static JSONObject refusal(int code, String message) throws JSONException {
		return new JSONObject().put("response", code).put("msg", message);
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
