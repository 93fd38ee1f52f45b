/*
 * Parses a contacts-change server response. The base class reads the status and sets getCode() to
 * -10000, then the "added" and "deleted" arrays of the "result" object are copied into two string
 * lists. Both lists stay null when data is null or has no "result".
 */
package com.lantadex.drawing.net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsChangeResponseMapper extends ServerResponseMapper {

	private ArrayList<String> added;
	private ArrayList<String> deleted;

	public ContactsChangeResponseMapper(JSONObject data) throws JSONException {
		super(data);
		added = null;
		deleted = null;

		if (data != null) {
			if (data.has("result")) {
				JSONObject result = data.getJSONObject("result");
				if (result != null) {
					// A result must carry both arrays, since getJSONArray throws JSONException
					// when either is absent; each element is cast to String, so a non-string entry
					// fails with ClassCastException.
					JSONArray array1 = result.getJSONArray("added");
					ArrayList<String> contacts = new ArrayList<String>();
					for (int i = 0; i < array1.length(); i++) {
						contacts.add((String) array1.get(i));
					}
					setAdded(contacts);

					array1 = result.getJSONArray("deleted");
					contacts = new ArrayList<String>();
					for (int i = 0; i < array1.length(); i++) {
						contacts.add((String) array1.get(i));
					}
					setDeleted(contacts);
				}
			}
		}
	}

	@Override
	protected int getDefaultCode() {
		return -10000;
	}

	public ArrayList<String> getAdded() {
		return added;
	}

	public void setAdded(ArrayList<String> added) {
		this.added = added;
	}

	public ArrayList<String> getDeleted() {
		return deleted;
	}

	public void setDeleted(ArrayList<String> deleted) {
		this.deleted = deleted;
	}
}
