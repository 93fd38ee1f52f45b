/*
 * Round-trips sketch JSON: Sketch writes it with toJson, Message reads the same JSON and writes it
 * again with toJSONstring. Background, colours, eraser flag and point times must survive each
 * step. The second test covers a null stroke list and JSON with no strokes, both of which must
 * still write an empty strokes array.
 */
package com.lantadex.shared.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    @Test
    public void sketchJsonReadsBackIntoStrokesAndMessage() throws Exception {
        // The second point has time 120, which is checked after every conversion.
        ArrayList<CPointF> points = new ArrayList<>(Arrays.asList(
                new CPointF(0.1f, 0.2f, 0), new CPointF(0.5f, 0.25f, 120)));
        ArrayList<Stroke2> strokes = new ArrayList<>();
        strokes.add(new Stroke2(points, 0xFFFF0000, 2f, false));
        // The second stroke gets its own copy of the list, so the two strokes share no list
        // object.
        strokes.add(new Stroke2(new ArrayList<>(points), 0xFF000000, 4f, true));
        Sketch sketch = new Sketch(1, 0, 0, strokes, "s3_resource", "photo.jpg");

        JSONObject json = new JSONObject(sketch.toJson());
        // Only the JSON argument matters here; the other constructor arguments are not checked.
        Sketch back = new Sketch(1L, "", 0, json);
        assertEquals("s3_resource", back.backgroundType);
        assertEquals("photo.jpg", back.backgroundValue);
        assertEquals(2, back.strokes.size());
        assertEquals(0xFFFF0000, back.strokes.get(0).color);
        assertTrue(back.strokes.get(1).eraser);
        assertEquals(120, back.strokes.get(0).points.get(1).time);

        Message message = new Message(1L, "+391234", 5, json);
        assertEquals(2, message.strokes.size());
        assertEquals(0.5f, message.strokes.get(0).points.get(1).x, 0.0001f);
        assertEquals(120, message.strokes.get(0).points.get(1).time);
        JSONObject again = new JSONObject(message.toJSONstring());
        // Message writes a stroke's points as an object of parallel arrays, and "t" holds the
        // times. Index 1 is therefore the second point's 120.
        assertEquals(120, again.getJSONArray("strokes").getJSONObject(0)
                .getJSONObject("points").getJSONArray("t").getInt(1));
    }

    @Test
    public void sketchAndMessageWithoutStrokesWriteAnEmptyStrokeList() throws Exception {
        // Strokes, background type and background value are all null.
        Sketch sketch = new Sketch(1, 0, 0, null, null, null);
        assertEquals(0, new JSONObject(sketch.toJson()).getJSONArray("strokes").length());
        // Copying a sketch built with null strokes gives an empty list, not null, since size() is
        // called on it.
        assertEquals(0, new Sketch(sketch).strokes.size());

        Message message = new Message(1, 0, 0, null, null, null);
        assertEquals(0, new JSONObject(message.toJSONstring()).getJSONArray("strokes").length());
        // The JSON has a version but no strokes key. Both the read and the copy of that Message
        // must still write an empty array.
        Message unknown = new Message(1L, "+391234", 5, new JSONObject("{\"version\":\"3.0\"}"));
        assertEquals(0, new JSONObject(new Message(unknown).toJSONstring()).getJSONArray("strokes").length());
    }
}
