/*
 * Parses an unread-messages response into MessageMapper objects and a list of contact strings,
 * both taken from "result" after the base class reads the status and sets getCode() to -12000.
 * Each list is built only when its key is present, so either can be null on its own.
 */
package com.lantadex.drawing.net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A get unread messages response with messages and a list of contacts
 */
public class GetUnreadMessagesResponseMapper extends ServerResponseMapper {
	private ArrayList<MessageMapper> messages;
	private ArrayList<String> contacts;

	public GetUnreadMessagesResponseMapper(JSONObject data) throws JSONException {
		super(data);
		messages = null;
		contacts = null;
		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result");
				if (result != null) {
					if (result.has("messages")) {
						messages = new ArrayList<MessageMapper>();
						JSONArray arr = result.getJSONArray("messages");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject js = arr.getJSONObject(i);
							// Each element must be a JSON object, since MessageMapper calls has()
							// on it directly; one failing element throws out of this constructor.
							MessageMapper msg = new MessageMapper(js);
							messages.add(msg);
						}
					}
					if (result.has("contacts")) {
						contacts = new ArrayList<String>();
						JSONArray cons = result.getJSONArray("contacts");
						for (int i = 0; i < cons.length(); i++) contacts.add(cons.getString(i));
					}
				}
			}
		}
	}

	@Override
	protected int getDefaultCode() {
		return -12000;
	}

	public ArrayList<MessageMapper> getMessages() {
		return messages;
	}

	public ArrayList<String> getContacts() {
		return contacts;
	}

	/**
	 * Only the messages are printed; contacts are left out.
	 */
	@Override
	public String toString() {
		return "GetUnreadMessagesResponseMapper{" +
				"messages=" + messages +
				'}';
	}
}
