/*
 * Cuts a long list down to a window of items around a selected index and reports where the
 * selected item sits inside that window. The three methods run the same loop over pixiv
 * illustrations, Tenor results and feed posts, each with its own size limit from GlobalConstant.
 * Each pass adds the next item after the pivot at the end and the one before it at the front,
 * stopping when the limit is reached or both ends of the input are used up. Because a pass can add
 * two items, a window can end one item past the limit.
 */
package helper;

import global.GlobalConstant;

import java.util.ArrayList;
import java.util.List;

import pojo.PixivAppApi;
import pojo.Post;
import pojo.Tenor;

public class BundleHelper {
    public static PixivAppApi.PixivAAResponse trimPixivResponse(PixivAppApi.PixivAAResponse input,int position){
        // An empty input or a position past its end returns the input object itself, with its
        // position field untouched.
        if(input.illusts.size() == 0 || position >= input.illusts.size())
            return input;
        PixivAppApi.PixivAAResponse result = new PixivAppApi.PixivAAResponse();
        int threshold = GlobalConstant.PIXIV_RESPONSE_TRIM_THRESHOLD;
        int pivot = position;
        int result_pivot_position =0;
        // The selected item goes in first; each pass of the loop then reaches one step further out
        // on both sides.
        result.illusts.add(input.illusts.get(position));
        int i=1;
        // Example with 10 items, position 8 and a limit of 5: [8], then [7,8,9], then [6,7,8,9]
        // since index 10 is out of range, then [5,6,7,8,9], leaving the pivot position at 3.
        while (result.illusts.size() < threshold){
            boolean at_least_ok = false;
            if(pivot + i < input.illusts.size()) {
                result.illusts.add(input.illusts.get(pivot + i));
                at_least_ok = true;
            }
            if(pivot - i >= 0) {
                // Inserting at the front shifts the selected item one place right, which
                // result_pivot_position follows.
                result.illusts.add(0,input.illusts.get(pivot - i));
                result_pivot_position++;
                at_least_ok = true;
            }
            // Both sides are exhausted, so the whole input fits under the limit and is returned in
            // full.
            if(!at_least_ok)
                break;
            i++;
        }
        result.position = result_pivot_position;
        return result;
    }
    /**
     * Same windowing as trimPixivResponse, applied to Tenor results with their own limit.
     */
    public static Tenor.TenorSearchResponse trimTenorSearchResponse(Tenor.TenorSearchResponse input, int position){
        if(input.results.size() == 0 || position >= input.results.size())
            return input;
        Tenor.TenorSearchResponse result = new Tenor.TenorSearchResponse();
        int threshold = GlobalConstant.GIF_TENOR_RESPONSE_TRIM_THRESHOLD;
        int pivot = position;
        int result_pivot_position =0;
        result.results.add(input.results.get(position));
        int i=1;
        while (result.results.size() < threshold){
            boolean at_least_ok = false;
            if(pivot + i < input.results.size()) {
                result.results.add(input.results.get(pivot + i));
                at_least_ok = true;
            }
            if(pivot - i >= 0) {
                result.results.add(0,input.results.get(pivot - i));
                result_pivot_position++;
                at_least_ok = true;
            }
            if(!at_least_ok)
                break;
            i++;
        }
        result.position = result_pivot_position;
        return result;
    }
    /**
     * Same windowing over a plain list; here the out-of-range case wraps the given list and
     * position in a new FeedResponse.
     */
    public static Post.FeedResponse trimFeedResponse(List<Post.MoebooruPost> input, int position){
        if(input.size() == 0 || position >= input.size())
            return new Post.FeedResponse(input,position);
        List<Post.MoebooruPost>results = new ArrayList<>();
        int threshold = GlobalConstant.FEED_RESPONSE_TRIM_THRESHOLD;
        int pivot = position;
        int result_pivot_position =0;
        results.add(input.get(position));
        int i=1;
        while (results.size() < threshold){
            boolean at_least_ok = false;
            if(pivot + i < input.size()) {
                results.add(input.get(pivot + i));
                at_least_ok = true;
            }
            if(pivot - i >= 0) {
                results.add(0,input.get(pivot - i));
                result_pivot_position++;
                at_least_ok = true;
            }
            if(!at_least_ok)
                break;
            i++;
        }
        return new Post.FeedResponse(results,result_pivot_position);
    }
}
