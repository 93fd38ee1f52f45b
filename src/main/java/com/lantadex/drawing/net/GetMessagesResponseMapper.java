/*
 * Parses a get-messages response. After the base class reads the status and sets getCode() to
 * -11000, each element of result.conversations becomes a ConversationMapper, in array order.
 * conversations stays null unless "result" holds a "conversations" key.
 */
package com.lantadex.drawing.net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesResponseMapper extends ServerResponseMapper {

	private ArrayList<ConversationMapper> conversations = null;
	
	public GetMessagesResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result");
				// A "conversations" array that is present but empty gives an empty list, distinct
				// from the null left when the key is absent.
				if (result.has("conversations")) {
					conversations = new ArrayList<ConversationMapper>();
					JSONArray arr = result.getJSONArray("conversations");
					for (int i = 0; i < arr.length(); i++) {
						// A non-object element makes getJSONObject throw JSONException, which
						// aborts the whole response parse.
						JSONObject js = arr.getJSONObject(i);
						ConversationMapper cm = new ConversationMapper(js);
						conversations.add(cm);
					}
				}
				
			}
		}
	}
	
	@Override
	protected int getDefaultCode() {
		return -11000;
	}

	public ArrayList<ConversationMapper> getConversations() {
		return this.conversations;
	}

	@Override
	public String toString() {
		return "GetMessagesResponseMapper{" +
				"conversations=" + conversations +
				'}';
	}
}
