package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response mapper for verify code
 */
public class VerifyCodeResponseMapper extends ServerResponseMapper {

	/**
	 * Initializes a new instance of the verify code response mapper
	 * parsing the json response from the server
	 * @param data the response from the server for verify code
	 * @throws JSONException parsing error
	 */
	public VerifyCodeResponseMapper(JSONObject data) throws JSONException {
		// Only the status block is read; any "result" in the response is ignored.
		super(data);
	}

	@Override
	protected int getDefaultCode() {
		return -3000;
	}

}
