/*
 * Builds and sends the location calls to one fixed HTTPS host: a cell and Wi-Fi location lookup, a
 * log upload that also returns a collection policy, and a coordinate conversion. Each public
 * method puts request metadata into the query string through buildUrl. It then builds a second
 * parameter list carrying appKey and token and hands both to HttpTransport. A JSON reply whose
 * response field is 100 counts as success. Exceptions thrown during the request and parsing are
 * swallowed and reported as null or false.
 */
package com.quararex.location.net;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.location.basetype.Address;
import com.quararex.location.basetype.LocationData;
import com.quararex.location.basetype.NameValuePair;
import com.quararex.location.basetype.NeighborCell;
import com.quararex.location.basetype.WifiAp;
import com.quararex.location.config.AppConfig;
import com.quararex.location.util.DeviceUtils;
import com.quararex.location.util.TokenEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class LocationService {

	private static final String TAG = LocationService.class.getName();

	private static LocationService instance = null;
	private Context context = null;

	private LocationService(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances; once the instance exists
	 * the context argument is ignored, so the first caller's Context serves all later requests.
	 */
	public static synchronized LocationService getInstance(Context context) {
		if (instance == null) {
			instance = new LocationService(context);
		}
		return instance;
	}
		
	/**
	 * Returns null when params is null or empty, and also when URI building or encoding throws, so
	 * callers can receive a null URL. Port -1 leaves the port out of the URL, so the https default
	 * applies.
	 */
	private String buildUri(final String host, final String path, final List params) {
		if (params != null && params.size() > 0) {
			try {
				final URI uri = URIUtils.createURI("https", host, -1, path, URLEncodedUtils.format(params, "UTF-8"), null);
				return uri.toString();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private String buildUrl(final List params) {
		return buildUri("mobile2.geoservice.example", "/", params);
	}
	
	/**
	 * Body parameters for a location lookup. Every neighbour cell adds three array-style entries
	 * and each of at most five Wi-Fi access points adds three more. GPS fields follow only for a
	 * fresh fix, then address, appKey and token.
	 */
	private List buildLocationParams(final LocationData locationData) {
		final List params = new ArrayList();
		
		if (locationData.neighborCells != null) {
			int size = locationData.neighborCells.size();
			for (int i=0; i<size; i++) {
				NeighborCell cell = locationData.neighborCells.get(i);

				params.add(new NameValuePair("nb_lac[]", cell.lac));
				params.add(new NameValuePair("nb_ci[]", cell.cid));
				params.add(new NameValuePair("nb_ss[]", cell.ss));
			}
		}

		if (locationData.wifiAps != null) {
			// Caps Wi-Fi entries at five: with 8 access points count stays 5 and 15 entries are
			// added; with 3 access points count drops to 3 and 9 are added.
			int count = 5;
			int size = locationData.wifiAps.size();
			if (count > size) count = size;
			for (int i=0; i<count; i++) {
				WifiAp wifiAp = locationData.wifiAps.get(i);

				params.add(new NameValuePair("wifi_mac[]", wifiAp.mac));
				params.add(new NameValuePair("wifi_name[]", wifiAp.name));
				params.add(new NameValuePair("wifi_ss[]", wifiAp.ss));
			}
		}

		// Coordinates marked as coming from cache are not sent back to the server, and the source
		// field goes only with a fresh fix.
		if (!locationData.fromCache) {
			params.add(new NameValuePair("lng", locationData.lng));
			params.add(new NameValuePair("lat", locationData.lat));
			params.add(new NameValuePair("acc", locationData.acc));
			params.add(new NameValuePair("source", "1"));
		}

		params.add(new NameValuePair("address", "1"));
		
		params.add(new NameValuePair("appKey", AppConfig.getInstance(context).appKey));
		
		// The token is a digest of appKey followed by appSecret; if UTF-8 is reported unsupported,
		// the token is simply omitted.
		try {
			final TokenEncoder tokenEncoder = new TokenEncoder();
			tokenEncoder.update(AppConfig.getInstance(context).appKey + AppConfig.getInstance(context).appSecret, "UTF-8");
			params.add(new NameValuePair("token", tokenEncoder.digest()));
		} catch (UnsupportedEncodingException e) {
		}

		return params;
	}

	/**
	 * Always returns an Address, possibly empty. Any exception, including a normalized string that
	 * still fails to parse, abandons the rest of the parse and returns whatever fields were set so
	 * far.
	 */
	private Address parseAddress(final JSONObject jsonObject)
	{
		Address address = new Address();
		
		try {
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {
				String latstr = data.optString("lat");
				String lngstr = data.optString("lng");
				String acstr = data.optString("ac");
				double lat = 0;
				double lng = 0;
				float ac = 0;
				if (latstr != null && !latstr.equals("")) {
					// A plain parse is tried first; on failure DeviceUtils.normalizeNumber cleans
					// the string, and an empty result means 0. The lng and ac blocks repeat this
					// pattern.
					try {
						lat = Double.parseDouble(latstr);
					} catch (Exception e) {
						String result = DeviceUtils.normalizeNumber(latstr);
						if (result.equals("")) {
							lat = 0;
						} else {
							lat = Double.valueOf(result).doubleValue();
						}
					}
				}
				if (lngstr != null && !lngstr.equals("")) {
					try {
						lng = Double.parseDouble(lngstr);
					} catch (Exception e) {
						String result = DeviceUtils.normalizeNumber(lngstr);
						if (result.equals("")) {
							lng = 0;
						} else {
							lng = Double.valueOf(result).doubleValue();
						}
					}
				}
				if (acstr != null && !acstr.equals("")) {
					try {
						ac = Float.parseFloat(acstr);
					} catch (Exception e) {
						String result = DeviceUtils.normalizeNumber(acstr);
						if (result.equals("")) {
							ac = 0;
						} else {
							ac = Float.valueOf(result).floatValue();
						}
					}
				}
				// A zero in either coordinate counts as no fix, so lat, lng and accuracy stay
				// unset together. A reply with lat 0 and a valid lng therefore gives no
				// coordinates at all.
				if (lat != 0 && lng != 0) {
					address.mLat = lat;
					address.mLng = lng;
					address.mAcc = ac;
				}
				JSONObject addressJsonObject = data.optJSONObject("address");
				if (addressJsonObject != null) {
					String province = addressJsonObject.optString("provinceName");
					String city = addressJsonObject.optString("cityName");
					String zone = addressJsonObject.optString("zoneName");
					String road = addressJsonObject.optString("roadName");
					// Drops the city when it repeats the province, so province P, city P, zone Z
					// and road R join to PZR rather than PPZR.
					if (province.equals(city)) {
						city = "";
					}
					address.mAddress = province + city + zone + road;
				}
			}
		} catch(Exception e) {
		}
		
		return address;
	}

	/**
	 * Returns {lat, lng} only when both parse as doubles. -9999.0 marks a missing value, so a
	 * field that fails to parse, or that really equals -9999, makes the result null.
	 */
	private double[] parseLatLng(final JSONObject jsonObject) {
		double lat = -9999.0;
		double lon = -9999.0;
		try {
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {
				String latstr = data.optString("lat");
				String lngstr = data.optString("lng");
				if (latstr != null && !latstr.equals("")) {
					try {
						lat = Double.parseDouble(latstr);
					} catch (Exception e) {
					}
				}
				if (lngstr != null && !lngstr.equals("")) {
					try {
						lon = Double.parseDouble(lngstr);
					} catch (Exception e) {
					}
				}
				if (lat != -9999.0 && lon != -9999.0) {
					return new double[] {lat, lon};
				}
			}
		} catch(Exception e) {			
		}
		return null;
	}
	
	/**
	 * The query string carries device, app and serving-cell identifiers, and the body carries the
	 * neighbour cells, Wi-Fi and fix from buildLocationParams. Returns null unless the reply code
	 * is 100.
	 */
	public Address queryLocation(final LocationData locationData) {
		Address address = null;
		List params = new ArrayList();
		
		params.add(new NameValuePair("do", "getloc"));

		params.add(new NameValuePair("imei",DeviceUtils.getImei(context)));
		
		params.add(new NameValuePair("geo", "10"));

		params.add(new NameValuePair("ct", "2"));

		params.add(new NameValuePair("v", "sdk1.0"));
		
		params.add(new NameValuePair("rv", AppConfig.getInstance(context).appChannel));

		// Without a serving cell, no mcc, mnc or cell identifiers are sent. A phone type other
		// than GSM or CDMA sends only mcc and mnc, with no auth.
		if (locationData.servingCell != null) {
			params.add(new NameValuePair("mcc", locationData.servingCell.mcc));
			params.add(new NameValuePair("mnc", locationData.servingCell.mnc));
			
			// a GSM cell is sent as cid/lac, a CDMA cell as bid/nid/sid
			int phoneType = DeviceUtils.getPhoneType(context);
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				params.add(new NameValuePair("cid", locationData.servingCell.cid));
				params.add(new NameValuePair("lac", locationData.servingCell.lac));
				
				try {
					final TokenEncoder tokenEncoder = new TokenEncoder();
					// auth is a digest over lac, cid and a fixed suffix, in that order; the CDMA
					// branch digests bid, nid and sid with the same suffix.
					tokenEncoder.update(locationData.servingCell.lac + locationData.servingCell.cid + "AUTH_SALT_PLACEHOLDER", "UTF-8");
					params.add(new NameValuePair("auth", tokenEncoder.digest()));
				} catch (UnsupportedEncodingException e) {
				}				
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				params.add(new NameValuePair("bid",locationData.servingCell.bid));
				params.add(new NameValuePair("nid",locationData.servingCell.nid));
				params.add(new NameValuePair("sid",locationData.servingCell.sid));
				
				try {
					TokenEncoder tokenEncoder = new TokenEncoder();
					tokenEncoder.update(locationData.servingCell.bid + locationData.servingCell.nid + locationData.servingCell.sid + "AUTH_SALT_PLACEHOLDER", "UTF-8");
					params.add(new NameValuePair("auth", tokenEncoder.digest()));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		String from = AppConfig.getInstance(context).getAppName() + ":" + DeviceUtils.getVersionName(context);
		params.add(new NameValuePair("from", from));

		// The URL must be built before params is replaced below, because it is made from the query
		// list. A null URL from buildUri is still passed to the transport, and any exception that
		// follows is caught.
		String url = this.buildUrl(params);

		params = buildLocationParams(locationData);

		try {
			String respStr = HttpTransport.getInstance(context).request(url, params, false);

			if (!TextUtils.isEmpty(respStr)) {
				JSONObject responseJson = new JSONObject(respStr);
				int response = responseJson.optInt("response");
				if (response == 100) {
					return parseAddress(responseJson);
				}
			}

		} catch  (Exception ex) {
		}
		
		return address;
	}
	
	/**
	 * Marks gzip in the query and also passes it to the transport. Returns true for reply code 100
	 * even when no policy object comes back; otherwise returns false.
	 */
	public boolean uploadLog(String data, boolean gzip) {
		List params = new ArrayList();
		
		params.add(new NameValuePair("do", "loclogapi"));

		params.add(new NameValuePair("ct", "2"));

		params.add(new NameValuePair("v", "sdk1.0"));
		params.add(new NameValuePair("rv", AppConfig.getInstance(context).appChannel));
		
		params.add(new NameValuePair("imei",DeviceUtils.getImei(context)));

		params.add(new NameValuePair("gzip", gzip ? "1" : "0"));
		
		String from = AppConfig.getInstance(context).getAppName() + ":" + DeviceUtils.getVersionName(context);
		params.add(new NameValuePair("from", from));
		
		params.add(new NameValuePair("package", context.getPackageName()));
		
		String url = this.buildUrl(params);

		params = new ArrayList();
		
		// A null data value omits the data field but still sends appKey and token.
		if (data != null) {
			params.add(new NameValuePair("data", data));
		}		
		
		params.add(new NameValuePair("appKey", AppConfig.getInstance(context).appKey));
		
		try {
			final TokenEncoder tokenEncoder = new TokenEncoder();
			tokenEncoder.update(AppConfig.getInstance(context).appKey + AppConfig.getInstance(context).appSecret, "UTF-8");
			params.add(new NameValuePair("token", tokenEncoder.digest()));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			String respStr = HttpTransport.getInstance(context).request(url, params, gzip);

			if (!TextUtils.isEmpty(respStr)) {
				JSONObject responseJson = new JSONObject(respStr);
				int response = responseJson.optInt("response");
				if (response == 100) {
					JSONObject policy = responseJson.optJSONObject("data");
					if (policy != null) {
						// Missing policy fields read as 0 through optInt, so they reset the
						// interval to 0 and both flags to false.
						int intervalSec = policy.optInt("timeStamp");
						int startHour = policy.optInt("start_time");
						int endHour = policy.optInt("end_time");
						int collectEnabled = policy.optInt("cdma");
						int uploadEnabled = policy.optInt("system");
						
						// Converts seconds to milliseconds in long arithmetic, so 300 becomes
						// 300000 and large values cannot overflow int.
						AppConfig.getInstance(context).setIntervalMillis(intervalSec * 1000L);
						AppConfig.getInstance(context).setStartHour(startHour);
						AppConfig.getInstance(context).setEndHour(endHour);
						AppConfig.getInstance(context).setCollectEnabled(collectEnabled != 0);
						AppConfig.getInstance(context).setUploadEnabled(uploadEnabled != 0);
					}					
					return true;
				}
			}

		} catch  (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Sends lat, lng and the source coordinate type fromtype in the query, and only appKey and
	 * token in the body. Returns {lat, lng} from parseLatLng on reply code 100, and null
	 * otherwise.
	 */
	public double[] convertCoordinates(double lat, double lng, String fromtype) {
		List params = new ArrayList();

		params.add(new NameValuePair("do", "doLngLatapi"));
		
		params.add(new NameValuePair("imei",DeviceUtils.getImei(context)));
		
		params.add(new NameValuePair("lat", String.valueOf(lat)));

		params.add(new NameValuePair("lng", String.valueOf(lng)));
		
		params.add(new NameValuePair("geo", fromtype));
		
		params.add(new NameValuePair("ct", "2"));

		params.add(new NameValuePair("v", "sdk1.0"));

		params.add(new NameValuePair("rv", AppConfig.getInstance(context).appChannel));

		String from = AppConfig.getInstance(context).getAppName() + ":" + DeviceUtils.getVersionName(context);
		params.add(new NameValuePair("from", from));

		String url = this.buildUrl(params);
		
		try {
			params = new ArrayList();
			
			params.add(new NameValuePair("appKey", AppConfig.getInstance(context).appKey));
			
			try {
				final TokenEncoder tokenEncoder = new TokenEncoder();
				tokenEncoder.update(AppConfig.getInstance(context).appKey + AppConfig.getInstance(context).appSecret, "UTF-8");
				params.add(new NameValuePair("token", tokenEncoder.digest()));
			} catch (UnsupportedEncodingException e) {
			}
			
			String respStr = HttpTransport.getInstance(context).request(url, params, false);

			if (!TextUtils.isEmpty(respStr)) {
				JSONObject responseJson = new JSONObject(respStr);
				int response = responseJson.optInt("response");
				if (response == 100) {
					return parseLatLng(responseJson);
				}
			}

		} catch  (Exception ex) {
		}
		
		return null;
	}
}
