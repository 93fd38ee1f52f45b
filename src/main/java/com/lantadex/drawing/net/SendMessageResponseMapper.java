/*
 * Reads the conversation id and send time from the "result" object of a send-message response,
 * each only if its key is present, else they stay null and 0. getCode() returns -14000.
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageResponseMapper extends ServerResponseMapper {

	private String conversationId = null;
	private long sentAt = 0;
	
	public SendMessageResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result");
				if (result != null) {
					if (result.has("conversation_id")) {
						conversationId = result.getString("conversation_id");
					}
					// The send-time key is camelCase "sentAt", unlike "conversation_id".
					if (result.has("sentAt")) {
						sentAt = result.getLong("sentAt");
					}
				}
			}
		}
	}

	@Override
	protected int getDefaultCode() {
		return -14000;
	}

	public String getConversationId() {
		return conversationId;
	}

	public long getSentAt() {
		return sentAt;
	}
}
