/*
 * Serializable paging state: the current page, starting at 1, and a flag for whether more data was
 * fetched.
 */
package referenceholder;

import java.io.Serializable;

public class PageIndexHolder implements Serializable {
    public int current_page = 1;
    public boolean fetched_more_data = false;
}
