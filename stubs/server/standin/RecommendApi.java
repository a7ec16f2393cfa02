// Stand-in for the servers of the recommendation SDK (com.quararex.recommend).
package standin;

import static standin.StandInServer.body;
import static standin.StandInServer.first;
import static standin.StandInServer.json;
import static standin.StandInServer.params;
import static standin.StandInServer.send;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

/**
 * The catalogue is in recommend.json, the images and HTML5 pages in recommend-res/:
 * - r.recommend.example and api.appstore.example: GET /api/applist ({"topData","others"}: the
 *   catalogue by sort number, apps already installed (paknames) last), /api/appdetail?dappid=
 *   ({"AppDataDetail"}, 404 for an unknown id), /api/packagelist ({"data":[{"appPkgName"}]}),
 *   /api/report (keeps the event), /api/notify?timestamp= (notices newer than it, the newest time,
 *   the server versions mss/mr), /api/uibucket?session=&osv= (html5 "1" for SDK level > 7 when the
 *   session hashes into the catalogue's html5Share percent), POST /api/uploadlog and
 *   /api/uploadappinfo (gzip JSON bodies, kept);
 *   GET /standin/received[?kind=report|uploadlog|...] shows what was kept (tls: came over https),
 *   newest last.
 * - res.appstore.example: /icon/<appid>.png, /apk/<appid>.apk (a zip built from the catalogue entry,
 *   apkBytes long, with Content-Length and Range/206/416); the lists name the APKs by https URL.
 * - res.images.example: /shot/<appid>/<n>.png (n up to the entry's screenshots).
 * - h5.recommend.example: /2001/index.html and /2001/detail.html (pages using the AppSDK bridge).
 */
public class RecommendApi implements HttpHandler {
	private static final String DIR = "stubs/server/standin/";
	private static final long ZIP_TIME = 1764547200000L;
	private final JSONObject catalogue;
	private final List<JSONObject> apps = new ArrayList<JSONObject>();
	private final Map<String, List<JSONObject>> received = new LinkedHashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> apks = new HashMap<String, byte[]>();

