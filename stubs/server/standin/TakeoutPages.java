// Stand-in for the takeout web pages (m.takeout.example) the app shows in its WebViews.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

import com.sun.net.httpserver.HttpExchange;

/**
 * Order detail and history, shop reviews, terms, help and feedback. The signed-in user comes
 * from the cookie Token the app sets; order-history rows open the native detail screen through
 * the page bridge DeviceFramework.StartActivityInGroup.
 */
class TakeoutPages {
	/** Intent action the order-history page asks the app to start, with extra orderId. */
	static final String ORDER_DETAIL_ACTION = "com.brivanex.ORDER_DETAIL";

	private final TakeoutApi api;

	TakeoutPages(TakeoutApi api) {
		this.api = api;
	}

	void handle(HttpExchange ex, String method, String path, Map<String, List<String>> q,
			Map<String, List<String>> form) throws IOException {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String route = method + " " + String.join("/", p).replaceAll("\\d+", "#");
		String body;
		try {
			switch (route) {
			case "GET order/detail/#": body = detail(api.order(p[p.length - 1]), user(ex)); break;
			case "GET order/history": body = history(user(ex)); break;
			case "GET shop/reviews/#": body = reviews(api.shop(p[2])); break;
			case "GET terms": body = text("服务说明", api.data.get("pages").get("terms")); break;
			case "GET help": body = text("订餐帮助", api.data.get("pages").get("help")); break;
			case "GET feedback": user(ex); body = feedbackForm(); break;
			case "POST feedback": body = feedback(user(ex), form); break;
			default: throw new TakeoutApi.ApiError(404, 404, "页面不存在");
			}
		} catch (TakeoutApi.ApiError e) {
			send(ex, e.status, page("出错了", "<p class='error'>" + esc(e.getMessage()) + "</p>"));
			return;
		}
		send(ex, 200, body);
	}

