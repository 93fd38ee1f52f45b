package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapper for the login user response from the server.
 * Has the user id and session data if a result is present.
 */
public class LoginUserResponseMapper extends ServerResponseMapper {

	/**
	 * The user id
	 */
	private String userId = null;
	
	/**
	 * The session data
	 */
	private SessionMapper session = null;
	
	/**
	 * Initializes a new instance of the login user response
	 * mapper
	 * @param data the json data from the server
	 * @throws JSONException parsing error of json
	 */
	public LoginUserResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			// The session is built from the whole "result" object, so its token keys sit beside
			// "id" at the same level. A "result" without "id" throws JSONException.
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result"); 
				if (result != null) {
					session = new SessionMapper(result);
				}
				userId = result.getString("id");
			}
		}
	}
	
	/**
	 * @return the user id of the user
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * @return the session data
	 */
	public SessionMapper getSession() {
		return session;
	}

	@Override
	protected int getDefaultCode() {
		return -6000;
	}

	@Override
	public String toString() {
		return "LoginUserResponseMapper{" +
				"userId='" + userId + '\'' +
				", session=" + session +
				'}';
	}
}
