/*
 * Models a board post, flag details and a feed page of posts. MoebooruPost can be built from a
 * PostData record or from another post, or copied by clone. Each of these copies every field one
 * by one, so a new field must be added in all three places. A post can also test its
 * width-to-height ratio for layout cells and format its tags. FeedResponse.filterPost removes
 * posts in place using the blocked tag list in GlobalConstant and the rating and status lists held
 * in GlobalVariable.
 */
package pojo;

import global.GlobalConstant;
import global.GlobalVariable;

import java.io.Serializable;
import java.util.List;

import telvera.PostData;

public class Post {
    public static class MoebooruPost implements Serializable {
        public int id;
        /**
         * Holds all tag names in one space-separated string; filterPost, Pool.filterPosts and
         * formatted_tags all split or rewrite it on spaces.
         */
        public String tags;
        public String author;
        public int score;
        public String source;
        public int file_size;
        public String file_url;
        public String file_ext;
        public String preview_url;
        public int preview_width;
        public int preview_height;
        public String sample_url;
        public int sample_width;
        public int sample_height;
        public int sample_file_size;
        public String jpeg_url;
        public int jpeg_width;
        public int jpeg_height;
        public int jpeg_file_size;
        public String rating;
        public String status;
        public int width;
        public int height;
        public String post_key;

        public MoebooruPost() {}

        /**
         * Field-for-field copy from a PostData. The strings are shared references, and String is
         * immutable.
         */
        public MoebooruPost(PostData post) {
            this.post_key = post.post_key;
            this.id = post.id;
            this.tags = post.tags;
            this.author = post.author;
            this.score = post.score;
            this.source = post.source;
            this.file_size = post.file_size;
            this.file_ext = post.file_ext;
            this.file_url = post.file_url;
            this.preview_url = post.preview_url;
            this.preview_width = post.preview_width;
            this.preview_height = post.preview_height;
            this.sample_url = post.sample_url;
            this.sample_width = post.sample_width;
            this.sample_height = post.sample_height;
            this.sample_file_size = post.sample_file_size;
            this.jpeg_url = post.jpeg_url;
            this.jpeg_width = post.jpeg_width;
            this.jpeg_height = post.jpeg_height;
            this.jpeg_file_size = post.jpeg_file_size;
            this.rating = post.rating;
            this.status = post.status;
            this.width = post.width;
            this.height = post.height;
        }

        public MoebooruPost(MoebooruPost post) {
            this.post_key = post.post_key;
            this.id = post.id;
            this.tags = post.tags;
            this.author = post.author;
            this.score = post.score;
            this.source = post.source;
            this.file_size = post.file_size;
            this.file_ext = post.file_ext;
            this.file_url = post.file_url;
            this.preview_url = post.preview_url;
            this.preview_width = post.preview_width;
            this.preview_height = post.preview_height;
            this.sample_url = post.sample_url;
            this.sample_width = post.sample_width;
            this.sample_height = post.sample_height;
            this.sample_file_size = post.sample_file_size;
            this.jpeg_url = post.jpeg_url;
            this.jpeg_width = post.jpeg_width;
            this.jpeg_height = post.jpeg_height;
            this.jpeg_file_size = post.jpeg_file_size;
            this.rating = post.rating;
            this.status = post.status;
            this.width = post.width;
            this.height = post.height;
        }

        /**
         * Gives the same result as the copy constructor; Pool uses this method to deep-copy its
         * post list.
         */
        public MoebooruPost clone() {
            MoebooruPost post = new MoebooruPost();
            post.post_key = this.post_key;
            post.id = this.id;
            post.tags = this.tags;
            post.author = this.author;
            post.score = this.score;
            post.source = this.source;
            post.file_size = this.file_size;
            post.file_ext = this.file_ext;
            post.file_url = this.file_url;
            post.preview_url = this.preview_url;
            post.preview_width = this.preview_width;
            post.preview_height = this.preview_height;
            post.sample_url = this.sample_url;
            post.sample_width = this.sample_width;
            post.sample_height = this.sample_height;
            post.sample_file_size = this.sample_file_size;
            post.jpeg_url = this.jpeg_url;
            post.jpeg_width = this.jpeg_width;
            post.jpeg_height = this.jpeg_height;
            post.jpeg_file_size = this.jpeg_file_size;
            post.rating = this.rating;
            post.status = this.status;
            post.width = this.width;
            post.height = this.height;
            return post;
        }

        /**
         * Width over height as a double; a zero height gives Infinity or NaN, which fail both cell
         * checks.
         */
        public double getRatios() {
            return (double)width / (double)height;
        }

        /**
         * Narrower than the app API work's range: ratios 1.4 to 1.8 inclusive. 1600 by 1000 (1.6)
         * qualifies, but 2000 by 1000 (2.0) does not.
         */
        public boolean validForHorizontalCell() {
            return getRatios() <= 1.8 && getRatios() >= 1.4;
        }

        /**
         * Ratios 0.4 to 0.8 inclusive: 500 by 1000 gives 0.5 and qualifies, while 300 by 1000
         * gives 0.3 and does not.
         */
        public boolean validForVerticalCell() {
            return getRatios() >= 0.4 && getRatios() <= 0.8;
        }

        /**
         * Prefixes "#" and turns each space into " #", so "a b" gives "#a #b". Two spaces in a row
         * yield a lone "#", and a null tags string gives "#null".
         */
        public String formatted_tags() {
            return ("#" + tags).replaceAll(" ", " #");
        }
    }

    public static class FlagDetail implements Serializable {
        public int post_id;
        public String flagged_by;
        public String reason;
        public String user_id;
        public String created_at;
    }

    /**
     * One page of posts plus a position, which this class stores but never changes.
     */
    public static class FeedResponse {
        public List<MoebooruPost> listPosts;
        public int position;

        /**
         * Keeps the given list itself, so filterPost removes posts from the caller's list too.
         */
        public FeedResponse(List<MoebooruPost> listPosts, int position) {
            this.listPosts = listPosts;
            this.position = position;
        }

        /**
         * Removes a post if GlobalConstant.FILTER_TAG.indexOf finds any of its space-separated
         * tags, or if GlobalVariable.FILTER_RATING or FILTER_STATUS contains its rating or status.
         * Because those lists are global, the result depends on their contents at call time. A
         * null list does nothing, and a post with null tags throws NullPointerException.
         */
        public void filterPost() {
            if (listPosts == null) {
                return;
            }
            for (int i = 0; i < listPosts.size(); i++) {
                MoebooruPost post = listPosts.get(i);
                String[] tags = post.tags.split(" ");
                boolean allowed = true;
                for (int j = 0; j < tags.length; j++) {
                    if (GlobalConstant.FILTER_TAG.indexOf(tags[j]) >= 0) {
                        allowed = false;
                        break;
                    }
                }

                if (!allowed || (GlobalVariable.FILTER_RATING.indexOf(post.rating) >= 0) || (GlobalVariable.FILTER_STATUS.indexOf(post.status) >= 0)) {
                    // Step back so the post shifted into slot i is checked next; posts [blocked,
                    // blocked, ok] thus leave [ok] instead of skipping the second blocked one.
                    listPosts.remove(i);
                    i--;
                }
            }
        }
    }
}
