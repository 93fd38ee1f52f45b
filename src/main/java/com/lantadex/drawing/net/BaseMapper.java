package com.lantadex.drawing.net;

import org.json.JSONObject;

/**
 * A basemapper for json mapping. All
 * classes that wrap json responses
 * inherit from this class
 */
public class BaseMapper {

	/**
	 * Initializes a new instance, doesn't do anything
	 * @param data the json object
	 */
	public BaseMapper(JSONObject data) {
		
	}

}
