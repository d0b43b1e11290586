/*
 * Post status names; GlobalVariable.FILTER_STATUS holds the pending and deleted ones.
 */
package global;

public class PostStatus {
    public static String ACTIVE = "active";
    public static String PENDING = "pending";
    public static String DELETED = "deleted";
}
