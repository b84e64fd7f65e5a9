/*
 * Unit tests cover StatEvent's JSON form and its equality. Each field goes under a short key, and
 * extras are nested as an object under "_se". Two events built alike are equal and hash alike, and
 * changing one compared field makes them unequal.
 */
package com.kepler.jd.stat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class StatEventTest {

    /**
     * Builds a fresh event that gives every field a distinct value, so each key check in toJson
     * can only match its own field.
     */
    private static StatEvent event() {
        StatEvent event = new StatEvent();
        event.key = "page";
        event.category = 2;
        event.connectType = 3;
        event.hostType = 4;
        event.dataType = 5;
        event.networkType = "wifi";
        event.extras = Collections.singletonMap("sku", "100");
        event.sample = 0.5;
        return event;
    }

    @Test
    public void toJsonWritesEveryField() throws Exception {
        JSONObject json = event().toJson();

        assertEquals("page", json.getString("_k"));
        assertEquals(2, json.getInt("_c"));
        assertEquals(3, json.getInt("_ct"));
        assertEquals(4, json.getInt("_h"));
        assertEquals(5, json.getInt("_d"));
        assertEquals("wifi", json.getString("_nt"));
        assertEquals("100", json.getJSONObject("_se").getString("sku"));
        // A delta of 0 is enough here because 0.5 is exact as a double.
        assertEquals(0.5, json.getDouble("_s"), 0);
    }

    @Test
    public void equalEventsHashAlikeAndAnyComparedFieldTellsThemApart() {
        assertEquals(event(), event());
        assertEquals(event().hashCode(), event().hashCode());

        StatEvent other = event();
        // Comparing a null networkType against "wifi" also shows that equals copes with a null
        // field without throwing.
        other.networkType = null;
        assertNotEquals(event(), other);
        other = event();
        other.hostType = 9;
        assertNotEquals(event(), other);
        // This calls equals directly with null, which assertNotEquals would not do on the receiver
        // side.
        assertFalse(event().equals(null));
    }
}
