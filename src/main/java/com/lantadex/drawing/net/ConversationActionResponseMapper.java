/*
 * Wraps a conversation-action reply, using only the shared status parsing of ServerResponseMapper
 * plus its own response code.
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the status is parsed; getCode() returns -18000.
 */
public class ConversationActionResponseMapper extends ServerResponseMapper {

	public ConversationActionResponseMapper(JSONObject data) throws JSONException {
		super(data);
	}

	@Override
	protected int getDefaultCode() {
		return -18000;
	}
}
