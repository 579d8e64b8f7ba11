/*
 * Calls the server synchronously on the caller's thread: each public method builds a form, request
 * POSTs it and parses the JSON reply, and any I/O or JSON failure becomes a Response carrying an
 * Error instead of an exception. The server base is read from the preferences on every call, so
 * changing it takes effect on the next request.
 */
package com.zendevia.mayak.model;

import android.location.Location;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.mayak.value.Error;
import com.zendevia.mayak.value.Response;
import com.zendevia.mayak.value.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's server: form fields go in, JSON comes back. Its address is the "server" preference.
 */
public class RemoteModel {

	public static final String PREFS_KEY_SERVER = "server";
	public static final String DEFAULT_SERVER = "http://localhost:8080";
	public static final int NUMBER_SERVER_EXCEPTION = 6;

	/**
	 * Returns the users inside the box between the top-left and bottom-right corners.
	 */
	public static Response getUsers(Location[] corners) {
		try {
			// corners[0] gives lat1/lng1 and corners[1] gives lat2/lng2; corners (85,-180) and
			// (-85,180) give lat1=85.0&lng1=-180.0&lat2=-85.0&lng2=180.0.
			JSONArray array = request("users", "lat1=" + corners[0].getLatitude() + "&lng1=" + corners[0].getLongitude()
					+ "&lat2=" + corners[1].getLatitude() + "&lng2=" + corners[1].getLongitude())
					.getJSONArray("users");
			List<User> users = new ArrayList<User>();
			// Each entry needs id, type, text, lat and lng, or a getter throws JSONException and
			// the whole list fails.
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				User user = new User();
				user.setId(o.getLong("id"));
				user.setType(o.getInt("type"));
				user.setText(o.getString("text"));
				Location location = new Location("server");
				location.setLatitude(o.getDouble("lat"));
				location.setLongitude(o.getDouble("lng"));
				user.setLocation(location);
				users.add(user);
			}
			return new Response(users, 0, null);
		} catch (IOException | JSONException e) {
			return failure(e);
		}
	}

	/**
	 * Sends the user (id -1 for a new one) and returns the server's id for it as selfId.
	 */
	public static Response updateUser(User user) {
		try {
			Location location = user.getLocation();
			// Only the text is URL-encoded, a null text as empty; the numbers need no encoding.
			// The user must have a location.
			long id = request("update", "id=" + user.getId() + "&type=" + user.getType() + "&text="
					+ URLEncoder.encode(user.getText() == null ? "" : user.getText(), "UTF-8") + "&lat="
					+ location.getLatitude() + "&lng=" + location.getLongitude()).getLong("id");
			return new Response(null, id, null);
		} catch (IOException | JSONException e) {
			return failure(e);
		}
	}

	/**
	 * A reply that is not 200 keeps its code and text; other I/O fails as NUMBER_IO_EXCEPTION, and an
	 * unreadable reply as NUMBER_SERVER_EXCEPTION.
	 */
	private static Response failure(Exception e) {
		// ServerException is tested first because it is an IOException too; otherwise a non-200
		// reply would lose its code. Example: a 500 reply becomes Error(500, body or status text),
		// a refused connection NUMBER_IO_EXCEPTION, a malformed body NUMBER_SERVER_EXCEPTION.
		Error error = e instanceof ServerException ? new Error(((ServerException) e).code, e.getMessage())
				: e instanceof IOException ? new Error(Error.NUMBER_IO_EXCEPTION, Error.IO_EXEPTION_TEXT)
				: new Error(NUMBER_SERVER_EXCEPTION, e.getMessage());
		return new Response(null, 0, error);
	}

	private static JSONObject request(String path, String form) throws IOException, JSONException {
		String server = PreferencesManager.getInst().get(PREFS_KEY_SERVER, DEFAULT_SERVER);
		HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
		try {
			// Ten seconds each to connect and to read, so a silent server fails as an IOException
			// instead of blocking the caller.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Writing a body makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// Any status other than 200, even another 2xx, is treated as an error.
			if (code != HttpURLConnection.HTTP_OK) {
				InputStream error = connection.getErrorStream();
				// Uses the error body when the server sends one, else the status line text.
				throw new ServerException(code, error == null ? connection.getResponseMessage() : read(error));
			}
			return new JSONObject(read(connection.getInputStream()));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads to end of stream into memory, closes the stream and decodes as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	private static class ServerException extends IOException {
		final int code;

		ServerException(int code, String text) {
			super(text);
			this.code = code;
		}
	}
}
