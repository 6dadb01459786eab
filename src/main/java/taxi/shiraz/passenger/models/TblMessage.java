/*
 * Persists MQTT messages as SugarRecord rows, keeping the topic, the raw payload and the mid and
 * code read from its JSON. exists looks rows up by mid, and getFeild re-parses the stored payload
 * for any other key.
 */
package taxi.shiraz.passenger.models;

import android.util.Log;

import com.orm.SugarRecord;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class TblMessage extends SugarRecord {
	public static final String DEFAULT_MID = "EMPTY";
	public static final String FIELD_SERVICE_ID = "sid";
	public static final String FIELD_MESSAGE_ID = "mid";
	public static final String FIELD_DRIVER_ID = "did";
	public static final String FIELD_CODE = "code";
	String topic;
	String mid;
	String message;
	int code;

	public TblMessage() {
	}

	public TblMessage(String topic, MqttMessage mqttMessage) {
		// These defaults stay when parsing fails: a non-JSON payload keeps mid "EMPTY" and code
		// -1, and if mid parses but code is missing, only code keeps -1.
		this.mid = DEFAULT_MID;
		message = mqttMessage.toString();
		code = -1;
		this.topic = topic;
		try {
			JSONObject jsonObject = new JSONObject(message);
			mid = jsonObject.getString(FIELD_MESSAGE_ID);
			code = jsonObject.getInt(FIELD_CODE);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("4m", e.getMessage());
		}

	}

	/**
	 * Returns null when the text is not a JSON object or lacks the key, since getString throws in
	 * both cases.
	 */
	public static String readJsonField(String message, String key) {
		String result = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(message);
			result = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean exists() {
		// Any saved row with this mid counts, so a message whose payload lacked one matches every
		// "EMPTY" row.
		return find(TblMessage.class, "mid = ?", mid).size() > 0;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTopic() {
		return topic;
	}

	public String getMessage() {
		return message;
	}

	public String getMid() {
		return mid;
	}

	public String getFeild(String field) {
		return readJsonField(message, field);
	}

	public int getCode() {
		return code;
	}


}
