/*
 * Parses a tag from a JSON array holding the name and then the id, and keeps tag type names and a
 * default parameter string.
 */
package pojo;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class Tag {
    public int id;
    public String name;

    /**
     * On JSONException it logs the error and still returns the tag. If index 1 fails, both fields
     * stay unset (id 0, name null); if only index 0 fails, id is set and name stays null.
     */
    public static Tag parseTag(JSONArray tag_array) {
        Tag tag = new Tag();
        try {
            tag.id = tag_array.getInt(1);
            tag.name = tag_array.getString(0);
        } catch (JSONException e) {
            Log.e("parse tags", e.toString());
        }
        return tag;
    }

    public static String DEFAULT_PARAM = "abcdef";

    public static class TagType {
        public static String GENERAL = "general";
        public static String COPYRIGHT = "copyright";
        public static String ARTIST = "artist";
        public static String CHARACTER = "character";
    }
}
