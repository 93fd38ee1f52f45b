/*
 * A single drawn stroke: its points, color, width and eraser flag. It provides value equality and
 * a consistent hash. It serializes to JSON with coordinates scaled by 10000 and the color written
 * as an opaque hex string.
 */
package com.lantadex.shared.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stroke2 {
	public ArrayList<CPointF> points;
	public int color;
	public float size;
	public boolean eraser;
	
	/**
	 * The point list is kept by reference.
	 */
	public Stroke2(ArrayList<CPointF> bufferPoints, int color, float size, boolean eraser) {
		this.points = bufferPoints;
		this.color = color;
		this.size = size;
		this.eraser = eraser;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Stroke2) {
			Stroke2 another = (Stroke2) obj;
			
			// Equality needs exact float equality of size and element-by-element equality of the
			// point lists.
			if (another.color == color && another.size == size && 
					another.points.equals(points) && another.eraser == eraser)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so strokes that are equal hash the
		// same.
		return ((points.hashCode() * 31 + color) * 31 + Float.floatToIntBits(size)) * 31 + (eraser ? 1 : 0);
	}

	public final JSONObject toJson() throws JSONException {

		JSONArray xArray = new JSONArray();
		JSONArray yArray = new JSONArray();
		JSONArray tArray = new JSONArray();
		
		for (int i = 0; i < points.size(); i++) {
			
			// Coordinates are multiplied by 10000 and truncated toward zero, so 0.25 becomes 2500
			// and any finer fraction is lost.
			xArray.put((int)(points.get(i).x * 10000));
			yArray.put((int)(points.get(i).y * 10000));
			// Time is narrowed from long to int.
			tArray.put((int)(points.get(i).time));
		}
		
		JSONObject pointsJson = new JSONObject();
		pointsJson.put("x", xArray);
		pointsJson.put("y", yArray);
		pointsJson.put("t", tArray);
		
		JSONObject strokeJson = new JSONObject();
		// An eraser stroke is written as white whatever its color, so reading it back gives white
		// with eraser true.
		strokeJson.put("color", (eraser ? colorToHex(0xFFFFFF) : colorToHex(color)));
		strokeJson.put("size", size);
		strokeJson.put("points", pointsJson);
		strokeJson.put("eraser", eraser);
		
		return strokeJson;
	}

	public static final String colorToHex(int color) {

		// Alpha is always written as FF: 0x80123456 becomes "#FF123456".
		return (String.format("#FF%02X%02X%02X", ((color & 0x00FF0000) >> 16) & 0xFF, ((color & 0x0000FF00) >> 8) & 0xFF, ((color & 0x000000FF)) & 0xFF));

	}
}
