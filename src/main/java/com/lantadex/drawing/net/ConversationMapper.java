/*
 * Holds one conversation entry, built for each element of a "conversations" array. Every key is
 * optional and is read only when present. Missing keys leave conversationId and contacts null, and
 * count and lastUpdate at 0.
 */
package com.lantadex.drawing.net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMapper extends BaseMapper {
	private String conversationId;
	private ArrayList<String> contacts;
	private long lastUpdate;
	private int count;
	
	/**
	 * json must be non-null: has() is called on it directly, with no null guard as in the response
	 * mappers.
	 */
	public ConversationMapper(JSONObject json) throws JSONException {
		super(json);
		conversationId = null;
		contacts = null;
		count = 0;
		if (json.has("id")) {
			conversationId = json.getString("id");
		}
		if (json.has("last_update")) {
			lastUpdate = json.getLong("last_update");
		}
		if (json.has("count")) {
			count = json.getInt("count");
		}
		if (json.has("contacts")) {
			JSONArray cons = json.getJSONArray("contacts");
			contacts = new ArrayList<String>();
			// Contacts keep the array's order; an empty array yields an empty list rather than
			// null.
			for (int i = 0; i < cons.length(); i++) contacts.add(cons.getString(i));
		}
	}
	
	public String getConversationId() {
		return conversationId;
	}
	
	public ArrayList<String> getContacts() {
		return contacts;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "ConversationMapper{" +
				"conversationId='" + conversationId + '\'' +
				", contacts=" + contacts +
				", lastUpdate=" + lastUpdate +
				", count=" + count +
				'}';
	}
}
