/*
 * Serializable holders for feed collections, each with a title, a tag, a banner address and a list
 * of character name and tag pairs.
 */
package pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Feed {
    public static class Collection implements Serializable {
        public String title;
        public String tag;
        public String banner;   // banner url
        public ArrayList<CharacterTag> characterTags;
    }

    public static class CharacterTag implements Serializable {
        public String name;
        public String tag;
    }
}
