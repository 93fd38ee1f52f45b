/*
 * Holds one message, taking "sender", "content" and "sentAt" only when each key is present. Absent
 * keys leave null strings and a sentAt of 0. data must be non-null.
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageMapper extends BaseMapper {
	private String sender;
	private String content;
	private long sentAt;

	public MessageMapper(JSONObject data) throws JSONException {
		super(data);
		sender = null;
		content = null;
		sentAt = 0;

		if (data.has("sender")) sender = data.getString("sender");
		if (data.has("content")) content = data.getString("content");
		if (data.has("sentAt")) sentAt = data.getLong("sentAt");
	}


	public String getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public long getSentAt() {
		return sentAt;
	}

	/**
	 * The labels jsonContent and sentTime refer to the content and sentAt fields.
	 */
	@Override
	public String toString() {
		return "MessageMapper{" +
				"sender='" + sender + '\'' +
				", jsonContent='" + content + '\'' +
				", sentTime=" + sentAt +
				'}';
	}
}
