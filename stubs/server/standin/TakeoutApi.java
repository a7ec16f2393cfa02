// Stand-in for the takeout app's servers.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The REST API (api.takeout.example), its web pages (m.takeout.example, see TakeoutPages) and
 * the shop logo images (img1.images.example). Shops, menus, provinces and seeded accounts come
 * from takeout.json beside this file; accounts, tokens, carts, orders, addresses and favourites
 * are kept in memory while the server runs.
 * Stand-in-only paths (for tests and for moving an order on): GET /_standin/sms?mobile=,
 * POST /_standin/orders/{orderId}/status (processStatus, processCustomerPrompt),
 * GET /_standin/orders?userName=, GET /_standin/shopcalls?shopId=, GET /_standin/feedback.
 */
public class TakeoutApi implements HttpHandler {
	static final String DATA = "stubs/server/standin/takeout.json";
	static final String LOGOS = "stubs/server/standin/takeout-logos";
	static final ObjectMapper MAPPER = new ObjectMapper();

	final JsonNode data;
	final Map<Integer, JsonNode> shops = new LinkedHashMap<Integer, JsonNode>();
	final Map<Integer, String> districts = new LinkedHashMap<Integer, String>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Account> tokens = new LinkedHashMap<String, Account>();
	final Map<String, ObjectNode> sms = new LinkedHashMap<String, ObjectNode>();
	final Map<String, Cart> carts = new LinkedHashMap<String, Cart>();
	final List<Order> orders = new ArrayList<Order>();
	final ArrayNode shopCalls = MAPPER.createArrayNode();
	final ArrayNode feedback = MAPPER.createArrayNode();
	final Map<Integer, ArrayNode> reviews = new LinkedHashMap<Integer, ArrayNode>();
	final Random random = new Random();
	int nextId = 1;
	final TakeoutPages pages = new TakeoutPages(this);

	static class Account {
		String userName, mobile, password;
		int status;
		final List<ObjectNode> deliveries = new ArrayList<ObjectNode>();
		final List<ObjectNode> favorites = new ArrayList<ObjectNode>();
	}

	static class Cart {
		int shopId;
		ObjectNode priced;
	}

	static class Order {
		String orderId;
		Account account;
		int shopId;
		Date created;
		int processStatus;
		String processCustomerPrompt;
		ObjectNode detail;
	}

	/**
	 * An answer other than 200: sent as {"ret":..,"msg":..}. Sign-in failures use 403, not 401: the
	 * JDK HttpURLConnection drops the body of a 401 to a streamed POST.
	 */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status, ret;

