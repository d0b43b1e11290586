/*
 * Single-letter rating codes; GlobalVariable.FILTER_RATING holds the explicit and questionable
 * ones.
 */
package global;

public class PostRating {
    public static String SAFE = "s";
    public static String QUESTIONABLE = "q";
    public static String EXPLICIT = "e";
}
