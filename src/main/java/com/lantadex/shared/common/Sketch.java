/*
 * Holds a drawing: its theme, start message index, background and an ordered list of strokes. It
 * converts to and from a JSON layout with a "version" field. Version 1.0 documents have no
 * background and no eraser flag. Both versions are parsed into the same in-memory form and marked
 * "2.0", so toJson always writes version 2.0. Point coordinates are stored in JSON as integers
 * scaled by 10000.
 */
package com.lantadex.shared.common;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sketch {
	
	public long sessionId;
	public String title;
	public long timestamp;
	public String version;
	public int theme;
	public int startMessageIndex;
	public ArrayList<Stroke2> strokes = new ArrayList<Stroke2>();
	/**
	 * backgroundType selects how backgroundValue is read: a hex color, an image URL, a resource
	 * name or a resource key.
	 */
	public String backgroundType = "color";
	public String backgroundValue = "#ffffff";
	
	//new sketch
	public Sketch(long sessionId, int theme, 
			int startMessageIndex, ArrayList<Stroke2> bufferStrokes, String backgroundType, String backgroundValue) {

		this.sessionId = sessionId;
		this.title = "";
		this.timestamp = 0;
		this.version = "2.0";
		
		this.theme = theme;
		this.startMessageIndex = startMessageIndex;
		
		if (bufferStrokes != null)
			this.strokes = bufferStrokes;
		
		if(backgroundType != null)
			this.backgroundType = backgroundType;
		
		if(backgroundValue != null)
			this.backgroundValue = backgroundValue;
	}
	
	/**
	 * The strokes list is new, but it holds the same Stroke2 objects as the source, so editing a
	 * stroke affects both sketches.
	 */
	public Sketch(Sketch another) {
		
		this.sessionId = another.sessionId;
		this.title = another.title;
		this.timestamp = another.timestamp;
		this.version = another.version;
		
		this.theme = another.theme;
		this.startMessageIndex = another.startMessageIndex;
		
		this.backgroundType = another.backgroundType;
		this.backgroundValue = another.backgroundValue;
		
		this.strokes = new ArrayList<Stroke2>(another.strokes);
	}
	
	/**
	 * With an unknown version, strokes stay empty, theme and index stay 0, and version keeps the
	 * unknown text, so isVersion2 returns false. A null sessionId throws when it is unboxed.
	 */
	public Sketch(Long sessionId, String title, long timestamp, JSONObject sketchJson) {
		
		this.sessionId = sessionId;
		this.title = title;
		this.timestamp = timestamp;
		
		this.version = sketchJson.optString("version", "1.0");
		
		switch (version) {
		case "1.0" :
			parseV1(sketchJson);
			// Version 1 data is upgraded in memory only; the next toJson writes it as 2.0.
			version = "2.0";
			break;
			
		case "2.0" : 
			parseV2(sketchJson);
			version = "2.0";
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Version 1 layout: the background defaults are kept and every stroke is created with eraser
	 * false.
	 */
	private void parseV1(JSONObject sketchJson) {
		
		try {
			theme = sketchJson.optInt("theme", 0); 
			startMessageIndex = sketchJson.optInt("start_message_index", 0); 
			
			strokes = new ArrayList<Stroke2>();
			JSONArray strokesJson = sketchJson.getJSONArray("strokes");
			for (int i = 0; i < strokesJson.length(); i++) {
				
				JSONObject rawStroke = strokesJson.getJSONObject(i);
				// Color.parseColor throws IllegalArgumentException for an unreadable color, and
				// the JSONException handler below does not catch it.
				int color = Color.parseColor(rawStroke.getString("color"));
				float size = (float) rawStroke.getDouble("size");
				
				ArrayList<CPointF> points = new ArrayList<CPointF>();
				
				JSONObject rawPoints = rawStroke.getJSONObject("points");
				JSONArray xArray = rawPoints.getJSONArray("x");
				JSONArray yArray = rawPoints.getJSONArray("y");
				JSONArray tArray = rawPoints.getJSONArray("t");
				
				// The x array sets the point count; if the y or t array is shorter, getInt throws
				// JSONException.
				for (int j = 0; j < xArray.length(); j++) {
					
					// Stored integers are divided by 10000, so 5000 becomes 0.5; t is read as an
					// int and widened to long.
					points.add(new CPointF(((float)(xArray.getInt(j)))/10000, ((float)(yArray.getInt(j)))/10000, tArray.getInt(j)));
				}
				
				Stroke2 stroke = new Stroke2(points, color, size, false);
				strokes.add(stroke);
			}
		
		} catch (JSONException e) {
			// Parsing stops at the first error, and strokes added before it stay in the list.
			e.printStackTrace();			
		}
		
	}
	
	private void parseV2(JSONObject sketchJson) {
		
		try {
			theme = sketchJson.optInt("theme", 0); 
			startMessageIndex = sketchJson.optInt("start_message_index", 0); 
			
			strokes = new ArrayList<Stroke2>();
			
			// A missing "background" throws here, before any stroke is read, so such a sketch
			// loads with no strokes.
			JSONObject background = sketchJson.getJSONObject("background");
			
			if (backgroundValue != null) {
				backgroundType = background.getString("type");
				JSONObject tempInfo = background.getJSONObject("info");

				// For an unknown type, backgroundValue keeps its default while backgroundType
				// holds the new text.
				switch (backgroundType) {

				case "color":

					if (tempInfo != null)
						backgroundValue = tempInfo.getString("hex");

					break;

				case "external_img":
					
					if (tempInfo != null)
						backgroundValue = tempInfo.getString("url");

					break;

				case "internal_img":
					
					if (tempInfo != null)
						backgroundValue = tempInfo.getString("resource_name");

					break;

				case "s3_resource":
					
					if (tempInfo != null)
						backgroundValue = tempInfo.getString("resource_key");

					break;

				default:
					break;
				}
			} 
			
			JSONArray strokesJson = sketchJson.getJSONArray("strokes");
			for (int i = 0; i < strokesJson.length(); i++) {
				
				JSONObject rawStroke = strokesJson.getJSONObject(i);
				int color = Color.parseColor(rawStroke.getString("color"));
				float size = (float) rawStroke.getDouble("size");
				
				ArrayList<CPointF> points = new ArrayList<CPointF>();
				
				JSONObject rawPoints = rawStroke.getJSONObject("points");
				JSONArray xArray = rawPoints.getJSONArray("x");
				JSONArray yArray = rawPoints.getJSONArray("y");
				JSONArray tArray = rawPoints.getJSONArray("t");
				
				for (int j = 0; j < xArray.length(); j++) {
					
					points.add(new CPointF(((float)(xArray.getInt(j)))/10000, ((float)(yArray.getInt(j)))/10000, tArray.getInt(j)));
				}
				
				// In version 2 the eraser flag is required for every stroke.
				boolean eraser = rawStroke.getBoolean("eraser");
				
				Stroke2 stroke = new Stroke2(points, color, size, eraser);
				strokes.add(stroke);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();			
		}
	}
	
	public String toJson() {
		
		JSONObject sketchJson = new JSONObject();
		
		try {
		

			JSONArray strokesJson = new JSONArray();
			for (int i = 0; i < strokes.size(); i++) {
				strokesJson.put(strokes.get(i).toJson());
			}

			sketchJson.put("version", "2.0");
			sketchJson.put("theme", theme);
			sketchJson.put("start_message_index", startMessageIndex);
			sketchJson.put("strokes", strokesJson);
			
			JSONObject background = new JSONObject();
			JSONObject info = new JSONObject();
			background.put("type", backgroundType);
				
			// Uses the same type-to-key mapping that parseV2 reads; an unknown type writes an
			// empty info object.
			switch (backgroundType) {
			case "color":
				info.put("hex", backgroundValue);
				
				break;
				
			case "internal_img":
				info.put("resource_name", backgroundValue);
				
				break;
				
			case "external_img":
				info.put("url", backgroundValue);
				
				break;
				
			case "s3_resource":
				info.put("resource_key", backgroundValue);
				
				break;

			default:
				break;
			}
			
			background.put("info", info);
			
			sketchJson.put("background", background);
			
			
		} catch (JSONException e) {}
		
		// If a put fails, whatever was added before the failure is returned.
		return sketchJson.toString();
	}
	
	public boolean isVersion2() {
		return version.equals("2.0");
	}
}
