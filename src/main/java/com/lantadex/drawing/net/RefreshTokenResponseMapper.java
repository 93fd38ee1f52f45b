package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapper for a RefreshTokenResponse, holding
 * the session data sent back by the server
 */
public class RefreshTokenResponseMapper extends ServerResponseMapper {

	/**
	 * The session data
	 */
	private SessionMapper session = null;

	/**
	 * Initializes a new instance of a refresh token 
	 * response mapper
	 * @param data the json object received
	 * @throws JSONException parsing error
	 */
	public RefreshTokenResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			if (data.has("result")) {
				// Session stays null without "result", and a "result" that is not a JSON object
				// throws JSONException. Token keys missing inside it leave those session fields
				// null.
				session = new SessionMapper(data.getJSONObject("result"));	
			}
		}
	}

	@Override
	protected int getDefaultCode() {
		return -4000;
	}

	/**
	 * @return the session data
	 */
	public SessionMapper getSession() {
		return session;
	}

	@Override
	public String toString() {
		return "RefreshTokenResponseMapper{" +
				"session=" + session +
				'}';
	}
}
