/*
 * Declares an empty helper class with no members.
 */
package helper;

public class StorageHelper {
}
