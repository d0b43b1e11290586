/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package zennenia.photoseekerandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="zennenia.animeillustfree.permission.C2D_MESSAGE";
    }
}
