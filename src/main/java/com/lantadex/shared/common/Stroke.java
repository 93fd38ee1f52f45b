/*
 * Holds one drawn line: its points, colour, width and whether it erases. It defines equality over
 * all four fields and converts itself to the JSON stroke layout that Message parses, with
 * coordinates scaled by 10000 into integers.
 */
package com.lantadex.shared.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stroke {
    public ArrayList<CPointF> points;
    public int color;
    public float size;
    public boolean rubber;

    public Stroke(ArrayList<CPointF> points, int color, float size, boolean rubber) {
        this.points = points;
        this.color = color;
        this.size = size;
        this.rubber = rubber;
    }

    /**
     * Points are compared as lists, which checks each element in order with CPointF's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Stroke) {
            Stroke c = (Stroke)o;
            return((c.color == color) && (c.size==size) && (c.points.equals(points)) && (c.rubber == rubber));
        }
        return false;
    }

    public final JSONObject toJSONObject () throws JSONException {
        JSONObject s = null;
        JSONObject p;
        JSONArray x, y, t;
        x = new JSONArray();
        y = new JSONArray();
        t = new JSONArray();
        for(int j=0; j<points.size(); j++) {
            // Scaling truncates toward zero; for example, 0.12345f becomes 1234, and reading it
            // back gives 0.1234f. Time is cast to int.
            x.put((int)(points.get(j).x * 10000));
            y.put((int)(points.get(j).y * 10000));
            t.put((int)(points.get(j).time));
        }
        p = new JSONObject();
        p.put("x", x);
        p.put("y", y);
        p.put("t", t);
        s = new JSONObject();
        // An eraser stroke is always written as #FFFFFFFF, whatever its stored colour.
        s.put("color", (rubber)? (color2String(0xFFFFFF)) : color2String(color));
        s.put("size", size);
        s.put("points", p);
        s.put("eraser", rubber);

        return s;
    }

    /**
     * Discards the input's alpha and always writes FF; for example, 0x80123456 becomes
     * "#FF123456".
     */
    public static final String color2String(int color) {
        int rc = ((0xFF0000 & color)>>16) & 0xFF;
        int rg = ((0x00FF00 & color)>>8) & 0xFF;
        int rb = (0x0000FF & color) & 0xFF;
        return(String.format("#FF%02X%02X%02X", rc, rg, rb));
    }
}
