package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ack response from the server
 */
public class AckResponseMapper extends ServerResponseMapper {

	/**
	 * Initializes a new instance of an ack mapper
	 * with data from the server
	 * @param data the json object 
	 * @throws JSONException parsing error
	 */
	public AckResponseMapper(JSONObject data) throws JSONException {
		// Carries only the status; no "result" is read, and getCode() returns -7000.
		super(data);
	}

	@Override
	protected int getDefaultCode() {
		return -7000;
	}	
}
