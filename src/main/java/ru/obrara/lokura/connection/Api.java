package ru.obrara.lokura.connection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrara.lokura.MainActivity;
import ru.obrara.lokura.SettingsActivity;
import ru.obrara.lokura.UtilsData;
import ru.obrara.lokura.UtilsMain;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

/**
 * Запросы к серверу. Вызывается не из UI-потока. The server address comes from the system
 * property lokura.server, Consts.SERVER_ADDRESS by default.
 */
public class Api {

	private final String server = System.getProperty("lokura.server", Consts.SERVER_ADDRESS);

	/**
	 * Keeps the device's timetable and replaces the markers table with its markers. On a failure
	 * the old timetable and markers stay.
	 */
	public void getTimetable(String imei, Context ctx) {
		try {
			String answer = request(Consts.GET_TIMETABLE, new JSONObject().put("imei", imei));
			if (answer == null) {
				return;
			}
			JSONArray markers = new JSONObject(answer).getJSONArray("markers");
			MainActivity.db.startTransaction();
			try {
				MainActivity.db.deleteMarkers();
				for (int i = 0; i < markers.length(); i++) {
					JSONObject marker = markers.getJSONObject(i);
					MainActivity.db.addToMarkers(marker.getString("markers_id"), marker.getString("sayname"), marker.getString("key"));
				}
				MainActivity.db.setTransactionSuccessful();
			} finally {
				MainActivity.db.endTransaction();
			}
			Values.timetable = answer;
			Values.writeSettings();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one log entry with its pictures. True only when the server accepted it.
	 */
	public boolean setPosition(String imei, String bypass_id, String markers_id, String key, int datetime, String comment, ArrayList<String> pics) {
		try {
			JSONArray images = new JSONArray();
			for (String pic : pics) {
				images.put(new JSONObject().put("name", pic)
						.put("data", UtilsData.encodeImage(UtilsMain.getImagePath() + "/" + pic)));
			}
			JSONObject entry = new JSONObject().put("imei", imei).put("bypass_id", bypass_id)
					.put("markers_id", markers_id).put("key", key).put("datetime", datetime)
					.put("comment", comment).put("pics", images);
			String answer = request(Consts.SET_POSITION, entry);
			return answer != null && new JSONObject(answer).optBoolean("accepted");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets Values.isServerAlive and tells the settings screen to show the matching sync button.
	 */
	public void isServerAlive(Context ctx) {
		Values.isServerAlive = request("", null) != null;
		SettingsActivity.mainHandler.obtainMessage(Consts.HANDLER_REFRESH_SERVER_STATE).sendToTarget();
	}

	/**
	 * POSTs the body as JSON (GET without one) and returns the answer, or null when the server
	 * can't be reached or does not answer 200.
	 */
	private String request(String method, JSONObject body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(server + method).openConnection();
			conn.setConnectTimeout(Consts.TIMEOUT_VALUE);
			conn.setReadTimeout(Consts.TIMEOUT_VALUE);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
