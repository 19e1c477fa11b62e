// Stand-in for the dispatch server (which commands the taxis), used by the start and the tests: an
// in-memory HTTP server on a free loopback port that answers the app's /api/<endpoint> calls from a
// few accounts, cars, landmarks, vouchers and a price list held here. Each order poll moves an
// order one step on; the public methods are the dispatcher's own actions and read-outs for tests.
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchServer {

	// The stand-in's own RSA private key (PKCS#8 DER, Base64); the app holds the matching public key.
	private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDT2mDx5ZqLFpEZz+44TisJkBcG3qQ5/GLMFwBNbdwc0OMR8FfI"
			+ "KWCGTPZfhtdGYVEk2mVtgj3HOIQBmVs55jvz5MeOT2iAlcaBaxwz9d0IgCIKyHtlmzZJQxM6WNnUT/6xq4gL/YGSs9vEHjuZFj7D"
			+ "7L9L95H4F5cKQdlBALQXlX11cPtE6kWTryQK+oULyTUtsNURYKIjb7tFjE/QcbypL4R5o3/aNArZk8p5GYSn5TsgWK+ry8i8JU37"
			+ "n1v4NzQpxhvyTjeBZfQK3MUVOjkkw+9fGqiZHHpGGfjHLxqa0lQgMbJ5uPfpBXfaSY57GoqNm0Ngh+li+0AwHVJLAlWnAgMBAAEC"
			+ "ggEAUUwsxrc7GqPy08p42s+YcWeDhqXatMvXKAWtnokJnl9EvCYUsaG7Ql53b0oiA4al6nQK1z7TMUfNVIXCvdHN8Pa647AyZKHV"
			+ "VuXBIWl4xGHTbnrn66Jn7y5Xyxy8nt6B2TF/mEZUunTd4YFOkp04QdxwvpjHQcLfudZyJiE8ew22mdbArC/cg6QG9xx4I22X7kao"
			+ "FKYjB61aJ0KlDkwQro3Y+mC9IxzOOBcwr5yWxhKb07Cqe/u284ndjkV0wRT/tSxRf59EA+C/b9hCpfJvqyBA2iQ7FAqJ8NLQmyyT"
			+ "9Q9fOuz+QY5qykIy0esdNl/MOwoytnhLEvG2a1hxQDASTQKBgQDuTsHgCT7xOWdo3lxlxLLS9HCZs9rhcEOGOLPWzf4HzzfMbzRU"
			+ "bz5TLvb62qOHIRkidTsOcKopu+LS5TptRV1z/hrZpXttiWMvx0N+Xtas7IqWHvh4q2omfYcrJnKMyNvcTWoSjlarbIrBoEeIahEo"
			+ "wAY3pAu5WoNKIlGd3cB0iwKBgQDjlNQp01KZ4Ecf2XxCPnk5dm/Pg6vwGyIhsYPyc8ezIpHqyAs0j2gjPZRpEPfcpsLLLUA6FZgB"
			+ "ScE+4bJhS304LPi9otgyn8FNLW/PxbZyBJYKPb7l06bv4HIsvJcAeKxV6eTxndzxjeaqcB7uXAa0MIJAqoDs8fMPCbhrYUna1QKB"
			+ "gGWDPQj/R0Wga1F7ryZWxMoiADkpKSrxFIJ/cvQkqXqQJbe7AzKYdJcgoWq4agJs8fUAtRhwm7vNYlDt/pZ/ftCjRLLD0DEX3h2D"
			+ "J1gUdCQTWvGZ3cQhWMVuoX6bER6xjR5qB65B3d+GDBFxAie07vxJ2BwpkCjzyotw1Q2HYa0DAoGAFi7Hj1wdzQnjZONaDUrxnfxB"
			+ "YcS/2aOLbCVVayiF6pwQBQaCsRjZWbYC5UrWHhfTHOLIQ+Ee8+EwiOSO8pTdG8CmbjWVRTn1KYSoRWRMKEjyJwVluhkrSG5kMqAf"
			+ "R9h7U9R8kGCGzLS8KxjKqwklTiL8TzlPX8klm+2ioDTXchECgYEAzShBcJw7OjeQHe9y3uU/Ff7fY9FkScOns6OxbvwVKjtTUuTx"
			+ "nNW2QKpcXSbkZMubgSeH0AoWVhiZ2QE0kGwM40sIoPBuDEMkE0zcBKrvDl7HMhgvlE2B5fJR6t4YsHBTtwaelbeVC2WkXpj5vLQC"
			+ "Z/9JjgKFOM04qF8TUy1aU6o=";
	private static final double SPEED = 500; // metres per minute
	private static final double STEP = 1000; // metres a car drives per poll
	private static final double NEAR = 5000; // how far from the pick-up a car is offered
	private static final double BOARDING = 2.0, PER_KM = 0.9, WAITING = 0.2;

	public static class Place {
		public int id;
		public String name, type, status = "active";
		public double lat, lng;
	}

	public static class Voucher {
		public int id, parentId, percent;
		public String code;
		public boolean used;
	}

	/** One order as the dispatch holds it. */
	public static class Ride {
		public int id, carId, brandId, ratingDriver, ratingOverall, undercharge;
		public String owner, status, name, phone, note, carType, reason, paymentType, ratingComment;
		public long time;
		public boolean timed, rated;
		public double price;
		public Place pickUp;
		public List<Place> dropOffs = new ArrayList<>();
		public List<Voucher> vouchers = new ArrayList<>();
		public List<double[]> track = new ArrayList<>();
		Map<Integer, String> offers = new HashMap<>();
	}

	private static class Account {
		int id;
		String username, email, password, name, phone;
		double credit, distance;
		List<Place> pois = new ArrayList<>();
		List<String[]> cards = new ArrayList<>();
	}

	private static class Car {
		int id, brand, orderId;
		String type, number, label, phone;
		double lat, lng;
		boolean off;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final List<Car> cars = new ArrayList<>();
	// brand id -> name, price factor, discount %, prompt before accepting
	private final Object[][] brands = {{1, "VB Taxi", 1.0, 0, ""}, {2, "Eco Taxi", 0.9, 10, ""},
			{3, "Lux Taxi", 1.6, 0, "Lux Taxi rides cost more than the others. Do you want this car?"}};
	// type -> label, surcharge %, in priority order
	private final String[][] carTypes = {{"standard", "Standard", "0"}, {"combi", "Combi", "20"}, {"van", "Minivan", "50"}};
	private final List<Place> landmarks = new ArrayList<>();
	private final List<Voucher> vouchers = new ArrayList<>();
	private final List<Ride> rides = new ArrayList<>();
	private final Set<String> blocked = new LinkedHashSet<>();
	private final Map<String, String> sms = new HashMap<>();
	private final Map<String, String> unblocking = new HashMap<>();
	private final Map<String, Map<String, String>> last = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private boolean online = true;
	private long clockShift;
	private int nextId = 1;

	public DispatchServer() {
		Account a = account("jozef", "jozef.novak@example.com", "heslo123", "Jozef Novák", "+421900111222");
		a.credit = 12.5;
		a.distance = 184.3;
		a.pois.add(place("Home", 48.1525, 17.1195));
		a.pois.add(place("Work", 48.1445, 17.1133));
		a.cards.add(new String[] {"Visa", "**** **** **** 4242", "12/27"});
		a.cards.add(new String[] {"Mastercard", "**** **** **** 5454", "03/26"});
		account("anna", "anna.kovacova@example.com", "tajne456", "Anna Kováčová", "+421905333444");
		car(1, "standard", "BA-101AA", "Škoda Octavia", 48.1486, 17.1077);
		car(1, "combi", "BA-202BB", "Škoda Superb Combi", 48.1440, 17.1150);
		car(1, "standard", "BA-303CC", "Toyota Corolla", 48.1590, 17.1060);
		car(2, "standard", "BA-404DD", "Toyota Prius", 48.1405, 17.1218);
		car(2, "van", "BA-505EE", "Volkswagen Caravelle", 48.1702, 17.2127);
		car(3, "standard", "BA-606FF", "Mercedes-Benz E", 48.1740, 16.9840);
		landmarks.add(place("Main railway station", 48.1589, 17.1064));
		landmarks.add(place("M. R. Štefánik Airport", 48.1702, 17.2127));
		landmarks.add(place("Bratislava Castle", 48.1421, 17.1000));
		landmarks.add(place("Eurovea", 48.1405, 17.1218));
		landmarks.add(place("Aupark", 48.1339, 17.1070));
		landmarks.add(place("Nivy bus station", 48.1458, 17.1262));
		voucher(0, "VITAJTE", 10, false);
		voucher(7, "LETO15", 15, false);
		voucher(7, "JESEN5", 5, true);
		blocked.add("+421900666666");
		// Past rides of the first account, enough for two pages of history.
		for (int i = 0; i < 22; i++) {
			Ride r = new Ride();
			Place from = landmarks.get(i % landmarks.size()), to = landmarks.get((i + 2) % landmarks.size());
			r.id = nextId++;
			r.owner = "user" + a.id;
			r.name = a.name;
			r.phone = a.phone;
			r.carType = "standard";
			r.time = System.currentTimeMillis() - (i + 1) * 86400000L;
			r.pickUp = copy(from, "pick_up", "completed");
			r.dropOffs.add(copy(to, "drop_off", "completed"));
			Car c = cars.get(i % cars.size());
			r.carId = c.id;
			r.brandId = c.brand;
			r.track.add(new double[] {from.lat, from.lng});
			r.track.add(new double[] {to.lat, to.lng});
			r.price = fare(r, trackKm(r), c.brand, discount(r, c.brand));
			r.paymentType = "Cash";
			r.status = "completed";
			r.rated = i % 3 == 0;
			r.ratingDriver = r.ratingOverall = r.rated ? 5 - i % 2 : 0;
			rides.add(r);
		}
	}

	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/* Dispatcher's actions */

	public synchronized void cancelByDispatch(int orderId, boolean lost) {
		Ride r = ride(orderId);
		release(r);
		r.status = lost ? "lost" : "cancelled";
	}

	/** The assigned car drops out (breakdown, driver gone): the order goes back to car search. */
	public synchronized void loseCar(int orderId, String reason) {
		Ride r = ride(orderId);
		Car c = car(r.carId);
		c.off = true;
		c.orderId = 0;
		r.carId = 0;
		r.reason = reason;
		r.status = "car_lost";
	}

	/** A car busy elsewhere is assigned once it is free. */
	public synchronized void assignCar(int orderId, int carId) {
		Ride r = ride(orderId);
		Car c = car(carId);
		release(r);
		r.carId = carId;
		r.brandId = c.brand;
		r.reason = null;
		r.status = "waiting_for_car_to_be_available";
		if (c.orderId == 0 && !c.off) {
			c.orderId = r.id;
			r.status = "pending";
		}
	}

	public synchronized void setCarFree(int carId, boolean free) {
		car(carId).off = !free;
	}

	public synchronized void blockPhone(String phone) {
		blocked.add(phone(phone));
	}

	/** The last PIN code "sent by SMS" to the phone, or null. */
	public synchronized String smsCode(String phone) {
		return sms.get(phone(phone));
	}

	/** Every token issued so far stops working (the app is then told to log out). */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	/** When offline every call fails with HTTP 503, as an unreachable server would for the app. */
	public synchronized void setOnline(boolean online) {
		this.online = online;
	}

	/** Moves the dispatch's clock, e.g. to reach a scheduled order's time. */
	public synchronized void shiftClock(long millis) {
		clockShift += millis;
	}

	/* Read-outs */

	/** Parameters of the last request, e.g. lastParams("PUT", "order"); null when none came. */
	public synchronized Map<String, String> lastParams(String method, String endpoint) {
		return last.get(method + " " + endpoint);
	}

	public synchronized List<Ride> rides() {
		return new ArrayList<>(rides);
	}

	public synchronized Ride ride(int id) {
		for (Ride r : rides) if (r.id == id) return r;
		return null;
	}

	/* HTTP */

	private void handle(HttpExchange exchange) {
		try {
			int code = 200;
			String body = "";
			synchronized (this) {
				if (!online) {
					code = 503;
				} else {
					Map<String, String> p = new HashMap<>();
					parse(exchange.getRequestURI().getRawQuery(), p);
					parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
					String method = exchange.getRequestMethod(), endpoint = exchange.getRequestURI().getPath().substring(5);
					last.put(method + " " + endpoint, p);
					try {
						body = answer(method, endpoint, p).toString();
					} catch (Exception e) {
						e.printStackTrace();
						body = "{\"success\":false}";
					}
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			p.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String method, String endpoint, Map<String, String> p) throws Exception {
		String token = p.get("token");
		Account user = token == null ? null : tokens.get(token);
		boolean open = endpoint.equals("connection") || endpoint.equals("token") || method.equals("PUT") && endpoint.equals("user_data");
		if (!open && (token != null && !token.isEmpty() && user == null || user == null && endpoint.matches("user_data|credit_cards|poi"))) {
			return fail().put("logout", true);
		}
		String who = user != null ? "user" + user.id : "device" + p.getOrDefault("id_android", p.get("imei"));
		switch (method + " " + endpoint) {
			case "GET connection":
				return ok();
			case "GET token":
				return login(p.getOrDefault("username_or_email", ""), decrypt(p.get("password")));
			case "DELETE token":
				tokens.remove(token);
				return ok();
			case "GET user_data":
				return profile(user, ok());
			case "PUT user_data":
				return register(p);
			case "GET credit_cards":
				JSONArray cards = new JSONArray();
				for (String[] c : user.cards) {
					cards.put(new JSONObject().put("id", cards.length() + 1).put("brand", c[0]).put("number", c[1])
							.put("expiration", c[2]).put("main", cards.length() == 0));
				}
				return ok().put("cards", cards);
			case "PUT forgotten_password":
				return find(p.getOrDefault("username", "")) != null ? ok() : fail();
			case "GET poi":
				return places("pois", user.pois, p.get("hash"));
			case "PUT poi":
				Place poi = place(p.getOrDefault("label", ""), num(p.get("lat")), num(p.get("lng")));
				user.pois.add(poi);
				return ok().put("id", poi.id);
			case "POST poi":
			case "DELETE poi":
				for (Place f : user.pois) {
					if (String.valueOf(f.id).equals(p.get("id"))) {
						if (method.equals("DELETE")) user.pois.remove(f);
						else f.name = p.getOrDefault("label", f.name);
						return ok();
					}
				}
				return fail();
			case "GET landmark":
				return places("landmarks", landmarks, p.get("hash"));
			case "GET car_types":
				JSONObject types = new JSONObject();
				JSONArray priority = new JSONArray();
				for (String[] t : carTypes) {
					types.put(t[0], t[1]);
					priority.put(t[0]);
				}
				return ok().put("car_types", types).put("car_type_priority", priority);
			case "GET previous_destinations":
				return previousDestinations(who);
			case "GET active_orders":
				JSONArray active = new JSONArray();
				for (Ride r : rides) {
					if (r.owner.equals(who) && !ended(r)) active.put(new JSONObject().put("id", r.id).put("status", r.status));
				}
				return ok().put("orders", active);
			case "PUT order":
				return createOrder(p, who);
			case "GET order":
				return poll(p, who);
			case "POST order":
				if (!p.containsKey("destinations")) return acceptCar(ride(p), p);
				Ride edited = ride(p);
				if (edited == null || ended(edited)) return fail();
				dropOffs(edited, p.get("destinations"));
				return ok();
			case "DELETE order":
				Ride cancelled = ride(p);
				if (cancelled == null || ended(cancelled) || cancelled.status.equals("customer_in_car")) return fail();
				release(cancelled);
				for (Voucher v : cancelled.vouchers) v.used = false;
				cancelled.status = "cancelled";
				return ok();
			case "GET order_car":
				return searchCar(ride(p));
			case "PUT rating":
				Ride rated = ride(p);
				int driver = (int) num(p.get("rating_driver")), overall = (int) num(p.get("rating_overall"));
				if (rated == null || !rated.status.equals("completed") || driver < 1 || driver > 5 || overall < 1 || overall > 5) return fail();
				rated.rated = true;
				rated.ratingDriver = driver;
				rated.ratingOverall = overall;
				rated.ratingComment = p.getOrDefault("rating_comment", "");
				return ok();
			case "PUT unblock_token":
				String phone = phone(p.get("phone"));
				if (!blocked.contains(phone)) return toast("The number " + phone + " is not blocked.");
				sms.put(phone, String.format("%04d", random.nextInt(10000)));
				unblocking.put(who, phone);
				return ok().put("blocked_text", "We have sent a PIN code by SMS to " + phone + ". Enter it to unblock the number.");
			case "POST unblock_token":
				String unblocked = unblocking.get(who);
				if (unblocked == null || !sms.get(unblocked).equals(p.get("code"))) return toast("The PIN code is not correct.");
				blocked.remove(unblocked);
				unblocking.remove(who);
				return ok();
			case "PUT voucher":
				return addVoucher(p.getOrDefault("code", ""), ride(p));
			case "DELETE voucher":
				for (Ride r : rides) {
					for (Voucher v : r.vouchers) {
						if (r.owner.equals(who) && !ended(r) && String.valueOf(v.id).equals(p.get("voucher_id"))) {
							r.vouchers.remove(v);
							v.used = false;
							return ok();
						}
					}
				}
				return fail();
			case "GET pricelist":
				JSONArray list = new JSONArray().put(row("Boarding", money(BOARDING) + " €")).put(row("Per km", money(PER_KM) + " €"))
						.put(row("Waiting per minute", money(WAITING) + " €"));
				for (String[] t : carTypes) if (!t[2].equals("0")) list.put(row(t[1] + " surcharge", t[2] + " %"));
				return ok().put("pricelist", list);
			case "GET order_history":
				return p.containsKey("order_id") ? historyDetail(ride(p), who) : history(who, (int) num(p.get("page")), (int) num(p.get("limit")));
			case "GET location_info":
				double lat = num(p.get("lat")), lng = num(p.get("lng"));
				Car nearest = null;
				for (Car c : cars) if (free(c) && (nearest == null || dist(c.lat, c.lng, lat, lng) < dist(nearest.lat, nearest.lng, lat, lng))) nearest = c;
				int undercharge = undercharge(lat, lng);
				return ok().put("time", nearest == null ? "" : String.valueOf(Math.max(1, Math.round(dist(nearest.lat, nearest.lng, lat, lng) / SPEED))))
						.put("discount", undercharge > 0 ? String.valueOf(undercharge) : "");
		}
		return fail();
	}

	/* Accounts */

	private JSONObject login(String name, String password) throws Exception {
		Account a = find(name);
		if (a == null || !a.password.equals(password)) {
			return fail().put("show_dialog", true).put("dialog_title", "Login failed").put("dialog_text", "Wrong username, email or password.");
		}
		return session(a);
	}

	private JSONObject register(Map<String, String> p) throws Exception {
		String name = p.getOrDefault("name", ""), email = p.getOrDefault("email", ""), phone = p.getOrDefault("phone", "");
		String password = decrypt(p.get("password"));
		if (name.isEmpty() || phone.isEmpty() || !email.contains("@") || password == null || password.isEmpty()) {
			return toast("Fill in your name, a valid email, phone and password.");
		}
		if (find(email) != null) return toast("An account with this email already exists.");
		return session(account(email, email, password, name, phone(phone)));
	}

	private JSONObject session(Account a) throws Exception {
		String token = hex(16);
		tokens.put(token, a);
		return profile(a, ok().put("user_id", String.valueOf(a.id)).put("token", token));
	}

	private JSONObject profile(Account a, JSONObject o) throws Exception {
		return o.put("email", a.email).put("name", a.name).put("credit", String.format(Locale.ROOT, "%.2f", a.credit))
				.put("distance", String.format(Locale.ROOT, "%.1f", a.distance));
	}

	private Account find(String name) {
		for (Account a : accounts) if (a.email.equalsIgnoreCase(name) || a.username.equalsIgnoreCase(name)) return a;
		return null;
	}

	private static String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A caller that sends the hash it already holds gets success false: nothing changed. */
	private JSONObject places(String key, List<Place> list, String hash) throws Exception {
		JSONArray array = new JSONArray();
		for (Place f : list) array.put(new JSONObject().put("id", f.id).put("label", f.name).put("lat", f.lat).put("lng", f.lng));
		String current = md5(array.toString());
		return current.equals(hash) ? fail() : ok().put(key, array).put("hash", current);
	}

	/* Orders */

	private JSONObject createOrder(Map<String, String> p, String who) throws Exception {
		String phone = phone(p.get("phone")), time = p.getOrDefault("time", "");
		if (p.getOrDefault("name", "").isEmpty() || phone.isEmpty() || p.getOrDefault("address", "").isEmpty()
				|| p.getOrDefault("latitude", "").isEmpty() || p.getOrDefault("longitude", "").isEmpty()) {
			return fail();
		}
		if (blocked.contains(phone)) {
			return fail().put("blocked", true).put("blocked_text", "The phone number <b>" + phone
					+ "</b> is blocked. We can send you a PIN code by SMS to unblock it.");
		}
		Ride r = new Ride();
		r.time = now();
		if (!time.isEmpty()) {
			r.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
			if (r.time < now() - 60000) return toast("The order time must be in the future.");
			r.timed = r.time > now();
		}
		r.carType = p.getOrDefault("car_type", "");
		if (!r.carType.isEmpty() && type(r.carType) == null) return toast("Unknown car type.");
		JSONArray codes = new JSONArray(p.getOrDefault("vouchers", "[]"));
		for (int i = 0; i < codes.length(); i++) {
			Voucher v = voucher(codes.getString(i));
			if (v == null || v.used) return toast("The voucher " + codes.getString(i) + " cannot be used.");
			r.vouchers.add(v);
		}
		r.id = nextId++;
		r.owner = who;
		r.name = p.get("name");
		r.phone = phone;
		r.note = p.getOrDefault("note", "");
		r.status = r.timed ? "asleep" : "new";
		r.pickUp = place(p.get("address"), num(p.get("latitude")), num(p.get("longitude")));
		r.pickUp.type = "pick_up";
		dropOffs(r, p.getOrDefault("destinations", "[]"));
		r.undercharge = undercharge(r.pickUp.lat, r.pickUp.lng);
		for (Voucher v : r.vouchers) v.used = true;
		rides.add(r);
		return ok().put("order_id", r.id).put("timed", r.timed);
	}

	/** Sets the ride's drop-offs from the app's list; one it already holds (same id) keeps its status. */
	private void dropOffs(Ride r, String json) throws Exception {
		List<Place> old = r.dropOffs;
		r.dropOffs = new ArrayList<>();
		JSONArray destinations = new JSONArray(json);
		for (int i = 0; i < destinations.length(); i++) {
			JSONObject d = destinations.getJSONObject(i);
			Place drop = null;
			for (Place o : old) if (o.id == d.optInt("id")) drop = o;
			if (drop == null) {
				drop = place(d.optString("address", d.optString("name")), d.optDouble("lat"), d.optDouble("lng"));
				drop.type = "drop_off";
			}
			r.dropOffs.add(drop);
		}
	}

	private JSONObject searchCar(Ride r) throws Exception {
		if (r == null) return fail();
		if (!r.status.matches("new|car_lost")) return ok().put("already_assigned", true);
		r.offers.clear();
		JSONArray offers = new JSONArray();
		List<Car> found = new ArrayList<>();
		for (Object[] b : brands) {
			Car best = null;
			for (Car c : cars) {
				if (c.brand == (int) b[0] && free(c) && (r.carType.isEmpty() || c.type.equals(r.carType)) && distTo(c, r.pickUp) <= NEAR
						&& (best == null || distTo(c, r.pickUp) < distTo(best, r.pickUp))) {
					best = c;
				}
			}
			JSONObject offer = new JSONObject().put("available", best != null).put("brand_id", b[0]).put("brand_name", b[1]);
			if (best != null) {
				found.add(best);
				r.offers.put(best.id, hex(8));
				int discount = discount(r, best.brand);
				offer.put("car_id", best.id).put("time", minutes(distTo(best, r.pickUp))).put("hash", r.offers.get(best.id))
						.put("brand_model", best.label).put("prompt", b[4]).put("discount", discount > 0 ? String.valueOf(discount) : "")
						.put("price", money(fare(r, plannedKm(r), best.brand, 0)))
						.put("price_discounted", money(fare(r, plannedKm(r), best.brand, discount)));
			}
			offers.put(offer);
		}
		if (found.isEmpty()) return ok().put("available", false).put("reason", "There is no free car near " + r.pickUp.name + " right now.");
		if (found.size() > 1) return ok().put("available", true).put("multiple", true).put("cars", offers);
		Car c = found.get(0);
		return ok().put("available", true).put("multiple", false).put("car_id", c.id).put("time", minutes(distTo(c, r.pickUp)))
				.put("hash", r.offers.get(c.id));
	}

	private JSONObject acceptCar(Ride r, Map<String, String> p) throws Exception {
		if (r == null) return fail();
		if (!r.status.matches("new|car_lost")) return fail().put("already_assigned", true);
		Car c = car((int) num(p.get("car_id")));
		if (c == null || !free(c) || !r.offers.getOrDefault(c.id, "").equals(p.get("hash"))) return fail().put("retry", true);
		c.orderId = r.id;
		r.carId = c.id;
		r.brandId = c.brand;
		r.reason = null;
		r.offers.clear();
		r.status = "pending";
		return ok();
	}

	private JSONObject addVoucher(String code, Ride r) throws Exception {
		Voucher v = voucher(code);
		if (v == null) return fail().put("error", "Unknown voucher code.");
		if (v.used) return fail().put("error", "This voucher has already been used.");
		if (r != null) {
			if (ended(r)) return fail();
			r.vouchers.add(v);
			v.used = true;
		}
		return ok().put("id", v.id).put("parent_id", v.parentId).put("code", v.code).put("discount", v.percent + " %");
	}

	private JSONObject poll(Map<String, String> p, String who) throws Exception {
		Map<Integer, String> asked = new HashMap<>();
		JSONArray listed = new JSONArray(p.getOrDefault("orders", "[]"));
		for (int i = 0; i < listed.length(); i++) {
			JSONObject o = listed.optJSONObject(i);
			asked.put(o != null ? o.optInt("id") : listed.optInt(i), o != null ? o.optString("hash") : "");
		}
		if (asked.isEmpty()) for (Ride r : rides) if (r.owner.equals(who) && !ended(r)) asked.put(r.id, "");
		JSONArray orders = new JSONArray();
		for (Map.Entry<Integer, String> e : asked.entrySet()) {
			Ride r = ride(e.getKey());
			if (r == null) continue;
			Car c = car(r.carId);
			JSONObject o = new JSONObject().put("id", r.id).put("status", r.status).put("time", r.time / 1000);
			if (c != null && c.orderId == r.id) o.put("car_lat", c.lat).put("car_lng", c.lng);
			double metres = remaining(r);
			if (metres >= 0) o.put("eta", (int) Math.ceil(metres / SPEED));
			if (r.reason != null) o.put("reason", r.reason);
			if (ended(r)) o.put("completed", true);
			if (r.status.equals("completed")) o.put("price", money(r.price) + " €").put("payment_type", r.paymentType);
			JSONObject data = details(r);
			String hash = md5(data.toString());
			o.put("hash", hash);
			if (!hash.equals(e.getValue())) {
				for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
					String key = keys.next();
					o.put(key, data.get(key));
				}
			}
			if ("1".equals(p.get("route")) && metres >= 0 && c != null) o.put("route", route(r, c));
			orders.put(o);
			advance(r);
		}
		return ok().put("orders", orders);
	}

	/** One step of the order's life, taken after each poll has reported the state. */
	private void advance(Ride r) {
		Car c = car(r.carId);
		switch (r.status) {
			case "asleep":
				if (now() >= r.time - 20 * 60000L) r.status = "new";
				break;
			case "waiting_for_car_to_be_available":
				if (c.orderId == 0 && !c.off) {
					c.orderId = r.id;
					r.status = "approaching_customer";
				}
				break;
			case "pending":
				r.status = "approaching_customer";
				break;
			case "approaching_customer":
				if (drive(c, r.pickUp)) r.status = "waiting_for_customer";
				break;
			case "waiting_for_customer":
				r.status = "customer_in_car";
				r.pickUp.status = "completed";
				r.track.add(new double[] {c.lat, c.lng});
				break;
			case "customer_in_car":
				Place next = nextDrop(r);
				if (next != null && drive(c, next)) next.status = "completed";
				r.track.add(new double[] {c.lat, c.lng});
				if (nextDrop(r) == null) complete(r, c);
				break;
		}
	}

	private void complete(Ride r, Car c) {
		double km = trackKm(r);
		r.price = fare(r, km, r.brandId, discount(r, r.brandId));
		r.paymentType = "Cash";
		r.status = "completed";
		c.orderId = 0;
		for (Account a : accounts) {
			if (r.owner.equals("user" + a.id)) {
				a.distance += km;
				a.credit += r.price * 0.05;
			}
		}
	}

	/** Metres left to the pick-up (car on its way) or to the last drop-off (customer in car); -1 otherwise. */
	private double remaining(Ride r) {
		Car c = car(r.carId);
		if (c == null) return -1;
		if (r.status.matches("pending|waiting_for_car_to_be_available|approaching_customer")) return distTo(c, r.pickUp);
		if (!r.status.equals("customer_in_car")) return -1;
		double metres = 0, lat = c.lat, lng = c.lng;
		for (Place d : r.dropOffs) {
			if (d.status.equals("active")) {
				metres += dist(lat, lng, d.lat, d.lng);
				lat = d.lat;
				lng = d.lng;
			}
		}
		return metres;
	}

	private JSONArray route(Ride r, Car c) throws Exception {
		JSONArray route = new JSONArray().put(new JSONArray().put(c.lat).put(c.lng));
		if (!r.status.equals("customer_in_car")) return route.put(new JSONArray().put(r.pickUp.lat).put(r.pickUp.lng));
		for (Place d : r.dropOffs) if (d.status.equals("active")) route.put(new JSONArray().put(d.lat).put(d.lng));
		return route;
	}

	/** What the app reloads only when it changed: car, destinations, vouchers, undercharge. */
	private JSONObject details(Ride r) throws Exception {
		JSONObject o = new JSONObject().put("undercharge", r.undercharge > 0 ? String.valueOf(r.undercharge) : "")
				.put("destinations", destinations(r)).put("vouchers", vouchers(r));
		Car c = car(r.carId);
		if (c != null) o.put("car_id", c.id).put("car_number", c.number).put("car_label", c.label).put("car_phone", c.phone);
		return o;
	}

	private JSONArray destinations(Ride r) throws Exception {
		JSONArray array = new JSONArray();
		List<Place> all = new ArrayList<>(r.dropOffs);
		all.add(0, r.pickUp);
		for (Place d : all) {
			array.put(new JSONObject().put("id", d.id).put("type", d.type).put("status", d.status).put("address", d.name)
					.put("lat", d.lat).put("lng", d.lng));
		}
		return array;
	}

	private JSONArray vouchers(Ride r) throws Exception {
		JSONArray array = new JSONArray();
		for (Voucher v : r.vouchers) {
			array.put(new JSONObject().put("id", v.id).put("parent_id", v.parentId).put("code", v.code).put("discount", v.percent + " %"));
		}
		return array;
	}

	private JSONObject history(String who, int page, int limit) throws Exception {
		List<Ride> done = new ArrayList<>();
		for (Ride r : rides) if (r.owner.equals(who) && r.status.equals("completed")) done.add(r);
		done.sort((a, b) -> Long.compare(b.time, a.time));
		JSONArray orders = new JSONArray();
		for (int i = Math.max(0, (page - 1) * limit); i < Math.min(done.size(), page * limit); i++) {
			Ride r = done.get(i);
			orders.put(new JSONObject().put("id", r.id).put("datetime", date(r.time)).put("from", r.pickUp.name).put("to", to(r))
					.put("payment", money(r.price) + " €").put("payment_type", r.paymentType));
		}
		return ok().put("orders", orders);
	}

	private JSONObject historyDetail(Ride r, String who) throws Exception {
		if (r == null || !r.owner.equals(who) || !r.status.equals("completed")) return fail();
		Car c = car(r.carId);
		JSONArray locations = new JSONArray();
		for (double[] point : r.track) locations.put(new JSONObject().put("lat", point[0]).put("lng", point[1]));
		return ok().put("order_price", money(r.price) + " €").put("order_payment_type", r.paymentType).put("order_datetime", date(r.time))
				.put("car_id", c.id).put("car_number", c.number).put("car_label", c.label).put("from", r.pickUp.name).put("to", to(r))
				.put("destinations", destinations(r)).put("locations", locations).put("rating_exists", r.rated)
				.put("rating_overall", r.ratingOverall).put("rating_driver", r.ratingDriver).put("rating_comment", r.ratingComment);
	}

	private JSONObject previousDestinations(String who) throws Exception {
		List<Ride> own = new ArrayList<>();
		for (Ride r : rides) if (r.owner.equals(who)) own.add(r);
		own.sort((a, b) -> Long.compare(b.time, a.time));
		Set<String> seen = new LinkedHashSet<>();
		JSONArray array = new JSONArray();
		for (Ride r : own) {
			for (Place d : r.dropOffs) {
				if (array.length() < 5 && seen.add(d.name)) array.put(new JSONObject().put("address", d.name).put("lat", d.lat).put("lng", d.lng));
			}
		}
		return ok().put("destinations", array);
	}

	private void release(Ride r) {
		Car c = car(r.carId);
		if (c != null && c.orderId == r.id) c.orderId = 0;
	}

	private static boolean ended(Ride r) {
		return r.status.matches("completed|cancelled|lost");
	}

	private static Place nextDrop(Ride r) {
		for (Place d : r.dropOffs) if (d.status.equals("active")) return d;
		return null;
	}

	/** Moves the car one step toward the place; true once it is there. */
	private static boolean drive(Car c, Place to) {
		double d = distTo(c, to);
		if (d <= STEP) {
			c.lat = to.lat;
			c.lng = to.lng;
			return true;
		}
		c.lat += (to.lat - c.lat) * STEP / d;
		c.lng += (to.lng - c.lng) * STEP / d;
		return false;
	}

	/* Prices */

	private double fare(Ride r, double km, int brand, int discount) {
		String[] type = type(r.carType);
		double factor = (double) brands[brand - 1][2] * (1 + (type == null ? 0 : num(type[2])) / 100);
		return Math.round((BOARDING + PER_KM * km) * factor * (1 - discount / 100.0) * 100) / 100.0;
	}

	private int discount(Ride r, int brand) {
		int percent = (int) brands[brand - 1][3] + r.undercharge;
		for (Voucher v : r.vouchers) percent += v.percent;
		return Math.min(percent, 50);
	}

	/** 10 % off where at least three free cars wait within 1.5 km. */
	private int undercharge(double lat, double lng) {
		int near = 0;
		for (Car c : cars) if (free(c) && dist(c.lat, c.lng, lat, lng) <= 1500) near++;
		return near >= 3 ? 10 : 0;
	}

	private static double plannedKm(Ride r) {
		double metres = 0;
		Place from = r.pickUp;
		for (Place d : r.dropOffs) {
			metres += dist(from.lat, from.lng, d.lat, d.lng);
			from = d;
		}
		return metres / 1000;
	}

	private static double trackKm(Ride r) {
		double metres = 0;
		for (int i = 1; i < r.track.size(); i++) metres += dist(r.track.get(i - 1)[0], r.track.get(i - 1)[1], r.track.get(i)[0], r.track.get(i)[1]);
		return metres / 1000;
	}

	/* Helpers */

	private Account account(String username, String email, String password, String name, String phone) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.username = username;
		a.email = email;
		a.password = password;
		a.name = name;
		a.phone = phone;
		accounts.add(a);
		return a;
	}

	private void car(int brand, String type, String number, String label, double lat, double lng) {
		Car c = new Car();
		c.id = cars.size() + 1;
		c.brand = brand;
		c.type = type;
		c.number = number;
		c.label = label;
		c.phone = "+42190050" + (1000 + c.id);
		c.lat = lat;
		c.lng = lng;
		cars.add(c);
	}

	private Place place(String name, double lat, double lng) {
		Place f = new Place();
		f.id = nextId++;
		f.name = name;
		f.lat = lat;
		f.lng = lng;
		return f;
	}

	private Place copy(Place from, String type, String status) {
		Place d = place(from.name, from.lat, from.lng);
		d.type = type;
		d.status = status;
		return d;
	}

	private void voucher(int parentId, String code, int percent, boolean used) {
		Voucher v = new Voucher();
		v.id = vouchers.size() + 1;
		v.parentId = parentId;
		v.code = code;
		v.percent = percent;
		v.used = used;
		vouchers.add(v);
	}

	private Voucher voucher(String code) {
		for (Voucher v : vouchers) if (v.code.equalsIgnoreCase(code.trim())) return v;
		return null;
	}

	private String[] type(String type) {
		for (String[] t : carTypes) if (t[0].equals(type)) return t;
		return null;
	}

	private Car car(int id) {
		for (Car c : cars) if (c.id == id) return c;
		return null;
	}

	private Ride ride(Map<String, String> p) {
		return ride((int) num(p.get("order_id")));
	}

	private static boolean free(Car c) {
		return c.orderId == 0 && !c.off;
	}

	private long now() {
		return System.currentTimeMillis() + clockShift;
	}

	private static String to(Ride r) {
		return r.dropOffs.isEmpty() ? "" : r.dropOffs.get(r.dropOffs.size() - 1).name;
	}

	private static String phone(String phone) {
		return phone == null ? "" : phone.replaceAll("[^+0-9]", "");
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String minutes(double metres) {
		return String.format(Locale.ROOT, "%.1f", metres / SPEED);
	}

	private static String date(long time) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
	}

	private static JSONArray row(String name, String price) {
		return new JSONArray().put(name).put(price);
	}

	private static double distTo(Car c, Place p) {
		return dist(c.lat, c.lng, p.lat, p.lng);
	}

	/** Great-circle distance in metres. */
	private static double dist(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("success", true);
	}

	private static JSONObject fail() throws Exception {
		return new JSONObject().put("success", false);
	}

	private static JSONObject toast(String text) throws Exception {
		return fail().put("show_toast", true).put("toast_text", text);
	}
}
