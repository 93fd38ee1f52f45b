package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mapper to wrap the response from the server in,
 * responses carry a status with a code and info
 */
public class ServerResponseMapper extends BaseMapper {

	/**
	 * The status code and info from the server
	 */
	private int statusCode = 0;
	private String statusInfo = "";
	
	/**
	 * A code specific to the kind of response,
	 * set from getDefaultCode() of the subclass
	 */
	private int code = -1;
	
	/**
	 * Initializes an empty server response
	 */
	public ServerResponseMapper() {
		// Code stays -1 here, because only the JSON constructor applies getDefaultCode().
		super(null);
	}
	
	/**
	 * Initializes a new instance of a server response
	 * @param data the json object of the servers reponse
	 * @throws JSONException parsing error
	 */
	public ServerResponseMapper(JSONObject data) throws JSONException {
		super(data);
		
		if (data != null) {
			if (data.has("status")) {
				// "status" must hold both "code" and "info", or JSONException is thrown. Without
				// "status", code 0 and empty info remain.
				statusCode = data.getJSONObject("status").getInt("code");
				statusInfo = data.getJSONObject("status").getString("info");
			} 	
		}
		
		// This runs in the superclass constructor, before subclass field initializers, so
		// overrides must return a constant and not read subclass fields.
		code = getDefaultCode();
	}
	
	/**
	 * @return the default error code
	 */
	protected int getDefaultCode() {
		return -1000;
	}
	
	/**
	 * @return get the status code
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * @return the current code
	 */
	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "ServerResponseMapper [code=" + statusCode + ", info=" + statusInfo + "]";
	}
	
}
