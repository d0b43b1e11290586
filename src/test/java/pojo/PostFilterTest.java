/*
 * Checks that a feed response's filterPost keeps only posts whose rating, status and tags all pass
 * the app's filter, using six hand-built posts of which each fails at most one rule.
 */
package pojo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PostFilterTest {
    /**
     * Sets only id, tags, rating and status; every other field keeps its default.
     */
    private static Post.MoebooruPost post(int id, String tags, String rating, String status) {
        Post.MoebooruPost post = new Post.MoebooruPost();
        post.id = id;
        post.tags = tags;
        post.rating = rating;
        post.status = status;
        return post;
    }

    @Test
    public void filterPostDropsFilteredRatingStatusAndTagsInARow() {
        List<Post.MoebooruPost> posts = new ArrayList<>(Arrays.asList(
                post(1, "landscape", "s", "active"),
                post(2, "landscape", "e", "active"),
                post(3, "landscape", "q", "active"),
                post(4, "school_uniform bikini_top", "s", "active"),
                post(5, "landscape", "s", "pending"),
                post(6, "hatsune_miku", "s", "active")));
        Post.FeedResponse response = new Post.FeedResponse(posts, 0);

        response.filterPost();

        // Of the six, ratings e and q drop posts 2 and 3, one of its tags drops post 4 and pending
        // status drops post 5, so ids 1 and 6 remain in their first order.
        assertEquals(2, response.listPosts.size());
        assertEquals(1, response.listPosts.get(0).id);
        assertEquals(6, response.listPosts.get(1).id);
    }
}
