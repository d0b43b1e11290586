/*
 * Flat copy of a post record. One constructor copies each field from a Post.MoebooruPost one by
 * one, and the other leaves every field at its default. Two helpers turn the author and tags into
 * display text. Adding a field here means adding its assignment to the copying constructor too.
 */
package telvera;

import pojo.Post;

public class PostData {
    public String post_key;

    public int id;

    public String tags;

    public String author;

    public int score;

    public String source;

    public int file_size;

    public String file_ext;

    public String file_url;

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

    /**
     * Leaves strings null and numbers 0.
     */
    public PostData() {

    }

    /**
     * String fields end up sharing the source post's references, and the ints are copied by value.
     */
    public PostData(Post.MoebooruPost post) {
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
     * A null author yields "uploaded by: null".
     */
    public String formatted_author() {
        return "uploaded by: " + this.author;
    }

    /**
     * Prefixes "#" and turns each single space into " #", so "cat sky" becomes "#cat #sky". Two
     * spaces give "#a # #b", empty tags give "#", and null gives "#null".
     */
    public String formatted_tags() { return ("#" + this.tags).replaceAll(" "," #"); }
}
