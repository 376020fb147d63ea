/*
 * Stand-in for the VK API server (api.vkontakte.ru) as the app's VK library meets it; VK's sign-in
 * is not rebuilt. oauth/authorize (response_type=token) signs the one stand-in person (user id 1001)
 * in to the asking app and redirects to redirect_uri with a new access token for the asked scope, as
 * VK does for a person already signed in in the browser. method/wall.post checks the token, the
 * "wall" permission and the request signature (md5 of user id and the sorted k=v parameters),
 * keeps the post in memory for the JVM's life and answers {"response":{"post_id":N}}, refusals as VK
 * API errors; method/wall.get lists the kept posts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkService implements StandInServer.Service {

	static final String USER_ID = "1001";

	/** token -> granted scope */
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	private final List<JSONObject> mWall = new CopyOnWriteArrayList<JSONObject>();
	private final SecureRandom mRandom = new SecureRandom();

	@Override
	public boolean handle(HttpExchange ex, String host, String path) throws IOException {
		if (!host.equals("api.vkontakte.ru")) {
			return false;
		}
		Map<String, String> params = FacebookService.query(ex);
		try {
			if (path.equals("/oauth/authorize")) {
				authorize(ex, params);
			} else if (path.equals("/method/wall.post")) {
				wallPost(ex, params);
			} else if (path.equals("/method/wall.get")) {
				JSONArray response = new JSONArray().put(mWall.size());
				for (JSONObject post : mWall) {
					response.put(post);
				}
				FacebookService.send(ex, 200, new JSONObject().put("response", response).toString());
			} else {
				return false;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		if (redirect == null) {
			FacebookService.send(ex, 400, "{\"error\":\"invalid_request\",\"error_description\":\"redirect_uri is missing\"}");
			return;
		}
		String location;
		if (params.get("client_id") == null || params.get("client_id").isEmpty()) {
			location = redirect + "#error=invalid_client&error_description=client_id+is+missing";
		} else if (!"token".equals(params.get("response_type"))) {
			location = redirect + "#error=unsupported_response_type";
		} else {
			byte[] secret = new byte[16];
			mRandom.nextBytes(secret);
			String token = FacebookService.hex(secret);
			mTokens.put(token, String.valueOf(params.get("scope")));
			location = redirect + "#access_token=" + token + "&expires_in=86400&user_id=" + USER_ID;
		}
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private void wallPost(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
		String scope = mTokens.get(String.valueOf(params.get("access_token")));
		TreeMap<String, String> signed = new TreeMap<String, String>(params);
		signed.remove("access_token");
		signed.remove("sig");
		StringBuilder data = new StringBuilder(USER_ID);
		for (Map.Entry<String, String> e : signed.entrySet()) {
			data.append(e.getKey()).append('=').append(e.getValue());
		}
		String sig = FacebookService.md5(data.toString().getBytes(StandardCharsets.UTF_8));
		int code = 0;
		String message = null;
		if (scope == null) {
			code = 5;
			message = "User authorization failed: invalid access_token.";
		} else if (!sig.equals(params.get("sig"))) {
			code = 4;
			message = "Incorrect signature";
		} else if (!scope.contains("wall")) {
			code = 15;
			message = "Access denied: no access to call this method";
		} else if (params.get("message") == null && params.get("attachments") == null) {
			code = 100;
			message = "One of the parameters specified was missing or invalid: message or attachments should be present";
		}
		if (code != 0) {
			JSONObject error = new JSONObject().put("error_code", code).put("error_msg", message);
			FacebookService.send(ex, 200, new JSONObject().put("error", error).toString());
			return;
		}
		JSONObject post = new JSONObject();
		synchronized (mWall) {
			post.put("id", mWall.size() + 1).put("from_id", Integer.parseInt(USER_ID))
					.put("text", params.get("message")).put("attachments", params.get("attachments"));
			mWall.add(post);
		}
		FacebookService.send(ex, 200, new JSONObject().put("response", new JSONObject().put("post_id", post.getInt("id"))).toString());
	}
}
