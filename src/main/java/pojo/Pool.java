/*
 * Models a pool of posts that can be deep-copied and filtered. Copying goes through
 * MoebooruPost.clone for each post. filterPosts removes posts in place, using the blocked tag list
 * in GlobalConstant plus the rating and status lists the caller passes.
 */
package pojo;

import global.GlobalConstant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Pool {
    public static class MoebooruPool implements Serializable {
        public int id;
        public String name;
        public int user_id;
        public boolean is_public;
        public int post_count;
        public String description;
        public String network;
        /**
         * False by default, and carried over by both copy paths.
         */
        public boolean fetched_post = false;
        public List<Post.MoebooruPost> posts;

        public MoebooruPool() {}

        /**
         * Builds the same copy as clone, but as a constructor. posts must be non-null here, even
         * though filterPosts accepts a null list.
         */
        public MoebooruPool(MoebooruPool pool) {
            this.id = pool.id;
            this.name = pool.name;
            this.user_id = pool.user_id;
            this.is_public = pool.is_public;
            this.post_count = pool.post_count;
            this.description = pool.description;
            this.network = pool.network;
            this.fetched_post = pool.fetched_post;
            this.posts = new ArrayList<Post.MoebooruPost>();
            for (Post.MoebooruPost post: pool.posts) {
                this.posts.add(post.clone());
            }
        }

        public MoebooruPool clone() {
            MoebooruPool pool = new MoebooruPool();
            pool.id = this.id;
            pool.name = this.name;
            pool.user_id = this.user_id;
            pool.is_public = this.is_public;
            pool.post_count = this.post_count;
            pool.description = this.description;
            pool.network = this.network;
            pool.fetched_post = this.fetched_post;
            pool.posts = new ArrayList<Post.MoebooruPost>();
            for (Post.MoebooruPost post: this.posts) {
                pool.posts.add(post.clone());
            }
            return pool;
        }

        /**
         * Removes a post when GlobalConstant.FILTER_TAG.indexOf finds any of its space-separated
         * tags, or when its rating or status appears in the given lists. Each post's tags string
         * must be non-null.
         */
        public void filterPosts(List<String> rating_filter, List<String> status_filter) {
            if (posts == null) {
                return;
            }
            for (int i = 0; i < posts.size(); i++) {
                String[] tags = posts.get(i).tags.split(" ");
                boolean allowed = true;
                for (int j = 0; j < tags.length; j++) {
                    if (GlobalConstant.FILTER_TAG.indexOf(tags[j]) >= 0) {
                        allowed = false;
                        break;
                    }
                }
                if (!allowed || (rating_filter.indexOf(posts.get(i).rating) >= 0) ||
                        (status_filter.indexOf(posts.get(i).status) >= 0)) {
                    posts.remove(i);
                    // Step back so the post shifted into slot i is tested next; otherwise two
                    // matching posts in a row would leave the second one in place.
                    i--;
                }
            }
        }
    }
}