		ApiError(int status, int ret, String msg) {
			super(msg);
			this.status = status;
			this.ret = ret;
		}
	}

	public TakeoutApi() {
		try {
			data = MAPPER.readTree(new File(DATA));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		for (JsonNode s : data.get("shops")) {
			shops.put(s.get("shopId").asInt(), s);
			ArrayNode list = MAPPER.createArrayNode();
			if (s.has("reviews")) {
				list.addAll((ArrayNode) s.get("reviews"));
			}
			reviews.put(s.get("shopId").asInt(), list);
		}
		for (JsonNode d : data.get("districts")) {
			districts.put(d.get("id").asInt(), d.get("name").asText());
		}
		for (JsonNode a : data.get("accounts")) {
			Account acc = new Account();
			acc.userName = a.get("userName").asText();
			acc.mobile = a.get("mobilePhoneNumber").asText();
			acc.password = a.get("password").asText();
			acc.status = a.get("accountStatus").asInt();
			accounts.put(acc.userName, acc);
			for (JsonNode d : a.path("deliveries")) {
				Map<String, String> f = new LinkedHashMap<String, String>();
				d.getFields().forEachRemaining(e -> f.put(e.getKey(), e.getValue().asText()));
				addDelivery(acc, f);
			}
			for (JsonNode fav : a.path("favorites")) {
				addFavorite(acc, fav.asInt());
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase();
		if (host.startsWith("img1.")) {
			logo(ex);
			return;
		}
		String method = ex.getRequestMethod();
		String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if ("POST".equals(method) && override != null) {
			method = override.toUpperCase();
		}
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> q = StandInServer.params(ex.getRequestURI().getRawQuery());
		Map<String, List<String>> form = "GET".equals(method) ? q
				: StandInServer.params(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
		try {
			if (host.startsWith("m.")) {
				pages.handle(ex, method, path, q, form);
			} else {
				Object answer = api(ex, method, path.replaceAll("^/+|/+$", "").split("/"), q, form);
				StandInServer.json(ex, 200, answer);
			}
		} catch (ApiError e) {
			ObjectNode err = MAPPER.createObjectNode();
			err.put("ret", e.ret);
			err.put("msg", e.getMessage());
			StandInServer.json(ex, e.status, err);
		}
	}

	private Object api(HttpExchange ex, String m, String[] p, Map<String, List<String>> q,
			Map<String, List<String>> f) {
		String route = m + " " + String.join("/", p).replaceAll("\\d+", "#");
		switch (route) {
		case "POST user/signin": return signIn(StandInServer.first(f, "accountName"), StandInServer.first(f, "password"));
		case "GET user/profile": return profile(user(ex));
		case "GET user/signout": user(ex); tokens.remove(ex.getRequestHeaders().getFirst(TOKEN)); return ok();
		case "POST user/password": return changePassword(user(ex), f);
		case "POST account/register": return register(f);
		case "POST account/verifycode/mobile": sendCode(account(StandInServer.first(f, "accountName"))); return ok();
		case "POST account/verify/mobile": return verify(StandInServer.first(f, "accountName"), StandInServer.first(f, "verifyCode"));
		case "GET shops": return search(q);
		case "GET shops/#": return shopDetail(shop(p[1]), location(ex, false));
		case "GET shops/#/categories": return shop(p[1]).get("categories");
		case "GET shops/#/products": return products(shop(p[1]), q);
		case "POST shops/#/calls": return shopCall(shop(p[1]), f);
		case "POST shoppingcart": return cart(ex, user(ex), f);
		case "POST shops/#/orders": return submit(ex, user(ex), shop(p[1]), f);
		case "GET user/orders/today": return today(user(ex));
		case "GET user/deliveries": return deliveries(user(ex));
		case "POST user/deliveries": addDelivery(user(ex), flat(f)); return ok();
		case "DELETE user/deliveries/#": remove(user(ex).deliveries, p[2], "送餐地址不存在"); return ok();
		case "GET user/favorites": return favorites(user(ex), q);
		case "POST user/favorites": addFavorite(user(ex), Integer.parseInt(need(f, "shopId", "请选择店铺"))); return ok();
		case "DELETE user/favorites/#": remove(user(ex).favorites, p[2], "收藏不存在"); return ok();
		case "GET provinces": return provinces();
		case "GET provinces/#/cities": return cities(p[1]);
		case "GET _standin/sms": return smsOf(StandInServer.first(q, "mobile"));
		case "POST _standin/orders/#/status": return setStatus(p[2], f);
		case "GET _standin/orders": return ordersOf(StandInServer.first(q, "userName"));
		case "GET _standin/shopcalls": return callsOf(StandInServer.first(q, "shopId"));
		case "GET _standin/feedback": return feedback;
		default: throw new ApiError(404, 404, "没有这个接口: " + m + " /" + String.join("/", p));
		}
	}

	// ---- accounts ----

	static final String TOKEN = "X-Takeout-Token", CART = "X-Takeout-ShoppingCart", LOCATION = "X-Takeout-Location";

	/** An object from key, value pairs (Jackson 1's put does not chain). */
	static ObjectNode obj(Object... kv) {
		ObjectNode o = MAPPER.createObjectNode();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v == null) {
				o.putNull(k);
			} else if (v instanceof Integer) {
				o.put(k, (Integer) v);
			} else if (v instanceof Double) {
				o.put(k, (Double) v);
			} else if (v instanceof Boolean) {
				o.put(k, (Boolean) v);
			} else if (v instanceof JsonNode) {
				o.put(k, (JsonNode) v);
			} else {
				o.put(k, String.valueOf(v));
			}
		}
		return o;
	}

	static ObjectNode copy(JsonNode n) {
		try {
			return (ObjectNode) MAPPER.readTree(n.toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static ObjectNode ok() {
		ObjectNode o = MAPPER.createObjectNode();
		o.put("ret", 0);
		o.put("msg", "ok");
		return o;
	}

	Account user(HttpExchange ex) {
		return userOfToken(ex.getRequestHeaders().getFirst(TOKEN));
	}

	Account userOfToken(String token) {
		Account a = token == null ? null : tokens.get(token);
		if (a == null) {
			throw new ApiError(403, 1002, "您还未登录或登录已过期");
		}
		return a;
	}

	/** An account by user name or mobile number. */
	Account account(String name) {
		for (Account a : accounts.values()) {
			if (a.userName.equals(name) || a.mobile.equals(name)) {
				return a;
			}
		}
		throw new ApiError(404, 1005, "帐号不存在");
	}

	ObjectNode signInResult(Account a) {
		ObjectNode o = MAPPER.createObjectNode();
		if (a.status == 0) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, a);
			o.put("token", token);
		} else {
			o.putNull("token");
		}
		o.put("accountStatus", a.status);
		return o;
	}

	ObjectNode signIn(String name, String password) {
		Account a;
		try {
			a = account(name);
		} catch (ApiError e) {
			a = null;
		}
		if (a == null || !a.password.equals(password)) {
			throw new ApiError(403, 1001, "用户名或密码错误");
		}
		return signInResult(a);
	}

	ObjectNode profile(Account a) {
		ObjectNode o = MAPPER.createObjectNode();
		o.put("userName", a.userName);
		o.put("mobilePhoneNumber", a.mobile);
		return o;
	}

	ObjectNode changePassword(Account a, Map<String, List<String>> f) {
		if (!a.password.equals(StandInServer.first(f, "oldPassword"))) {
			throw new ApiError(400, 1003, "原密码错误");
		}
		a.password = password(StandInServer.first(f, "newPassword"));
		return ok();
	}

	static String password(String p) {
		if (p == null || p.length() < 6) {
			throw new ApiError(400, 1003, "密码至少6位");
		}
		return p;
	}

	ObjectNode register(Map<String, List<String>> f) {
		String name = need(f, "userName", "用户名不能为空");
		String mobile = need(f, "mobilePhoneNumber", "手机号码不能为空");
		if (!mobile.matches("^1\\d{10}$")) {
			throw new ApiError(400, 1003, "手机号码格式不正确");
		}
		for (Account a : accounts.values()) {
			if (a.userName.equals(name) || a.mobile.equals(name)) {
				throw new ApiError(409, 1006, "用户名已被注册");
			}
			if (a.mobile.equals(mobile)) {
				throw new ApiError(409, 1006, "手机号码已被注册");
			}
		}
		String pwd = password(StandInServer.first(f, "password"));
		if (!pwd.equals(StandInServer.first(f, "passwordConfirm"))) {
			throw new ApiError(400, 1003, "两次输入的密码不一致");
		}
		Account a = new Account();
		a.userName = name;
		a.mobile = mobile;
		a.password = pwd;
		a.status = 1;
		accounts.put(name, a);
		sendCode(a);
		return ok();
	}

	/** "Sends" a fresh verify code: kept for GET /_standin/sms. */
	void sendCode(Account a) {
		if (a.status != 1) {
			throw new ApiError(400, 1007, "该帐号无需激活");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		ObjectNode m = MAPPER.createObjectNode();
		m.put("mobile", a.mobile);
		m.put("code", code);
		m.put("text", "您的外卖帐号" + a.userName + "的激活码是" + code);
		sms.put(a.mobile, m);
	}

	ObjectNode verify(String name, String code) {
		Account a = account(name);
		ObjectNode m = sms.get(a.mobile);
		if (a.status != 1 || m == null || !m.get("code").asText().equals(code)) {
			throw new ApiError(400, 1004, "验证码错误");
		}
		sms.remove(a.mobile);
		a.status = 0;
		return signInResult(a);
	}

	JsonNode smsOf(String mobile) {
		ObjectNode m = sms.get(mobile);
		if (m == null) {
			throw new ApiError(404, 1005, "没有发给该号码的短信");
		}
		return m;
	}

	static String need(Map<String, List<String>> f, String key, String msg) {
		return nonEmpty(StandInServer.first(f, key), msg);
	}

	/** The part of the list that the query's pageIndex and pageSize (counted from 1) ask for. */
	static <T> List<T> page(List<T> all, Map<String, List<String>> q) {
		int pageIndex = Math.max(1, Integer.parseInt(StandInServer.first(q, "pageIndex")));
		int pageSize = Math.max(1, Integer.parseInt(StandInServer.first(q, "pageSize")));
		int from = Math.min(all.size(), (pageIndex - 1) * pageSize);
		return all.subList(from, Math.max(from, Math.min(all.size(), pageIndex * pageSize)));
	}

	static Map<String, String> flat(Map<String, List<String>> f) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		f.forEach((k, v) -> m.put(k, v.get(0)));
		return m;
	}

	// ---- shops ----

	JsonNode shop(String id) {
		JsonNode s = shops.get(Integer.valueOf(id));
		if (s == null) {
			throw new ApiError(404, 1005, "店铺不存在");
		}
		return s;
	}

	/** "lon,lat" in degrees from the location header, or null. */
	static double[] location(HttpExchange ex, boolean required) {
		String v = ex.getRequestHeaders().getFirst(LOCATION);
		try {
			String[] parts = v.split(",");
			double lon = Double.parseDouble(parts[0].trim()), lat = Double.parseDouble(parts[1].trim());
			if (lon != 0 || lat != 0) {
				return new double[] { lon, lat };
			}
		} catch (RuntimeException e) {
			// no usable location
		}
		if (required) {
			throw new ApiError(400, 1003, "请先选择您的位置");
		}
		return null;
	}

	/** Great-circle distance in metres. */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	static double distance(JsonNode shop, double[] at) {
		return Math.round(distance(at[0], at[1], shop.get("lon").asDouble(), shop.get("lat").asDouble()));
	}

	static boolean inRange(JsonNode shop, double[] at) {
		return at != null && distance(shop, at) <= shop.get("deliveryRadius").asDouble();
	}

	/** 0 when now falls in one of the "H:mm-H:mm" periods, else 1. */
	static int serviceStatus(JsonNode times) {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		for (JsonNode t : times) {
			String[] p = t.asText().split("-");
			if (minutes(p[0]) <= now && now < minutes(p[1])) {
				return 0;
			}
		}
		return 1;
	}

	static int minutes(String hm) {
		String[] p = hm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String timesDesc(JsonNode times) {
		List<String> l = new ArrayList<String>();
		times.forEach(t -> l.add(t.asText()));
		return l.isEmpty() ? "暂停营业" : String.join(",", l);
	}

	static boolean matches(JsonNode shop, String keyword) {
		if (keyword == null || keyword.isEmpty() || shop.get("shopName").asText().contains(keyword)) {
			return true;
		}
		for (JsonNode p : shop.get("products")) {
			if (p.get("productName").asText().contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	ObjectNode search(Map<String, List<String>> q) {
		int sortType = Integer.parseInt(StandInServer.first(q, "sortType"));
		String city = StandInServer.first(q, "cityName");
		double lon = Double.parseDouble(StandInServer.first(q, "lon")), lat = Double.parseDouble(StandInServer.first(q, "lat"));
		double[] at = lon != 0 || lat != 0 ? new double[] { lon, lat } : null;
		String keyword = StandInServer.first(q, "keyword");
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode s : shops.values()) {
			if ((city == null || city.isEmpty() || city.equals("null") || city.equals(s.get("cityName").asText()))
					&& (at == null || distance(s, at) <= data.get("searchRadius").asDouble())
					&& matches(s, keyword)) {
				found.add(s);
			}
		}
		Comparator<JsonNode> order;
		if (sortType == 1) {
			order = Comparator.comparing((JsonNode s) -> -s.get("monthlySales").asInt());
		} else if (sortType == 2) {
			order = Comparator.comparing((JsonNode s) -> -s.get("avgTasteScore").asDouble());
		} else {
			order = Comparator.comparing((JsonNode s) -> at == null ? 0 : distance(s, at));
		}
		found.sort(order.thenComparing(s -> s.get("shopId").asInt()));
		ObjectNode result = MAPPER.createObjectNode();
		result.put("totalItems", found.size());
		ArrayNode items = result.putArray("items");
		for (JsonNode s : page(found, q)) {
			ObjectNode item = items.addObject();
			item.put("shopId", s.get("shopId").asInt());
			item.put("shopName", s.get("shopName").asText());
			item.put("isLite", s.get("isLite").asBoolean());
			settings(item, s);
			if (s.get("isLite").asBoolean()) {
				ObjectNode lite = item.putObject("shopLiteSettings");
				lite.put("serviceTimeDesc", timesDesc(s.get("serviceTimes")));
				lite.put("deliveryExpense", s.get("deliveryExpense").asDouble());
				lite.put("avgTasteScore", s.get("avgTasteScore").asDouble());
			} else {
				if (inRange(s, at)) {
					ObjectNode d = item.putObject("shopDelivery");
					d.put("distance", distance(s, at));
					d.put("consumeTime", s.get("consumeTime").asInt());
					d.put("expense", s.get("deliveryExpense").asDouble());
				}
				item.putObject("shopStat").put("avgTasteScore", s.get("avgTasteScore").asDouble());
			}
		}
		return result;
	}

	static void settings(ObjectNode item, JsonNode s) {
		ObjectNode set = item.putObject("shopSettings");
		set.put("isActivity", s.has("activityDesc"));
		if (s.has("activityDesc")) {
			set.put("activityDesc", s.get("activityDesc").asText());
		}
		set.put("personAvgCost", s.get("personAvgCost").asDouble());
	}

	ObjectNode shopDetail(JsonNode s, double[] at) {
		ObjectNode o = MAPPER.createObjectNode();
		for (String k : new String[] { "shopId", "shopName", "logoFileKey", "shopDesc", "streetAddress", "isLocked", "isLite" }) {
			if (s.has(k)) {
				o.put(k, s.get(k));
			}
		}
		settings(o, s);
		if (s.get("isLite").asBoolean()) {
			ObjectNode lite = o.putObject("shopLiteSettings");
			lite.put("phoneNumber", s.get("phoneNumber").asText());
			lite.put("limitPrice", s.get("limitPrice").asDouble());
			lite.put("deliveryExpense", s.get("deliveryExpense").asDouble());
			lite.put("serviceTimeDesc", timesDesc(s.get("serviceTimes")));
			lite.put("avgTasteScore", s.get("avgTasteScore").asDouble());
		} else {
			if (inRange(s, at)) {
				ObjectNode d = o.putObject("shopDelivery");
				d.put("distance", distance(s, at));
				d.put("consumeTime", s.get("consumeTime").asInt());
				d.put("expense", s.get("deliveryExpense").asDouble());
				d.put("limitPrice", s.get("limitPrice").asDouble());
			} else {
				o.putNull("shopDelivery");
			}
			ObjectNode st = o.putObject("serviceTimeSettings");
			st.put("status", serviceStatus(s.get("serviceTimes")));
			st.put("times", s.get("serviceTimes"));
			o.putObject("shopStat").put("avgTasteScore", s.get("avgTasteScore").asDouble());
			o.put("extraCharges", s.get("extraCharges"));
		}
		return o;
	}

	ObjectNode products(JsonNode s, Map<String, List<String>> q) {
		String cat = StandInServer.first(q, "categoryId");
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode p : s.get("products")) {
			if (cat == null || p.get("categoryId").asText().equals(cat)) {
				found.add(p);
			}
		}
		ObjectNode result = MAPPER.createObjectNode();
		result.put("totalItems", found.size());
		ArrayNode items = result.putArray("items");
		for (JsonNode p : page(found, q)) {
			ObjectNode item = items.addObject();
			item.put("productId", p.get("productId").asInt());
			item.put("productName", p.get("productName").asText());
			item.put("productPrice", p.get("productPrice").asDouble());
			item.putObject("serviceTimeSettings").put("status", productStatus(s, p));
			item.put("extraCharges", p.has("extraCharges") ? p.get("extraCharges") : MAPPER.createArrayNode());
		}
		return result;
	}

	static int productStatus(JsonNode shop, JsonNode p) {
		return serviceStatus(p.has("serviceTimes") ? p.get("serviceTimes") : shop.get("serviceTimes"));
	}

	ObjectNode shopCall(JsonNode s, Map<String, List<String>> f) {
		ObjectNode call = shopCalls.addObject();
		call.put("shopId", s.get("shopId").asInt());
		call.put("cityName", StandInServer.first(f, "cityName"));
		call.put("mobilePhoneNumber", StandInServer.first(f, "mobilePhoneNumber"));
		call.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return ok();
	}

	ArrayNode callsOf(String shopId) {
		ArrayNode list = MAPPER.createArrayNode();
		for (JsonNode c : shopCalls) {
			if (shopId == null || c.get("shopId").asText().equals(shopId)) {
				list.add(c);
			}
		}
		return list;
	}

	// ---- cart and orders ----

	static double round2(double v) {
		return Math.round(v * 100) / 100d;
	}

	/** Prices the posted lines from the shop's menu and keeps the cart under its key. */
	ObjectNode cart(HttpExchange ex, Account a, Map<String, List<String>> f) {
		String key = ex.getRequestHeaders().getFirst(CART);
		if (key == null || key.isEmpty()) {
			throw new ApiError(400, 2001, "缺少购物车标识");
		}
		JsonNode s = shop(need(f, "shopId", "请选择店铺"));
		double[] at = location(ex, true);
		if (s.get("isLite").asBoolean() || s.get("isLocked").asBoolean()) {
			throw new ApiError(400, 2001, "该店铺暂不接受网上订餐");
		}
		if (!inRange(s, at)) {
			throw new ApiError(400, 2001, "该店铺不能送达您的位置");
		}
		Map<String, Double> charges = new LinkedHashMap<String, Double>();
		for (JsonNode c : s.get("extraCharges")) {
			charges.merge(c.get("name").asText(), c.get("expense").asDouble(), Double::sum);
		}
		ObjectNode cart = MAPPER.createObjectNode();
		ArrayNode lines = MAPPER.createArrayNode();
		double amount = 0;
		for (String line : need(f, "lineItems", "您还未选择产品").split(",")) {
			String[] pq = line.split("#");
			int pid = Integer.parseInt(pq[0].trim()), qty = Integer.parseInt(pq[1].trim());
			JsonNode p = null;
			for (JsonNode x : s.get("products")) {
				if (x.get("productId").asInt() == pid) {
					p = x;
				}
			}
			if (p == null || qty <= 0) {
				throw new ApiError(400, 2001, "购物车中有无效的产品");
			}
			if (productStatus(s, p) != 0) {
				throw new ApiError(400, 2001, p.get("productName").asText() + "现在不供应");
			}
			ObjectNode l = lines.addObject();
			l.put("productId", pid);
			l.put("productName", p.get("productName").asText());
			l.put("unitPrice", p.get("productPrice").asDouble());
			l.put("quantity", qty);
			l.put("extraCharges", p.has("extraCharges") ? p.get("extraCharges") : MAPPER.createArrayNode());
			amount += p.get("productPrice").asDouble() * qty;
			for (JsonNode c : p.path("extraCharges")) {
				charges.merge(c.get("name").asText(), c.get("expense").asDouble() * qty, Double::sum);
			}
		}
		if (amount < s.get("limitPrice").asDouble()) {
			throw new ApiError(400, 2001, "未达到起送金额" + s.get("limitPrice").asDouble() + "元");
		}
		double rate = s.get("discountRate").asDouble();
		double total = amount * rate + s.get("deliveryExpense").asDouble();
		ArrayNode extra = MAPPER.createArrayNode();
		for (Map.Entry<String, Double> c : charges.entrySet()) {
			extra.add(obj("name", c.getKey(), "expense", round2(c.getValue())));
			total += c.getValue();
		}
		cart.put("totalProductAmount", round2(amount));
		cart.put("discountRate", rate);
		cart.put("deliveryExpense", s.get("deliveryExpense").asDouble());
		cart.put("totalAmount", round2(total));
		cart.put("extraCharges", extra);
		cart.put("productItems", lines);
		Cart c = new Cart();
		c.shopId = s.get("shopId").asInt();
		c.priced = cart;
		carts.put(key, c);
		return cart;
	}

	ObjectNode submit(HttpExchange ex, Account a, JsonNode s, Map<String, List<String>> f) {
		Cart cart = carts.get(ex.getRequestHeaders().getFirst(CART));
		if (cart == null || cart.shopId != s.get("shopId").asInt()) {
			throw new ApiError(400, 2002, "购物车是空的");
		}
		double[] at = location(ex, true);
		if (serviceStatus(s.get("serviceTimes")) != 0) {
			throw new ApiError(400, 2002, "店铺暂时不在服务时间");
		}
		if (!inRange(s, at)) {
			throw new ApiError(400, 2002, "该店铺不能送达您的位置");
		}
		ObjectNode delivery = find(a.deliveries, need(f, "userDeliveryId", "请选择送餐地址"), "请选择送餐地址");
		int minutes = Integer.parseInt(need(f, "demandDeliveryTime", "请选择送餐时间"));
		if (minutes < 0) {
			throw new ApiError(400, 2002, "请选择送餐时间");
		}
		Order o = new Order();
		o.created = new Date();
		o.orderId = new SimpleDateFormat("yyMMdd").format(o.created) + String.format("%04d", nextId++);
		o.account = a;
		o.shopId = cart.shopId;
		ObjectNode d = MAPPER.createObjectNode();
		d.put("orderId", o.orderId);
		d.put("userName", a.userName);
		d.put("shopId", o.shopId);
		d.put("shopName", s.get("shopName").asText());
		d.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(o.created));
		d.put("deliveryTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
				new Date(o.created.getTime() + minutes * 60000L)));
		d.put("delivery", copy(delivery));
		d.put("demand", StandInServer.first(f, "demand"));
		ArrayNode other = d.putArray("otherDemands");
		for (String v : f.getOrDefault("otherDemands", new ArrayList<String>())) {
			other.add(v);
		}
		d.put("orderOrigin", StandInServer.first(f, "orderOrigin"));
		d.put("cart", cart.priced);
		o.detail = d;
		orders.add(o);
		carts.remove(ex.getRequestHeaders().getFirst(CART));
		ObjectNode r = MAPPER.createObjectNode();
		r.put("orderId", o.orderId);
		r.putNull("errors");
		return r;
	}

	ObjectNode orderJson(Order o) {
		ObjectNode item = MAPPER.createObjectNode();
		item.put("orderId", o.orderId);
		item.put("shop", obj("id", o.shopId, "name", o.detail.get("shopName").asText()));
		item.put("customer", obj("gender", o.detail.get("delivery").get("gender").asInt(),
				"realName", o.detail.get("delivery").get("realName").asText()));
		if (o.processStatus != 0) {
			ObjectNode pr = item.putObject("processResult");
			pr.put("processStatus", o.processStatus);
			pr.put("processCustomerPrompt", o.processCustomerPrompt);
		}
		return item;
	}

	ObjectNode today(Account a) {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		ObjectNode r = MAPPER.createObjectNode();
		ArrayNode items = r.putArray("items");
		for (Order o : orders) {
			if (o.account == a && new SimpleDateFormat("yyyyMMdd").format(o.created).equals(day)) {
				items.add(orderJson(o));
			}
		}
		return r;
	}

	Order order(String id) {
		for (Order o : orders) {
			if (o.orderId.equals(id)) {
				return o;
			}
		}
		throw new ApiError(404, 1005, "订单不存在");
	}

	ObjectNode setStatus(String id, Map<String, List<String>> f) {
		Order o = order(id);
		o.processStatus = Integer.parseInt(need(f, "processStatus", "processStatus?"));
		o.processCustomerPrompt = StandInServer.first(f, "processCustomerPrompt");
		return orderJson(o);
	}

	ArrayNode ordersOf(String userName) {
		ArrayNode list = MAPPER.createArrayNode();
		for (Order o : orders) {
			if (userName == null || o.account.userName.equals(userName)) {
				ObjectNode d = copy(o.detail);
				d.put("processStatus", o.processStatus);
				list.add(d);
			}
		}
		return list;
	}

	// ---- addresses, favourites, places ----

	static ObjectNode find(List<ObjectNode> list, String id, String msg) {
		for (ObjectNode o : list) {
			if (o.get("id").asText().equals(id)) {
				return o;
			}
		}
		throw new ApiError(404, 1005, msg);
	}

	static void remove(List<ObjectNode> list, String id, String msg) {
		list.remove(find(list, id, msg));
	}

	void addDelivery(Account a, Map<String, String> f) {
		String district = f.get("districtId");
		if (district == null || !districts.containsKey(Integer.valueOf(district))) {
			throw new ApiError(400, 1003, "请选择您所在的区域");
		}
		ObjectNode d = MAPPER.createObjectNode();
		d.put("id", nextId++);
		d.put("realName", nonEmpty(f.get("realName"), "称呼不能为空"));
		d.put("gender", Integer.parseInt(f.getOrDefault("gender", "0")));
		d.put("district", obj("id", Integer.parseInt(district), "name", districts.get(Integer.valueOf(district))));
		d.put("districtId", Integer.parseInt(district));
		d.put("streetAddress", nonEmpty(f.get("streetAddress"), "详细地址不能为空"));
		d.put("phoneNumber", f.get("phoneNumber"));
		d.put("mobilePhoneNumber", nonEmpty(f.get("mobilePhoneNumber"), "手机号码不能为空"));
		boolean isDefault = Boolean.parseBoolean(f.get("isDefault")) || a.deliveries.isEmpty();
		if (isDefault) {
			a.deliveries.forEach(x -> x.put("isDefault", false));
		}
		d.put("isDefault", isDefault);
		a.deliveries.add(0, d);
	}

	static String nonEmpty(String v, String msg) {
		if (v == null || v.trim().isEmpty()) {
			throw new ApiError(400, 1003, msg);
		}
		return v.trim();
	}

	ArrayNode deliveries(Account a) {
		ArrayNode list = MAPPER.createArrayNode();
		a.deliveries.stream().filter(d -> d.get("isDefault").asBoolean()).forEach(list::add);
		a.deliveries.stream().filter(d -> !d.get("isDefault").asBoolean()).forEach(list::add);
		return list;
	}

	void addFavorite(Account a, int shopId) {
		JsonNode s = shop(String.valueOf(shopId));
		for (ObjectNode f : a.favorites) {
			if (f.get("shopId").asInt() == shopId) {
				return;
			}
		}
		ObjectNode f = MAPPER.createObjectNode();
		f.put("id", nextId++);
		f.put("shopId", shopId);
		f.put("shopName", s.get("shopName").asText());
		f.put("streetAddress", s.path("streetAddress").asText());
		f.put("logoFileKey", s.path("logoFileKey").asText());
		a.favorites.add(0, f);
	}

	ObjectNode favorites(Account a, Map<String, List<String>> q) {
		ObjectNode r = MAPPER.createObjectNode();
		r.put("totalItems", a.favorites.size());
		ArrayNode items = r.putArray("items");
		page(a.favorites, q).forEach(items::add);
		return r;
	}

	ArrayNode provinces() {
		ArrayNode list = MAPPER.createArrayNode();
		for (JsonNode p : data.get("provinces")) {
			list.add(obj("provinceId", p.get("provinceId").asInt(), "provinceName", p.get("provinceName").asText()));
		}
		return list;
	}

	JsonNode cities(String provinceId) {
		for (JsonNode p : data.get("provinces")) {
			if (p.get("provinceId").asText().equals(provinceId)) {
				return p.get("cities");
			}
		}
		throw new ApiError(404, 1005, "省份不存在");
	}

	// ---- logos ----

	void logo(HttpExchange ex) throws IOException {
		String key = StandInServer.first(StandInServer.params(ex.getRequestURI().getRawQuery()), "fileKey");
		File f = new File(LOGOS, key + ".png");
		if (key == null || !key.matches("[\\w-]+") || !f.isFile()) {
			StandInServer.send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
		}
	}
}
