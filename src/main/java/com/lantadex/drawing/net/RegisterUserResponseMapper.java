/*
 * Parses a registration response: the whole "result" object feeds a SessionMapper, and its "id"
 * becomes the user id. getCode() returns -5000. Both values stay null without "result".
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserResponseMapper extends ServerResponseMapper {

	private String userId = null;
	
	private SessionMapper session = null;
	
	public RegisterUserResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result"); 
				if (result != null) {
					session = new SessionMapper(result);
				}
				// getString throws JSONException if "id" is absent.
				userId = result.getString("id");
			}
		}
	}
	
	public String getUserId() {
		return userId;
	}
	
	public SessionMapper getSession() {
		return session;
	}

	@Override
	protected int getDefaultCode() {
		return -5000;
	}
}
