/*
 * Bundles the posts, page holder, filter tags and title that a grid screen needs, plus a pool flag
 * that defaults to false.
 */
package passdata;

import java.io.Serializable;
import java.util.List;

import pojo.Post;

import referenceholder.PageIndexHolder;

public class GridViewPassData implements Serializable {
    public List<Post.MoebooruPost> posts;
    public PageIndexHolder page_holder;
    public List<String> filter_tags;
    public String title;
    public boolean push_from_pool = false;
}
