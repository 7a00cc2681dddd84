/*
 * Serializable key-value log entry that turns its string map into JSON object text and merges such
 * text back into the map.
 */
package lifecycle;

import com.galvolin.utils.Debug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LogItem implements Serializable {
	protected HashMap<String, String> values = new HashMap<String, String>();

	public String toJson() {
		JSONObject json = new JSONObject(values);
		return json.toString();
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public String putValue(String key, String value) {
		return values.put(key, value);
	}

	/**
	 * Merges keys into the existing map without clearing it and overwrites duplicates. Each value
	 * is read with getString, so the number 5 is stored as "5". Malformed JSON is logged and
	 * returns false.
	 */
	public boolean parseJson(String jsonStr) {
		boolean isSuccess = false;

		try {
			JSONObject json = new JSONObject(jsonStr);
			Iterator<?> iterator = json.keys();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				String key = obj.toString();
				String value = json.getString(key);
				values.put(key, value);
			}

			isSuccess = true;
		} catch (JSONException e) {
			Debug.w("LogItem :");
			Debug.w(e);
		}

		return isSuccess;
	}
}
