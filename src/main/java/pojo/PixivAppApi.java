/*
 * Models the app API's JSON replies and the string constants used with it. PixivAAResponse carries
 * a page of PixivAAWork items; it can take over another reply's list or drop works below a
 * bookmark count. Each work can test its width-to-height ratio against the horizontal and vertical
 * cell ranges. It can also copy itself through the clone methods of its image, user and tag
 * holders. Constant classes give string codes for ranking mode, search duration, search target,
 * sort order and work type, and int codes for placeholder types.
 */
package pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PixivAppApi {
    /**
     * These ranking mode codes differ from the strings in PixivWebApi.PixivWebRankingMode, so the
     * two sets are not interchangeable.
     */
    public static class PixivAARankingMode {
        public static String DAILY = "day";
        public static String WEEKLY = "week";
        public static String MONTHLY = "month";
        public static String POPULAR_MALE = "day_male";
        public static String POPULAR_FEMALE = "day_female";
        public static String ORIGINAL = "week_original";
        public static String ROOKIE = "week_rookie";
    }

    public static class PixivAASearchDuration {
        public static String WITHIN_LAST_DAY = "within_last_day";
        public static String WITHIN_LAST_WEEK = "within_last_week";
        public static String WITHIN_LAST_MONTH = "within_last_month";
    }

    public static class PixivAASearchTarget {
        public static String PARTIAL_MATCH_FOR_TAGS = "partial_match_for_tags";
        public static String EXACT_MATCH_FOR_TAGS = "exact_match_for_tags";
        public static String TITLE_AND_CAPTION = "title_and_caption";
    }

    public static class PixivAASearchSort {
        public static String DATE_ASC = "date_asc";
        public static String DATE_DESC = "date_desc";
    }

    public static class PixivAAWorkType {
        public static String ILLUST = "illust";
        public static String MANGA = "manga";
    }

    public static class PixivAAUserInfo {
        public String comment;
        public int id;
        public String name;
    }

    /**
     * Declared without static, so Java code outside PixivAppApi needs an enclosing PixivAppApi
     * instance to create one. PixivAAUserWorkspace is declared the same way.
     */
    public class PixivAAUserProfile {
        public String gender;
        public String birth;
        public String region;
    }

    public class PixivAAUserWorkspace {
        public String comment;
        public String workspace_image_url;
        public String tool;
        public String desktop;
        public String desk;
        public String chair;
        public String monitor;
        public String mouse;
        public String music;
        public String pc;
        public String scanner;
        public String printer;
        public String tablet;
    }

    public static class PixivAAUserDetail {
        public PixivAAUserInfo user;
        public PixivAAUserProfile profile;
    }

    public static class PixivAAUserPreviewResponse {
        public ArrayList<PixivAAUserPreview> user_previews;
        public String next_url;
    }

    public static class PixivAAUserPreview {
        public PixivAAUser user;
        // AA Works
        public ArrayList<PixivAAWork> illusts;
        public boolean is_muted;
    }

    /**
     * One page of works plus next_url. position is never set by the constructors or by copyShadow,
     * so it stays 0 until a caller assigns it.
     */
    public static class PixivAAResponse implements Serializable {
        public List<PixivAAWork> illusts;
        public String next_url;
        public int position;

        /**
         * Starts with an empty list, so filterByRating and callers can use illusts without a null
         * check.
         */
        public PixivAAResponse() {
            illusts = new ArrayList<PixivAAWork>();
            next_url = null;
        }

        /**
         * Keeps the caller's list itself, so later removals by filterByRating also change that
         * list.
         */
        public PixivAAResponse(ArrayList<PixivAAWork> illusts) {
            this.illusts = illusts;
            this.next_url = null;
        }

        /**
         * Takes over the other reply's list reference and next_url, so both replies then share one
         * list; position keeps its old value.
         */
        public void copyShadow(PixivAAResponse response) {
            illusts = response.illusts;
            next_url = response.next_url;
        }

        /**
         * Removes in place every work whose total_bookmarks is below min. After each removal, i
         * steps back so the element shifted into slot i is checked. Bookmarks [5, 50, 3] with min
         * 10 leave [50]; a min of 0 or less removes nothing, since counts are not negative in that
         * case.
         */
        public void filterByRating(int min) {
            for (int i = 0; i < illusts.size(); i++) {
                PixivAAWork illust = illusts.get(i);
                if (illust.total_bookmarks < min) {
                    illusts.remove(i);
                    i--;
                    continue;
                }
            }
        }
    }

    public static class PixivAAWork implements Serializable {
        public int id;
        public String title;
        public String type;     // PixivAAWorkType
        public PixivAAImage image_urls;
        public String caption;
        public PixivAAUser user;
        public PixivAATag[] tags;
        public List<String> tools;
        public int page_count; // if page_count > 1, use metadata to get it
        public int width;
        public int height;
        // when page_count == 1, reference meta_single_page
        public PixivMetaSinglePage meta_single_page;
        // when page_count > 1, reference meta_pages to get image url
        public List<PixivAAImageHolder> meta_pages;
        public int total_view;
        public int total_bookmarks;
        public boolean is_bookmarked;
        public boolean visible;

        /**
         * Defaults to false and is carried over by clone.
         */
        public boolean isSpecialCell = false;

        /**
         * Width over height as a double. A zero height gives Infinity, or NaN when width is also
         * zero, and both fail every cell range check below.
         */
        public double getRatios() {
            return (double)width / (double)height;
        }

        /**
         * True for ratios from 1.35 to 2.5 inclusive: 2000 by 1000 gives 2.0 and qualifies, while
         * 1000 by 1000 gives 1.0 and does not.
         */
        public boolean validForHorizontalCell() {
            return getRatios() >= 1.35 && getRatios() <= 2.5;
        }

        /**
         * True for ratios from 0.2 to 0.8 inclusive; for example, 600 by 1000 gives 0.6. A square
         * work fits neither this range nor the horizontal one.
         */
        public boolean validForVerticalCell() {
            return getRatios() >= 0.2 && getRatios() <= 0.8;
        }

        /**
         * Builds a copy whose image_urls, user, tags and meta_single_page come from their own
         * clone methods, so each of these must be non-null, as must tools and meta_pages. The
         * tools and meta_pages lists are new lists that hold the same String and
         * PixivAAImageHolder objects, so the holders are shared with the original.
         */
        public PixivAAWork clone() {
            PixivAAWork work = new PixivAAWork();
            work.id = id;
            work.title = title;
            work.type = type;
            work.image_urls = image_urls.clone();
            work.caption = caption;
            work.user = user.clone();
            work.tags = new PixivAATag[tags.length];
            for (int i = 0; i < tags.length; i++) {
                work.tags[i] = tags[i].clone();
            }
            work.tools = new ArrayList<String>(tools);
            work.page_count = page_count;
            work.width = width;
            work.height = height;
            work.meta_single_page = meta_single_page.clone();
            work.meta_pages = new ArrayList<PixivAAImageHolder>(meta_pages);
            work.total_view = total_view;
            work.total_bookmarks = total_bookmarks;
            work.visible = visible;
            work.isSpecialCell = isSpecialCell;
            work.is_bookmarked = is_bookmarked;

            return work;
        }

        /**
         * Joins tag names as "#name" with three spaces between them: tags a and b give "#a   #b".
         * No tags give an empty string; a null tags array throws NullPointerException.
         */
        public String formatted_tags() {
            String s = "";
            for (int i = 0; i < tags.length; i++) {
                if (i > 0) {
                    s += "   ";
                }
                s += "#" + tags[i].name;
            }
            return s;
        }
    }

    public static class PixivAAProfile implements Serializable {
    }

    public static class PixivAAImageHolder implements Serializable {
        public PixivAAImage image_urls;

        /**
         * Needs a non-null image_urls, which it copies through PixivAAImage.clone.
         */
        public PixivAAImageHolder clone() {
            PixivAAImageHolder holder = new PixivAAImageHolder();
            holder.image_urls = image_urls.clone();
            return holder;
        }
    }

    public static class PixivAAImage implements Serializable {
        public String square_medium;
        public String medium;
        public String large;
        public String original;

        public PixivAAImage clone() {
            PixivAAImage image = new PixivAAImage();
            image.medium = medium;
            image.large = large;
            image.square_medium = square_medium;
            image.original = original;
            return image;
        }
    }

    public static class PixivMetaSinglePage implements Serializable {
        public String original_image_url;

        public PixivMetaSinglePage clone() {
            PixivMetaSinglePage page = new PixivMetaSinglePage();
            page.original_image_url = original_image_url;
            return page;
        }
    }

    public static class PixivAAUser implements Serializable {
        public long id;
        public String name;
        public String account;
        public PixivAAProfileImage profile_image_urls;
        public boolean is_followed;

        public PixivAAUser() {}

        /**
         * Adapts a FavoritePixivUser: id, name and account are copied, and its profileImage
         * becomes the medium address of a new profile image holder. is_followed stays false.
         */
        public PixivAAUser(FavoritePixivUser u) {
            id = u.id;
            name = u.name;
            account = u.account;
            profile_image_urls = new PixivAAProfileImage();
            profile_image_urls.medium = u.profileImage;
        }

        /**
         * Needs a non-null profile_image_urls. The FavoritePixivUser constructor always supplies
         * one; the no-argument constructor does not.
         */
        public PixivAAUser clone() {
            PixivAAUser user = new PixivAAUser();
            user.id = id;
            user.name = name;
            user.account = account;
            user.profile_image_urls = profile_image_urls.clone();
            user.is_followed = is_followed;
            return user;
        }
    }

    public static class PixivAAUserStat implements Serializable {
    }

    public static class PixivAAProfileImage implements Serializable {
        public String medium;

        public PixivAAProfileImage clone() {
            PixivAAProfileImage image = new PixivAAProfileImage();
            image.medium = medium;
            return image;
        }
    }

    public static class PixivAATag implements Serializable {
        public String name;

        public  PixivAATag clone() {
            PixivAATag tag = new PixivAATag();
            tag.name = name;
            return tag;
        }
    }

    public static class PlaceHolderType {
        /**
         * Codes 1, 2 and 3 for square, full and no-image placeholders.
         */
        public static int SQUARE_IMAGE = 1;
        public static int FULL_IMAGE = 2;
        public static int NONE_IMAGE = 3;
    }
}
