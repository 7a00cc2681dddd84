// Stand-in for the SDK's own servers (account, pay, anti-addiction, coupon, message, pingback),
// which cannot be had here. It decodes requests as the client builds them, keeps its state in
// memory and answers from its input. As a billing stand-in it answers "unpaid": an order is paid
// only through markOrderPaid, called by a test.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

	/** One decoded request: its path and parameters (the signed payload, or the plain form/query fields). */
	public static final class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		public String get(String key) {
			return params.get(key);
		}

		@Override
		public String toString() {
			return path + " " + params;
		}
	}

	public static final class User {
		public final String userId;
		public String username, mobile, passwordMd5, token, udid, tpName, tpUid, tpKey, idcardName, idcardCode, age;
		public boolean guest;
		/** Time of the first status check of a minor (ms), from which the online time is counted. */
		public long playStart;
		public final Map<String, String> gameInfo = new HashMap<>();

		User(String userId) {
			this.userId = userId;
		}

		String displayName() {
			if (username != null) return username;
			if (mobile != null) return mobile;
			if (tpUid != null) return tpUid;
			return "游客" + userId;
		}
	}

	public static final class Order {
		public final String orderId, userId;
		public final Map<String, String> params;
		public boolean paid;
		/** Last status the client reported through update_order (1 failed, 2 cancel, 3 success); it does not pay. */
		public String reportedStatus;

		Order(String orderId, String userId, Map<String, String> params) {
			this.orderId = orderId;
			this.userId = userId;
			this.params = params;
		}
	}

	public static final class Notice {
		public final int type;
		public final JSONObject json;

		Notice(int type, JSONObject json) {
			this.type = type;
			this.json = json;
		}
	}

	final String appKey;
	private final byte[] aesKey;
	private HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 10001, nextOrderId = 1, nextNoticeId = 1;
	private final List<Request> requests = new ArrayList<>();

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Order> orders = new LinkedHashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	/** Web-login codes issued by the weibo/qq login page: code → "service:username". */
	public final Map<String, String> authCodes = new HashMap<>();
	public final List<Notice> notices = new ArrayList<>();
	/** Notice ids reported (read) per reader: user_id, else udid. */
	public final Map<String, Set<Integer>> readNotices = new HashMap<>();

	public int couponCount, lotteryCount, rechargeCount;
	/** data of a plain (code 0) check_update reply; tests may put more keys. */
	public final JSONObject updateConfig = obj("privacy_close", "0", "privacy_url", "http://test.galvolin.test/privacy",
			"close_heartbeat", "1", "close_heartbeat_auth", "1", "close_user_register", "1");
	/** A client whose version_code is below this gets code 1 with the fields below. */
	public int latestVersionCode;
	public String latestVersionName = "", downloadUrl = "", updateSize = "0", updateDescription = "";
	/** Non-zero: check_update fails with this code and message. */
	public int checkUpdateFailCode;
	public String checkUpdateFailMsg = "服务器维护中";
	public String loadContentUrl = "";
	/** create_order refuses users without identity (-212) / unbound guests (-226) when set. */
	public boolean payNeedsIdentity, guestPayNeedsBind;
	/** Online seconds a minor (by the birth date in the ID number) may play; past them check_user_status answers -253. */
	public int minorPlaySeconds = 5400;

	public StandInServer(String appKey) {
		this.appKey = appKey;
		try {
			aesKey = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads appKey from the RunConfig element of src/main/assets/GalvolinSDK.xml (relative to the working dir). */
	public static String configAppKey() {
		try {
			return ((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/assets/GalvolinSDK.xml")).getElementsByTagName("RunConfig").item(0))
					.getAttribute("appKey");
		} catch (Exception e) {
			throw new IllegalStateException("cannot read appKey from GalvolinSDK.xml", e);
		}
	}

	public static StandInServer start(int port) throws IOException {
		return start(port, configAppKey());
	}

	public static StandInServer start(int port, String appKey) throws IOException {
		StandInServer server = new StandInServer(appKey);
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized Request lastRequest(String path) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).path.equals(path)) return requests.get(i);
		}
		return null;
	}

	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	public synchronized void markOrderPaid(String orderId) {
		orders.get(orderId).paid = true;
	}

	/** MD5 sign of a UC order (accountId, amount, callbackInfo and cpOrderId, both the order id, then appKey), as create_order gives it. */
	public synchronized String ucSign(String orderId) {
		Map<String, String> p = orders.get(orderId).params;
		return md5("accountId=" + p(p, "accountId") + "amount=" + p(p, "amount") + "callbackInfo=" + orderId
				+ "cpOrderId=" + orderId + appKey);
	}

	/** Adds a notice for the message server and returns its id (given, or assigned when absent). */
	public synchronized int addNotice(int type, JSONObject notice) {
		if (!notice.has("id")) put(notice, "id", nextNoticeId++);
		notices.add(new Notice(type, notice));
		return notice.optInt("id");
	}

	/** What the weibo/qq login page does when a user signs in there: issues a code for logintp("milevio"). */
	public synchronized String webLoginCode(String service, String username) {
		String code = hex(16);
		authCodes.put(code, service + ":" + username);
		return code;
	}

	private void handle(HttpExchange ex) throws IOException {
		Object reply;
		synchronized (this) {
			String path = ex.getRequestURI().getPath();
			String raw = "POST".equals(ex.getRequestMethod())
					? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: ex.getRequestURI().getRawQuery();
			Map<String, String> p = parseForm(raw);
			boolean signed = p.containsKey("a"), badSign = false;
			if (signed) {
				Map<String, String> decoded = decodeSigned(p.get("a"));
				badSign = decoded == null;
				if (decoded != null) p = decoded;
			}
			requests.add(new Request(path, p));
			if (badSign) {
				reply = fail(-1, "sign error");
			} else if (!signed && (path.startsWith("/api/") || path.equals("/mobile/pay/select"))
					&& !path.equals("/api/pingback/event")
					&& !(path.startsWith("/api/tpuser/") && p.containsKey("username"))) {
				reply = fail(-1, "sign error");
			} else {
				reply = route(path, p, "http://" + ex.getRequestHeaders().getFirst("Host"));
			}
		}
		byte[] bytes;
		int status = 200;
		if (reply instanceof JSONObject) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			bytes = ascii(reply.toString()).getBytes(StandardCharsets.UTF_8);
		} else {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			if (reply == null) {
				status = 404;
				reply = "not found";
			}
			bytes = ((String) reply).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Returns a JSONObject (JSON reply), a String (HTML page) or null (404). */
	private Object route(String path, Map<String, String> p, String base) {
		User u;
		String m = p(p, "mobile");
		switch (path) {
		case "/api/server/check_update":
			if (checkUpdateFailCode != 0) return fail(checkUpdateFailCode, checkUpdateFailMsg);
			if (toInt(p(p, "version_code")) < latestVersionCode) {
				return reply(1, obj("download_url", downloadUrl, "size", updateSize, "version_name", latestVersionName,
						"version_code", latestVersionCode, "description", updateDescription), "发现新版本");
			}
			return reply(0, updateConfig, "ok");
		case "/api/server/check_update_js":
			return ok("bundle_id", p(p, "bundle_id"), "url", loadContentUrl);

		case "/api/usercenter/register_user": {
			String name = p(p, "username");
			if (name.isEmpty() || name.equals("0") || isMobile(name)) return fail(-100, "用户名格式错误");
			if (p(p, "password").isEmpty()) return fail(-101, "密码格式错误");
			if (byName(name) != null) return fail(-107, "用户名已存在");
			u = newUser();
			u.username = name;
			u.passwordMd5 = md5(p(p, "password"));
			return login(u);
		}
		case "/api/usercenter/login":
			u = "0".equals(m) || m.isEmpty() ? byName(p(p, "username")) : byMobile(m);
			if (u == null) return fail(-103, "账号不存在");
			if (u.passwordMd5 == null || !u.passwordMd5.equals(p(p, "password"))) return fail(-104, "账号或密码错误");
			return login(u);
		case "/api/usercenter/login_with_code": {
			if (!takeCode(m, p(p, "auth_code"))) return fail(-122, "验证码错误");
			u = byMobile(m);
			boolean isNew = u == null;
			if (isNew) {
				u = newUser();
				u.mobile = m;
			}
			return login(u, "is_new_user", isNew ? "2" : "1");
		}
		case "/api/usercenter/login_with_token":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效，请重新登录");
			return userReply(u);
		case "/api/usercenter/register_guest": {
			String udid = p(p, "udid");
			if (udid.isEmpty()) return fail(-5, "参数错误");
			u = null;
			for (User g : users.values()) if (g.guest && udid.equals(g.udid)) u = g;
			boolean isNew = u == null;
			if (isNew) {
				u = newUser();
				u.guest = true;
				u.udid = udid;
			}
			return login(u, "is_new_user", isNew ? 2 : 1);
		}
		case "/api/usercenter/logintp":
		case "/api/usercenter/login_third": {
			boolean tp = path.endsWith("logintp");
			String tpName = p(p, tp ? "tp_name" : "login_type"), token = p(p, "access_token"), tpUid = token, key;
			if (tpName.isEmpty() || token.isEmpty()) return fail(-5, "参数错误");
			if (tp && tpName.equals("milevio")) {
				String who = authCodes.remove(token);
				if (who == null) return fail(-16, "授权已失效");
				tpUid = who.substring(who.indexOf(':') + 1);
				key = who;
			} else {
				key = token;
			}
			u = null;
			for (User t : users.values()) if (tpName.equals(t.tpName) && key.equals(t.tpKey)) u = t;
			if (u == null) {
				u = newUser();
				u.tpName = tpName;
				u.tpUid = tpUid;
				u.tpKey = key;
			}
			return login(u);
		}
		case "/api/usercenter/logout":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			u.token = null;
			return ok();
		case "/api/usercenter/register_mobile":
			if (!isMobile(m)) return fail(-121, "手机号无效");
			if (byMobile(m) != null) return fail(-120, "该手机号已注册");
			if (!takeCode(m, p(p, "auth_code"))) return fail(-122, "验证码错误");
			u = newUser();
			u.mobile = m;
			if (!p(p, "password").isEmpty()) u.passwordMd5 = md5(p(p, "password"));
			return login(u);
		case "/api/usercenter/exists_user":
			u = "0".equals(m) || m.isEmpty() ? byName(p(p, "username")) : byMobile(m);
			return u == null ? ok() : fail(-107, "账号已存在");
		case "/api/usercenter/get_identify_code": {
			if (!isMobile(m)) return fail(-121, "手机号无效");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(m, code);
			System.out.println("[stand-in] SMS code for " + m + ": " + code);
			return ok();
		}
		case "/api/usercenter/pwd_reset_mobile": {
			String pwd = p(p, "new_password");
			u = byMobile(m);
			if (u == null) return fail(-103, "账号不存在");
			if (pwd.isEmpty()) return fail(-101, "密码格式错误");
			if (!takeCode(m, p(p, "identity"))) return fail(-122, "验证码错误");
			u.passwordMd5 = md5(pwd);
			return ok("mobile", m, "password", pwd);
		}
		case "/api/usercenter/bind_mobile":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			if (u.mobile != null) return fail(-163, "该账号已绑定手机号");
			if (!isMobile(m)) return fail(-121, "手机号无效");
			if (byMobile(m) != null) return fail(-120, "该手机号已被绑定");
			if (!takeCode(m, p(p, "identity"))) return fail(-122, "验证码错误");
			u.mobile = m;
			return ok();
		case "/api/usercenter/profilev1":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			return ok("ucenter_url", base + "/usercenter/page?user_id=" + u.userId + "&route=" + enc(p(p, "route")));
		case "/api/usercenter/set_game_info":
			u = users.get(p(p, "user_id"));
			if (u == null) return fail(-103, "账号不存在");
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().startsWith("game_") || e.getKey().equals("upload_type")) u.gameInfo.put(e.getKey(), e.getValue());
			}
			return ok();

		case "/api/adult/update_user_status":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			if (u.idcardCode != null) return fail(-210, "已完成实名认证");
			if (p(p, "idcard_name").isEmpty() || !p(p, "idcard_code").matches("\\d{17}[\\dXx]")) {
				return fail(-211, "身份信息无效");
			}
			u.idcardName = p(p, "idcard_name");
			u.idcardCode = p(p, "idcard_code");
			u.age = p(p, "age");
			return ok();
		case "/api/adult/check_user_status":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			if (u.guest && u.mobile == null) return fail(-251, "游客账号请先绑定手机号");
			if (u.idcardCode == null) return fail(-252, "请先完成实名认证");
			if (LocalDate.parse(u.idcardCode.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE).plusYears(18).isAfter(LocalDate.now())) {
				if (u.playStart == 0) u.playStart = System.currentTimeMillis();
				if (System.currentTimeMillis() - u.playStart >= minorPlaySeconds * 1000L) return fail(-253, "未成年人今日游戏时长已用完");
			}
			return ok();

		case "/api/coupon/check_activity":
			if (session(p) == null) return fail(-16, "登录已失效");
			return ok("coupon_count", couponCount, "lottery_count", lotteryCount, "recharge_count", rechargeCount);
		case "/api/coupon/open_activity":
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			return ok("game_coupon_url", base + "/coupon/page?user_id=" + u.userId + "&game_user_id="
					+ enc(p(p, "game_user_id")) + "&game_server_id=" + enc(p(p, "game_server_id")));
		case "/api/coupon/coupon_info":
			if (session(p) == null) return fail(-16, "登录已失效");
			return page("优惠券", "可用优惠券 " + couponCount + " 张，抽奖 " + lotteryCount + " 次，充值活动 " + rechargeCount + " 个。");

		case "/api/pay/create_order": {
			u = session(p);
			if (u == null) return fail(-16, "登录已失效");
			if (payNeedsIdentity && u.idcardCode == null) return fail(-212, "支付前请先完成实名认证");
			boolean unbound = u.guest && u.mobile == null;
			if (guestPayNeedsBind && unbound) return fail(-226, "游客账号请先绑定手机号");
			if (toInt(p(p, "amount")) <= 0) return fail(-5, "金额无效");
			String id = "SO" + System.currentTimeMillis() + (nextOrderId++);
			orders.put(id, new Order(id, u.userId, p));
			JSONObject data = obj("order_id", id, "pay_host", "", "guest_bind_mobile", unbound ? "1" : "0");
			if ("uc_v2".equals(p(p, "tp_name"))) {
				// UC pays the order itself: it gets the notify address, the CP order id and their MD5 sign.
				put(data, "notify_uri", base + "/api/pay/uc_notify");
				put(data, "cpOrderId", id);
				put(data, "md5sign", ucSign(id));
			}
			return reply(0, data, "ok");
		}
		case "/api/pay/check_order": {
			Order o = orders.get(p(p, "sevenga_order_id"));
			if (o == null) return fail(-19032, "订单不存在");
			return ok("status", o.paid ? "100" : "0", "amount", p(o.params, "amount"), "product_id",
					p(o.params, "product_id"), "product_name", p(o.params, "product_name"), "product_description",
					p(o.params, "product_description"));
		}
		case "/api/pay/update_order": {
			Order o = orders.get(p(p, "sevenga_order_id"));
			if (o == null) return fail(-19032, "订单不存在");
			o.reportedStatus = p(p, "status");
			return ok();
		}
		case "/mobile/pay/select": {
			Order o = orders.get(p(p, "sevenga_order_id"));
			if (o == null || !o.userId.equals(p(p, "user_id"))) return fail(-19032, "订单不存在");
			// A paid order's page reports it to the app at once, as a pay channel's return page does.
			if (o.paid) return page("支付", "订单 " + o.orderId + " 已支付。<script>js2java.payResult('"
					+ obj("ret", 0, "orderId", o.orderId) + "')</script>");
			return page("支付", "订单 " + o.orderId + "：" + p(o.params, "product_name") + "，金额 " + p(o.params, "amount")
					+ "。此处没有可用的支付渠道。<br><button onclick=\"js2java.closeDialog()\">返回</button>");
		}
		case "/api/tpuser/weibologin":
		case "/api/tpuser/qqlogin": {
			String service = path.endsWith("weibologin") ? "weibo" : "qq";
			String name = p(p, "username");
			if (name.isEmpty()) {
				return page(service + " 登录", "<form method=\"post\"><input name=\"username\"><button>登录</button></form>");
			}
			JSONObject result = obj("ret", 0, "authmsg", "ok", "username", name, "authcode", webLoginCode(service, name));
			return page(service + " 登录", "<script>js2java.payResult('" + result + "')</script>");
		}
		case "/api/pingback/event":
		case "/api/pingback/action":
			return ok();

		case "/privacy":
		case "/privacy/game_help":
			return page("隐私政策", "这是隐私政策与帮助页面。");
		case "/usercenter/page":
			u = users.get(p(p, "user_id"));
			return u == null ? null : page("用户中心", "账号 " + esc(u.displayName()) + "（" + u.userId + "）");
		case "/coupon/page":
			return page("活动", "可用优惠券 " + couponCount + " 张。");

		case "/message/api/get-badge-v1": {
			if (!messageTokenOk(p)) return message(-16, null, "token invalid");
			int count = 0;
			for (Notice n : notices) if (!isRead(p, n)) count++;
			return message(0, obj("count", count), "ok");
		}
		case "/message/api/get-event": {
			if (!messageTokenOk(p)) return message(-16, null, "token invalid");
			JSONArray list = new JSONArray();
			for (Notice n : notices) if (n.type == toInt(p(p, "type")) && !isRead(p, n)) list.put(n.json);
			return message(0, list, "ok");
		}
		case "/message/api/report-event":
			for (Notice n : notices) {
				if (n.json.optInt("id") == toInt(p(p, "event_id"))) {
					readNotices.computeIfAbsent(reader(p), k -> new HashSet<>()).add(n.json.optInt("id"));
					return message(0, obj("event_id", n.json.optInt("id")), "ok");
				}
			}
			return message(-1, null, "no such event");
		default:
			return null;
		}
	}

	// ---- state helpers

	private User newUser() {
		User u = new User(String.valueOf(nextUserId++));
		users.put(u.userId, u);
		return u;
	}

	private User byName(String name) {
		for (User u : users.values()) if (name.equals(u.username)) return u;
		return null;
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
		return null;
	}

	/** The user named by user_id whose current login_token matches, else null. */
	private User session(Map<String, String> p) {
		User u = users.get(p(p, "user_id"));
		return u != null && u.token != null && u.token.equals(p(p, "login_token")) ? u : null;
	}

	private boolean messageTokenOk(Map<String, String> p) {
		User u = users.get(p(p, "user_id"));
		return p(p, "user_id").isEmpty() || (u != null && u.token != null && u.token.equals(p(p, "token")));
	}

	private String reader(Map<String, String> p) {
		return p(p, "user_id").isEmpty() ? p(p, "udid") : p(p, "user_id");
	}

	private boolean isRead(Map<String, String> p, Notice n) {
		Set<Integer> read = readNotices.get(reader(p));
		return read != null && read.contains(n.json.optInt("id"));
	}

	private boolean takeCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) return false;
		smsCodes.remove(mobile);
		return true;
	}

	private JSONObject login(User u, Object... extra) {
		u.token = hex(16);
		return userReply(u, extra);
	}

	private JSONObject userReply(User u, Object... extra) {
		JSONObject data = obj("user_id", u.userId, "display_name", u.displayName(), "login_token", u.token);
		for (int i = 0; i < extra.length; i += 2) put(data, (String) extra[i], extra[i + 1]);
		if (u.tpName != null) put(data, "extra_data", obj("tp_name", u.tpName, "tp_uid", u.tpUid));
		return reply(0, data, "ok");
	}

	// ---- protocol helpers

	/** Field "a": Base64 → AES/ECB (key = MD5 of appKey) → {"sign","data"} → sign check → URL-decode → JSON params. Null on any failure. */
	private Map<String, String> decodeSigned(String a) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			JSONObject envelope = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(a)),
					StandardCharsets.UTF_8));
			String data = envelope.getString("data");
			if (!md5(data + appKey).equals(envelope.optString("sign"))) return null;
			JSONObject json = new JSONObject(URLDecoder.decode(data, StandardCharsets.UTF_8));
			Map<String, String> params = new LinkedHashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String k = keys.next();
				params.put(k, json.isNull(k) ? "" : json.optString(k));
			}
			return params;
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** 32 lower-case hex MD5 over the low byte of each char (the client's hashing). */
	static String md5(String input) {
		try {
			char[] chars = input.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) bytes[i] = (byte) chars[i];
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 255));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	private static boolean isMobile(String s) {
		return s.matches("1\\d{10}");
	}

	private static String p(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int toInt(String s) {
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Non-ASCII chars as \\uXXXX (they only occur inside JSON strings), so the client's per-chunk decoding is safe. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
				+ esc(title) + "</h3><p>" + body + "</p></body></html>";
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	private static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject reply(int ret, Object data, String msg) {
		return obj("ret", ret, "data", data, "msg", msg);
	}

	private static JSONObject ok(Object... kv) {
		return reply(0, obj(kv), "ok");
	}

	private static JSONObject fail(int ret, String msg) {
		return obj("ret", ret, "msg", msg);
	}

	/** Message-server envelope: top-level "code", no "ret" (the client sees code 6 and unwraps it). */
	private static JSONObject message(int code, Object data, String msg) {
		return obj("code", code, "data", data == null ? JSONObject.NULL : data, "msg", msg);
	}
}
