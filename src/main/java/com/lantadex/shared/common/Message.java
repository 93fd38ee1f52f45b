/*
 * Models one drawing message: sender metadata, theme, starting index, background and the ordered
 * list of strokes, and converts it to and from JSON. Incoming JSON is routed by its "version"
 * field to a version-1 or version-2 parser. Version 1 carries no background and no eraser flag, so
 * it keeps the white colour default and builds every stroke with rubber false. toJSONstring always
 * writes the 2.0 layout, delegating each stroke to Stroke.toJSONObject.
 */
package com.lantadex.shared.common;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private static final String JSON_VERSION_1 = "1.0";
    private static final String JSON_VERSION_2 = "2.0";
    public static final String JSON_CURRENT_VERSION = "2.0";


    /**
     * Background type tags; in both the parser and the serializer, each one selects the info key
     * that holds the background value.
     */
    public static final String BG_TYPE_COLOR = "color";
    public static final String BG_TYPE_INTERNAL_IMAGE = "internal_img";
    public static final String BG_TYPE_EXTERNAL_IMAGE = "external_img";
    public static final String BG_TYPE_S3_RESOURCE_IMAGE = "s3_resource";

    private static final String BG_INFO_COLOR_KEY = "hex";
    private static final String BG_INFO_INTERNAL_IMAGE_KEY = "resource_name";
    private static final String BG_INFO_EXTERNAL_IMAGE_KEY = "url";
    private static final String BG_INFO_S3_RESOURCE_IMAGE_KEY = "resource_key";

    public String backgroundType;
    /**
     * Holds a hex colour, resource name, URL or resource key, depending on backgroundType.
     */
    public String background;
    public long identifier;
    public String sender;
    public long sentAt;
    public String version;


    public int themeIdentifier;
    public int startDrawingIndex;
    public ArrayList<Stroke> strokes = new ArrayList<>();

    /**
     * Null aStrokes leaves strokes empty. Null type or background keeps the white colour default.
     */
    public Message(long aId, int aThemeId, int aStartDrawingIndex, ArrayList<Stroke> aStrokes, String aBackgroundType, String aBackground) {
        backgroundType = BG_TYPE_COLOR;
        background = "#ffffff";

        identifier = aId;
        sender = "";
        sentAt = 0;
        version = JSON_VERSION_2;

        themeIdentifier = aThemeId;
        startDrawingIndex = aStartDrawingIndex;
        if (aStrokes != null) {
            strokes = aStrokes;
        }
        if (aBackgroundType != null) {
            backgroundType = aBackgroundType;
        }
        if (aBackground != null) {
            background = aBackground;
        }
    }

    /**
     * The copy gets its own stroke list, but that list holds the same Stroke instances, so
     * changing a Stroke's points or colour affects both messages.
     */
    public Message(Message aMessage) {
        // These white defaults are overwritten a few lines below by the source message's values.
        backgroundType = BG_TYPE_COLOR;
        background = "#ffffff";
        identifier = aMessage.identifier;
        sender = aMessage.sender;
        sentAt = aMessage.sentAt;
        version = aMessage.version;

        themeIdentifier = aMessage.themeIdentifier;
        startDrawingIndex = aMessage.startDrawingIndex;
        backgroundType = aMessage.backgroundType;
        background = aMessage.background;
        strokes = new ArrayList<>(aMessage.strokes);
    }

    /**
     * A payload without "version" is read as 1.0. After a known version is parsed, version is set
     * to 2.0, so isCorrectVersion() holds. An unknown version skips parsing and leaves strokes
     * empty.
     */
    public Message(Long aId, String aSender, long aSendAt, JSONObject aMessage) {
        backgroundType = BG_TYPE_COLOR;
        background = "#ffffff";
        identifier = aId;
        sender = aSender;
        sentAt = aSendAt;
        version = aMessage.optString("version", JSON_VERSION_1);

        // There is no default branch. An unrecognised version string stays in version, so
        // isCorrectVersion() returns false, and theme and start index stay 0.
        switch (version) {
            case JSON_VERSION_1:
                parserVersion1(aMessage);
                version = JSON_VERSION_2;
                break;
            case JSON_VERSION_2:
                parserVersion2(aMessage);
                version = JSON_VERSION_2;
                break;
        }
    }

    /**
     * A missing theme or start index defaults to 0. A JSON error stops parsing but keeps the
     * strokes added before it.
     */
    private void parserVersion1(JSONObject aMessage) {
        themeIdentifier = aMessage.optInt("theme", 0);
        startDrawingIndex = aMessage.optInt("start_message_index", 0);
        strokes = new ArrayList<>();
        try {
            JSONArray strokesArray = aMessage.getJSONArray("strokes");
            for(int i=0; i<strokesArray.length(); i++) {
                JSONObject strokeObj = strokesArray.getJSONObject(i);
                // Color.parseColor reports a malformed colour string with
                // IllegalArgumentException, which is not a JSONException and so leaves this
                // method.
                int sc = Color.parseColor(strokeObj.getString("color"));
                float sw = (float)strokeObj.getDouble("size");
                ArrayList<CPointF> points = new ArrayList<>();

                JSONObject pointsObject = strokeObj.getJSONObject("points");
                JSONArray xJA = pointsObject.getJSONArray("x");
                JSONArray yJA = pointsObject.getJSONArray("y");
                JSONArray tJA = pointsObject.getJSONArray("t");
                for(int j=0; j<xJA.length(); j++) {
                    // Coordinates arrive as integers scaled by 10000; for example, x 5000 becomes
                    // 0.5f. The loop runs over x's length, so if y or t is shorter, getInt throws
                    // and parsing stops.
                    points.add(new CPointF((float)xJA.getInt(j)/10000.0f,(float)yJA.getInt(j)/10000.0f,tJA.getInt(j)));
                }
                strokes.add(new Stroke(points, sc, sw, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserVersion2(JSONObject aMessage) {
        themeIdentifier = aMessage.optInt("theme", 0);
        startDrawingIndex = aMessage.optInt("start_message_index", 0);
        strokes = new ArrayList<>();
        try {
            // A missing background object throws here, which ends parsing before any strokes are
            // read and leaves strokes empty.
            JSONObject bgJSON = aMessage.getJSONObject("background");
            if (background != null) {
                backgroundType = bgJSON.getString("type");
                JSONObject infoJSON = bgJSON.getJSONObject("info");
                // An unknown type string is still stored in backgroundType, but background keeps
                // its white default.
                switch(backgroundType) {
                    case BG_TYPE_COLOR:
                        if (infoJSON != null) {
                            background = infoJSON.getString(BG_INFO_COLOR_KEY);
                        }
                        break;
                    case BG_TYPE_INTERNAL_IMAGE:
                        if (infoJSON != null) {
                            background = infoJSON.getString(BG_INFO_INTERNAL_IMAGE_KEY);
                        }
                        break;
                    case BG_TYPE_EXTERNAL_IMAGE:
                        if (infoJSON != null) {
                            background = infoJSON.getString(BG_INFO_EXTERNAL_IMAGE_KEY);
                        }
                        break;
                    case BG_TYPE_S3_RESOURCE_IMAGE:
                        if (infoJSON != null) {
                            background = infoJSON.getString(BG_INFO_S3_RESOURCE_IMAGE_KEY);
                        }
                        break;
                }
            }

            JSONArray strokesArray = aMessage.getJSONArray("strokes");
            for(int i=0; i<strokesArray.length(); i++) {
                JSONObject strokeObj = strokesArray.getJSONObject(i);
                int sc = Color.parseColor(strokeObj.getString("color"));
                float sw = (float)strokeObj.getDouble("size");
                ArrayList<CPointF> points = new ArrayList<>();

                JSONObject pointsObject = strokeObj.getJSONObject("points");
                JSONArray xJA = pointsObject.getJSONArray("x");
                JSONArray yJA = pointsObject.getJSONArray("y");
                JSONArray tJA = pointsObject.getJSONArray("t");
                for(int j=0; j<xJA.length(); j++) {
                    points.add(new CPointF((float)xJA.getInt(j)/10000.0f,(float)yJA.getInt(j)/10000.0f,tJA.getInt(j)));
                }
                // Unlike version 1, each stroke must carry an eraser flag. A stroke without one
                // throws, which keeps the earlier strokes and drops the rest.
                boolean eraser = strokeObj.getBoolean("eraser");
                strokes.add(new Stroke(points, sc, sw, eraser));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 2.0 layout whatever the version field holds. The background value goes under the
     * info key that matches backgroundType, and an unknown type yields an empty info object.
     */
    public String toJSONstring() {
        JSONArray strokesJA;
        JSONObject bgJSON, infoJSON;
        JSONObject out = new JSONObject();
        try {
            strokesJA = new JSONArray();
            for(int i=0; i<strokes.size(); i++) {
                strokesJA.put(strokes.get(i).toJSONObject());
            }
            out.put("version", JSON_CURRENT_VERSION);
            out.put("theme", themeIdentifier);
            out.put("start_message_index", startDrawingIndex);
            out.put("strokes", strokesJA);

            infoJSON = new JSONObject();
            bgJSON = new JSONObject();
            bgJSON.put("type", backgroundType);
            switch(backgroundType) {
                case BG_TYPE_COLOR:
                    infoJSON.put(BG_INFO_COLOR_KEY, background);
                    break;
                case BG_TYPE_INTERNAL_IMAGE:
                    infoJSON.put(BG_INFO_INTERNAL_IMAGE_KEY, background);
                    break;
                case BG_TYPE_EXTERNAL_IMAGE:
                    infoJSON.put(BG_INFO_EXTERNAL_IMAGE_KEY, background);
                    break;
                case BG_TYPE_S3_RESOURCE_IMAGE:
                    infoJSON.put(BG_INFO_S3_RESOURCE_IMAGE_KEY, background);
                    break;
            }
            bgJSON.put("info",infoJSON);
            out.put("background", bgJSON);

        } catch (JSONException e) {
            // return whatever was serialized so far
        }
        return out.toString();
    }

    /**
     * True after parsing version 1 or 2 JSON and for messages built by the first constructor,
     * since both set version to 2.0. False after an unknown version was read, and that value
     * carries over into copies.
     */
    public boolean isCorrectVersion() {
        return version.equals(JSON_CURRENT_VERSION);
    }
}