	private static void send(HttpExchange ex, int status, String html) throws IOException {
		StandInServer.send(ex, status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The account of the cookie Token. */
	private TakeoutApi.Account user(HttpExchange ex) {
		String token = null;
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv[0].equals("Token") && kv.length > 1 && !kv[1].isEmpty()) {
					token = kv[1];
				}
			}
		}
		return api.userOfToken(token);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String page(String title, String content) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
				+ "<meta name='viewport' content='width=device-width'><title>" + esc(title) + "</title></head>"
				+ "<body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
	}

	static String statusText(int status) {
		switch (status) {
		case 0: return "等待店铺处理";
		case 100: return "订餐成功";
		case 101: return "订餐失败";
		case 102: return "测试订单";
		case 103: return "收银台处理中";
		case 104: return "客服提醒";
		default: return "状态" + status;
		}
	}

	private TakeoutApi.Order own(TakeoutApi.Order o, TakeoutApi.Account a) {
		if (o.account != a) {
			throw new TakeoutApi.ApiError(403, 1008, "这不是您的订单");
		}
		return o;
	}

	String detail(TakeoutApi.Order o, TakeoutApi.Account a) {
		own(o, a);
		JsonNode d = o.detail, cart = d.get("cart"), to = d.get("delivery");
		StringBuilder sb = new StringBuilder();
		sb.append("<p id='orderId'>订单号：").append(esc(o.orderId)).append("</p>");
		sb.append("<p id='shop'>店铺：").append(esc(d.get("shopName").asText())).append("</p>");
		sb.append("<p id='status'>状态：").append(statusText(o.processStatus));
		if (o.processCustomerPrompt != null) {
			sb.append("（").append(esc(o.processCustomerPrompt)).append("）");
		}
		sb.append("</p><table id='lines'>");
		for (JsonNode l : cart.get("productItems")) {
			sb.append("<tr><td>").append(esc(l.get("productName").asText())).append("</td><td>")
					.append(l.get("unitPrice").asDouble()).append("元</td><td>×").append(l.get("quantity").asInt())
					.append("</td></tr>");
		}
		sb.append("</table>");
		for (JsonNode c : cart.get("extraCharges")) {
			sb.append("<p>").append(esc(c.get("name").asText())).append("：").append(c.get("expense").asDouble()).append("元</p>");
		}
		sb.append("<p>送餐费：").append(cart.get("deliveryExpense").asDouble()).append("元</p>");
		sb.append("<p id='total'>合计：").append(cart.get("totalAmount").asDouble()).append("元</p>");
		sb.append("<p id='address'>送至：").append(esc(to.get("district").get("name").asText()))
				.append(esc(to.get("streetAddress").asText())).append(" ").append(esc(to.get("realName").asText()))
				.append(to.get("gender").asInt() == 0 ? "先生" : "女士").append(" ")
				.append(esc(to.get("mobilePhoneNumber").asText())).append("</p>");
		sb.append("<p id='time'>下单：").append(esc(d.get("createTime").asText())).append("，送达：")
				.append(esc(d.get("deliveryTime").asText())).append("</p>");
		if (!d.get("demand").isNull() || d.get("otherDemands").size() > 0) {
			sb.append("<p id='demand'>要求：");
			for (JsonNode x : d.get("otherDemands")) {
				sb.append(esc(x.asText())).append(" ");
			}
			sb.append(esc(d.get("demand").isNull() ? "" : d.get("demand").asText())).append("</p>");
		}
		return page("订单详情", sb.toString());
	}

	String history(TakeoutApi.Account a) {
		StringBuilder sb = new StringBuilder("<ul id='orders'>");
		int n = 0;
		for (int i = api.orders.size() - 1; i >= 0; i--) {
			TakeoutApi.Order o = api.orders.get(i);
			if (o.account != a) {
				continue;
			}
			n++;
			String args = "{\"extras\":{\"orderId\":\"" + o.orderId + "\"}}";
			sb.append("<li><a href='#' onclick=\"DeviceFramework.StartActivityInGroup('").append(ORDER_DETAIL_ACTION)
					.append("', '").append(esc(args)).append("'); return false;\">")
					.append(esc(o.detail.get("createTime").asText())).append(" ")
					.append(esc(o.detail.get("shopName").asText())).append(" ")
					.append(o.detail.get("cart").get("totalAmount").asDouble()).append("元 ")
					.append(statusText(o.processStatus)).append("</a></li>");
		}
		sb.append("</ul>");
		if (n == 0) {
			sb.append("<p>您还没有订单</p>");
		}
		return page("我的订单", sb.toString());
	}

	String reviews(JsonNode shop) {
		ArrayNode list = api.reviews.get(shop.get("shopId").asInt());
		StringBuilder sb = new StringBuilder("<ul id='reviews'>");
		for (int i = list.size() - 1; i >= 0; i--) {
			JsonNode r = list.get(i);
			sb.append("<li>").append(esc(r.get("userName").asText())).append(" ").append(r.get("tasteScore").asInt())
					.append("分 ").append(esc(r.get("comment").asText())).append(" ").append(esc(r.get("date").asText()))
					.append("</li>");
		}
		sb.append("</ul>");
		if (list.size() == 0) {
			sb.append("<p>还没有评价</p>");
		}
		return page(shop.get("shopName").asText() + "的评价", sb.toString());
	}

	static String text(String title, JsonNode paragraphs) {
		StringBuilder sb = new StringBuilder();
		for (JsonNode p : paragraphs) {
			sb.append("<p>").append(esc(p.asText())).append("</p>");
		}
		return page(title, sb.toString());
	}

	static String feedbackForm() {
		return page("意见反馈", "<form method='post' action='/feedback'><p><textarea name='content'></textarea></p>"
				+ "<p><input type='submit' value='提交'></p></form>");
	}

	String feedback(TakeoutApi.Account a, Map<String, List<String>> form) {
		String content = TakeoutApi.need(form, "content", "请填写反馈内容");
		api.feedback.add(TakeoutApi.obj("userName", a.userName, "content", content));
		return page("意见反馈", "<p id='thanks'>谢谢您的反馈，" + esc(a.userName) + "！我们已收到：" + esc(content) + "</p>");
	}
}
