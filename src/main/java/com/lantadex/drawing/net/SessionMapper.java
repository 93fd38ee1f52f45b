package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session data
 */
public class SessionMapper extends BaseMapper {
	
	/**
	 * The access token
	 */
	private String accessToken = null;
	
	/**
	 * The refresh token
	 */
	private String refreshToken = null;
	
	/**
	 * The timeout
	 */
	private Long timeout = 0L;
	
	/**
	 * Initializes a new instance of the session mapper
	 * @param data the json data
	 * @throws JSONException parsing error
	 */
	public SessionMapper(JSONObject data) throws JSONException {
		// Every key is optional, and a missing one leaves its token null or timeout at 0. Data
		// must not be null.
		super(data);
		if (data.has("access_token")) {
			accessToken = data.getString("access_token");
		}
		if (data.has("refresh_token")) {
			refreshToken = data.getString("refresh_token");
		}
		if (data.has("timeout")) {
			// getLong's primitive result is autoboxed, so timeout is never null, starting at 0L.
			timeout = data.getLong("timeout");
		}
	}
	
	/**
	 * @return the access token
	 */
	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * @return the refresh token
	 */
	public String getRefreshToken() {
		return refreshToken;
	}
	
	/**
	 * @return the timeout
	 */
	public Long getTimeout() {
		return timeout;
	}

	@Override
	public String toString() {
		return "SessionMapper{" +
				"accessToken='" + accessToken + '\'' +
				", refreshToken='" + refreshToken + '\'' +
				", timeout=" + timeout +
				'}';
	}
}
