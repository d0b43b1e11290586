/*
 * Holds favorite posts in a Hashtable keyed by string, starting empty.
 */
package storage;

import java.util.Hashtable;

import telvera.PostData;

public class FavoriteData {
    public Hashtable<String, PostData> favoritePostDictionary;

    public FavoriteData() {
        favoritePostDictionary = new Hashtable<>();
    }
}