	public RecommendApi() {
		try {
			catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "recommend.json")), StandardCharsets.UTF_8));
			JSONArray list = catalogue.getJSONArray("apps");
			for (int i = 0; i < list.length(); i++) {
				apps.add(list.getJSONObject(i));
			}
			apps.sort((a, b) -> Integer.compare(a.optInt("appSortNO"), b.optInt("appSortNO")));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(DIR + "recommend.json: " + e, e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
		try {
			if (host.equals("res.appstore.example") || host.equals("res.images.example")) {
				resource(ex, path, q);
			} else if (host.equals("h5.recommend.example")) {
				page(ex, path);
			} else {
				api(ex, path, q);
			}
		} catch (JSONException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void api(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException, JSONException {
		switch (path) {
		case "/api/applist": {
			keep(ex, "applist", q, null);
			String installed = ":" + (first(q, "paknames") == null ? "" : first(q, "paknames")) + ":";
			JSONArray top = new JSONArray(), others = new JSONArray(), last = new JSONArray();
			for (JSONObject app : apps) {
				if (installed.contains(":" + app.getString("appPkgName") + ":")) {
					last.put(listItem(app));
				} else {
					(app.optBoolean("top") ? top : others).put(listItem(app));
				}
			}
			for (int i = 0; i < last.length(); i++) {
				others.put(last.get(i));
			}
			json(ex, 200, new JSONObject().put("topData", top).put("others", others));
			return;
		}
		case "/api/appdetail": {
			keep(ex, "appdetail", q, null);
			JSONObject app = find(first(q, "dappid"));
			if (app == null) {
				json(ex, 404, new JSONObject().put("error", "no app " + first(q, "dappid")));
			} else {
				json(ex, 200, new JSONObject().put("AppDataDetail", detail(app)));
			}
			return;
		}
		case "/api/packagelist": {
			keep(ex, "packagelist", q, null);
			JSONArray data = new JSONArray();
			for (JSONObject app : apps) {
				data.put(new JSONObject().put("appPkgName", app.getString("appPkgName")));
			}
			json(ex, 200, new JSONObject().put("data", data));
			return;
		}
		case "/api/report":
			keep(ex, "report", q, null);
			json(ex, 200, new JSONObject().put("result", 1));
			return;
		case "/api/notify": {
			keep(ex, "notify", q, null);
			long since = 0;
			try {
				since = Long.parseLong(first(q, "timestamp"));
			} catch (RuntimeException e) {
				// no or bad timestamp: every notice
			}
			JSONArray data = new JSONArray(), notices = catalogue.getJSONArray("notices");
			long newest = since;
			for (int i = 0; i < notices.length(); i++) {
				JSONObject n = notices.getJSONObject(i);
				if (n.getLong("time") > since) {
					data.put(n);
					newest = Math.max(newest, n.getLong("time"));
				}
			}
			json(ex, 200, new JSONObject().put("timestamp", newest).put("data", data)
					.put("mss", catalogue.getString("mss")).put("mr", catalogue.getString("mr")));
			return;
		}
		case "/api/uibucket": {
			keep(ex, "uibucket", q, null);
			int level = 0;
			try {
				level = Integer.parseInt(first(q, "osv"));
			} catch (RuntimeException e) {
				// unknown level: native list
			}
			String session = first(q, "session") == null ? "" : first(q, "session");
			boolean html5 = level > 7 && Math.floorMod(session.hashCode(), 100) < catalogue.getInt("html5Share");
			json(ex, 200, new JSONObject().put("html5", html5 ? "1" : "0").put("htmlv", catalogue.getString("htmlVersion")));
			return;
		}
		case "/api/uploadlog":
		case "/api/uploadappinfo": {
			if (!"POST".equals(ex.getRequestMethod())) {
				json(ex, 405, new JSONObject().put("error", "POST only"));
				return;
			}
			JSONObject data = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
			keep(ex, path.substring(5), q, data);
			JSONArray items = data.optJSONArray(path.endsWith("log") ? "actions" : "apps");
			json(ex, 200, new JSONObject().put("result", 1).put("received", items == null ? 0 : items.length()));
			return;
		}
		case "/standin/received": {
			String kind = first(q, "kind");
			JSONObject all = new JSONObject();
			synchronized (received) {
				for (Map.Entry<String, List<JSONObject>> e : received.entrySet()) {
					if (kind == null || kind.equals(e.getKey())) {
						all.put(e.getKey(), new JSONArray(e.getValue()));
					}
				}
			}
			json(ex, 200, all);
			return;
		}
		default:
			json(ex, 404, new JSONObject().put("error", "no such path " + path));
		}
	}

	/** Keeps a request: its query parameters, for uploads the body, and tls: whether it came over https. */
	private void keep(HttpExchange ex, String kind, Map<String, List<String>> q, JSONObject data) throws JSONException {
		JSONObject entry = new JSONObject().put("tls", ex instanceof HttpsExchange);
		for (Map.Entry<String, List<String>> e : q.entrySet()) {
			entry.put(e.getKey(), e.getValue().get(0));
		}
		if (data != null) {
			entry.put("body", data);
		}
		synchronized (received) {
			received.computeIfAbsent(kind, k -> new ArrayList<JSONObject>()).add(entry);
		}
	}

	private JSONObject find(String appId) {
		for (JSONObject app : apps) {
			if (app.optString("appid").equals(appId)) {
				return app;
			}
		}
		return null;
	}

	private static final String[] LIST_KEYS = { "appid", "appName", "slogan", "appauthor", "appSortNO", "appPkgName",
			"appPkgVersionCode", "appCreateTime" };

	private JSONObject listItem(JSONObject app) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : LIST_KEYS) {
			o.put(k, app.get(k));
		}
		o.put("appIconPath", "/icon/" + app.getString("appid") + ".png");
		o.put("appDownPath", "https://res.appstore.example/apk/" + app.getString("appid") + ".apk");
		return o;
	}

	private JSONObject detail(JSONObject app) throws IOException, JSONException {
		JSONObject o = listItem(app);
		for (String k : new String[] { "appDesc", "appPkgVersionName", "appLanguage", "appDownNum" }) {
			o.put(k, app.get(k));
		}
		StringBuilder shots = new StringBuilder();
		for (int i = 1; i <= app.optInt("screenshots"); i++) {
			shots.append(i > 1 ? ";" : "").append("/shot/").append(app.getString("appid")).append('/').append(i).append(".png");
		}
		o.put("appPicturePath", shots.toString());
		int bytes = apk(app).length;
		o.put("appSize", bytes >= 1024 * 1024 ? String.format("%.1fMB", bytes / 1048576.0) : (bytes / 1024) + "KB");
		return o;
	}

	private void resource(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException, JSONException {
		String[] parts = path.split("/");
		if (path.startsWith("/icon/") && parts.length == 3) {
			file(ex, Paths.get(DIR, "recommend-res", "icon_" + parts[2]), "image/png");
		} else if (path.startsWith("/shot/") && parts.length == 4 && find(parts[2]) != null) {
			int n = parts[3].endsWith(".png") ? Integer.parseInt(parts[3].replace(".png", "").replaceAll("\\D", "0")) : 0;
			if (n >= 1 && n <= find(parts[2]).optInt("screenshots")) {
				file(ex, Paths.get(DIR, "recommend-res", "shot_" + ((n - 1) % 3 + 1) + ".png"), "image/png");
			} else {
				send(ex, 404, "text/plain", "no such screenshot".getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.startsWith("/apk/") && parts.length == 3 && find(parts[2].replace(".apk", "")) != null) {
			byte[] apk = apk(find(parts[2].replace(".apk", "")));
			JSONObject entry = new JSONObject().put("apk", parts[2]);
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				entry.put("range", range);
			}
			keep(ex, "download", q, entry);
			download(ex, apk, range);
		} else {
			send(ex, 404, "text/plain", ("no such resource " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void download(HttpExchange ex, byte[] apk, String range) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int from = 0, to = apk.length - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] fromTo = range.substring(6).split("-", -1);
			try {
				from = Integer.parseInt(fromTo[0].trim());
				if (fromTo.length > 1 && fromTo[1].trim().length() > 0) {
					to = Math.min(to, Integer.parseInt(fromTo[1].trim()));
				}
			} catch (NumberFormatException e) {
				from = 0;
			}
			if (from >= apk.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
			ex.sendResponseHeaders(206, to - from + 1);
		} else {
			ex.sendResponseHeaders(200, apk.length);
		}
		try (OutputStream out = ex.getResponseBody()) {
			out.write(apk, from, to - from + 1);
		}
	}

	/** The app's APK: a zip with its manifest values and apkBytes of filler, the same bytes every time. */
	private byte[] apk(JSONObject app) throws IOException, JSONException {
		synchronized (apks) {
			byte[] apk = apks.get(app.getString("appid"));
			if (apk == null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(buf)) {
					zip.setLevel(0);
					ZipEntry manifest = new ZipEntry("AndroidManifest.txt");
					manifest.setTime(ZIP_TIME);
					zip.putNextEntry(manifest);
					zip.write(("package=" + app.getString("appPkgName") + "\nversionCode=" + app.getInt("appPkgVersionCode")
							+ "\nversionName=" + app.getString("appPkgVersionName") + "\nlabel=" + app.getString("appName") + "\n")
							.getBytes(StandardCharsets.UTF_8));
					ZipEntry classes = new ZipEntry("classes.dex");
					classes.setTime(ZIP_TIME);
					zip.putNextEntry(classes);
					byte[] filler = new byte[app.optInt("apkBytes", 65536)];
					new Random(app.getString("appid").hashCode()).nextBytes(filler);
					zip.write(filler);
				}
				apk = buf.toByteArray();
				apks.put(app.getString("appid"), apk);
			}
			return apk;
		}
	}

	private static void page(HttpExchange ex, String path) throws IOException {
		if (path.equals("/2001/index.html") || path.equals("/2001/detail.html")) {
			file(ex, Paths.get(DIR, "recommend-res", "h5", path.substring(6)), "text/html;charset=UTF-8");
		} else {
			send(ex, 404, "text/plain", ("no such page " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void file(HttpExchange ex, Path file, String type) throws IOException {
		if (Files.isRegularFile(file)) {
			send(ex, 200, type, Files.readAllBytes(file));
		} else {
			send(ex, 404, "text/plain", ("no such file " + file.getFileName()).getBytes(StandardCharsets.UTF_8));
		}
	}
}
