/*
 * Stand-in for the XFY web API and its image host, which can't be reached here: not the
 * real service. It answers from the data file stubs/xfy-data.json (accounts, places,
 * objects) and serves the images in stubs/images/{username}/.
 *   GET /api/objectsData/                     the account's objects
 *   GET /api/placeObjects/{id}                a place with the account's objects in it
 *   GET /api/objectData/{uuid}&{major}&{minor} the account's object with that beacon identity
 *   GET /{username}/{file}                    an object's image
 * The API takes basic auth with username / api_key. It speaks HTTPS only, with the key in
 * target/xfy-stub.p12 that the build makes for 127.0.0.1. Start it as the README says.
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XFYServer {

	static final File KEY_STORE = new File("target/xfy-stub.p12");
	static final char[] PASSWORD = "xfy-stub".toCharArray();

	private final JSONObject data;
	private final File images;

	public XFYServer(File dir) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File(dir, "xfy-data.json").toPath()), StandardCharsets.UTF_8));
		images = new File(dir, "images");
	}

	/** Starts the server on the loopback address; port 0 takes a free one */
	public HttpsServer start(int port) throws IOException, GeneralSecurityException {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(KEY_STORE, PASSWORD), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/api/", this::api).setAuthenticator(new BasicAuthenticator("XFY") {
			@Override
			public boolean checkCredentials(String username, String api_key) {
				return account(username, api_key) != null;
			}
		});
		server.createContext("/", this::image);
		server.start();
		return server;
	}

	/** The account of that username and api_key (any api_key when null) */
	private JSONObject account(String username, String api_key) {
		JSONArray accounts = data.optJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.optJSONObject(i);
			if (account.optString("username").equals(username) && (api_key == null || account.optString("api_key").equals(api_key))) {
				return account;
			}
		}
		return null;
	}

	/** The objects of the account's beacon uuid; only those of one place when placeId > 0 */
	private JSONArray objects(String uuid, int placeId) {
		JSONArray all = data.optJSONArray("objects"), list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject obj = all.optJSONObject(i);
			if (obj.optString("uuid").equalsIgnoreCase(uuid) && (placeId <= 0 || obj.optInt("place_id") == placeId)) {
				list.put(obj);
			}
		}
		return list;
	}

	private Object answer(String uuid, String call, String arg) throws JSONException {
		if (call.equals("objectsData") && arg == null) {
			return objects(uuid, 0);
		}
		if (call.equals("placeObjects") && arg != null) {
			JSONArray places = data.optJSONArray("places");
			for (int i = 0; i < places.length(); i++) {
				if (places.getJSONObject(i).getString("place_id").equals(arg)) {
					return new JSONObject(places.getJSONObject(i).toString()).put("objects", objects(uuid, Integer.parseInt(arg)));
				}
			}
		}
		if (call.equals("objectData") && arg != null) {
			String[] id = arg.split("&");
			JSONArray list = objects(uuid, 0);
			for (int i = 0; id[0].equalsIgnoreCase(uuid) && id.length == 3 && i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				if (obj.getString("major").equals(id[1]) && obj.getString("minor").equals(id[2])) {
					return obj;
				}
			}
		}
		return null;
	}

	private void api(HttpExchange exchange) throws IOException {
		JSONObject account = account(exchange.getPrincipal().getUsername(), null);
		String[] path = exchange.getRequestURI().getPath().split("/", 4);
		Object answer = null;
		try {
			answer = answer(account.optString("uuid"), path[2], path.length > 3 && !path[3].isEmpty() ? path[3] : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(exchange, "application/json", answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		File file = new File(images, exchange.getRequestURI().getPath());
		send(exchange, "image/png", file.isFile() ? Files.readAllBytes(file.toPath()) : null);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** java stubs.XFYServer PORT [DATA_DIR] */
	public static void main(String[] args) throws Exception {
		new XFYServer(new File(args.length > 1 ? args[1] : "stubs")).start(Integer.parseInt(args[0]));
		System.out.println("XFY stand-in server on https://127.0.0.1:" + args[0] + "/");
	}
}
