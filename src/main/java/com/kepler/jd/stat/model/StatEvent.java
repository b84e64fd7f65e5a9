/*
 * Holds one statistics event in public fields and turns it into a JSON object with short keys.
 * equals and hashCode compare events by content, leaving out category and sample.
 */
package com.kepler.jd.stat.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatEvent {

	public int category;
	public String key;
	public int connectType;
	public int hostType;
	public int dataType;
	public String networkType;
	public Map<String, String> extras;
	public double sample;

	/**
	 * Fields are written in order. A null networkType is not stored, because put with a null value
	 * removes the key. A NaN or infinite sample makes put throw, which is swallowed, so the object
	 * is returned without "_s".
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_CARD_NAME, key);
			object.put(KEY_CATEGORY, category);
			object.put(KEY_CONNECT_TYPE, connectType);
			object.put(KEY_HOST_TYPE, hostType);
			object.put(KEY_DATA_TYPE, dataType);
			object.put(KEY_NETWORK_TYPE, networkType);
			if (extras != null) {
				JSONObject ext = new JSONObject(extras);
				object.put(KEY_EXTRA, ext);
			}
			object.put(KEY_SAMPLE, sample);
		} catch (JSONException e) {
		}
		return object;
	}

	private static final String KEY_CARD_NAME = "_k";
	private static final String KEY_CATEGORY = "_c";
	private static final String KEY_CONNECT_TYPE = "_ct";
	private static final String KEY_HOST_TYPE = "_h";
	private static final String KEY_DATA_TYPE = "_d";
	private static final String KEY_NETWORK_TYPE = "_nt";
	private static final String KEY_EXTRA = "_se";
	private static final String KEY_SAMPLE = "_s";

	@Override
	public int hashCode() {
		int hash = 0;
		// XORs the key, extras and connectType, using 1 in place of a null or zero. Because equals
		// compares all three, equal events always hash alike; for example, connectType 0
		// contributes 1.
		hash ^= key == null ? 1 : key.hashCode();
		hash ^= extras == null ? 1 : extras.hashCode();
		hash ^= connectType == 0 ? 1 : connectType;
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof StatEvent)) {
			return false;
		}
		StatEvent bean = (StatEvent) o;
		// category and sample are not compared, so two events that differ only in those count as
		// equal.
		if ((key == null ? bean.key != null : !key.equals(bean.key)) || connectType != bean.connectType || hostType != bean.hostType || dataType != bean.dataType || (extras == null ? bean.extras != null : !extras.equals(bean.extras)) || (networkType == null ? bean.networkType != null : !networkType.equals(bean.networkType))) {
			return false;
		}
		return true;
	}
}
