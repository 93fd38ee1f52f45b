/*
 * Reads a pool id from result.privateData.pool_id after the base class reads the status and sets
 * getCode() to -20001. poolId stays null when data is null or has no "result".
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class PoolIdResponseMapper extends ServerResponseMapper {

	private String poolId;

	public PoolIdResponseMapper(JSONObject data) throws JSONException {
		super(data);
		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result");
				if (result != null) {
					// getJSONObject and getString throw JSONException when "privateData" or
					// "pool_id" is missing.
					JSONObject privateData = result.getJSONObject("privateData");
					if (privateData != null) { 
						String pid = privateData.getString("pool_id");
						if (pid == null) pid = "";
						setPoolId(pid);
					}
				}
			}
		}
	}
	
	@Override
	protected int getDefaultCode() {
		return -20001;
	}

	public String getPoolId() {
		return poolId;
	}

	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}
	
}
