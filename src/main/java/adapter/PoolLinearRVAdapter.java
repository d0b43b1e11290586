/*
 * Shows a vertical list of Moebooru pools, each row with name, description, a post count and a
 * cover image. The first bind of a pool marks it fetched and starts a background task that asks
 * RestApiManager for the pool's posts. The result is filtered by the global rating and status
 * filters, and then either the row is filled in or the pool is dropped from the shared list. Later
 * binds reuse the stored posts. The activity is held only weakly, so every click and async
 * callback first checks that it is still alive.
 */
package adapter;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalVariable;

import helper.PoolFetchedCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;

import pojo.Pool;

public class PoolLinearRVAdapter extends RecyclerView.Adapter<PoolLinearRVAdapter.ViewHolder> {
    /**
     * Shared with the fetch callbacks, which remove entries from it, so a pool's index can shift
     * between bind time and callback time.
     */
    List<Pool.MoebooruPool> listPools;
    LayoutInflater inflater;
    String currentNetwork;
    DisplayMetrics displayMetrics;
    WeakReference<FeedActivity> feedActivityWeakReference;

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * The activity must be non-null here because its resources and inflater are read at once;
     * afterwards only a weak reference to it is kept.
     */
    public PoolLinearRVAdapter(List<Pool.MoebooruPool> listPools, FeedActivity activity, String currentNetwork) {
        this.listPools = listPools;
        this.currentNetwork = currentNetwork;
        feedActivityWeakReference = new WeakReference<>(activity);
        displayMetrics = activity.getResources().getDisplayMetrics();
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public PoolLinearRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.pool_recyclerview_linear_item, parent, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set to the bound pool in onBindViewHolder, so a click reads whichever
                // pool the row currently shows.
                Pool.MoebooruPool pool = (Pool.MoebooruPool) v.getTag();
                FeedActivity feedActivity = feedActivityWeakReference.get();
                // fetched_post becomes true when the fetch is started, not when it completes, so a
                // row is clickable from its first bind on, even while the request is still
                // running.
                if (feedActivity != null && pool.fetched_post )
                    feedActivity.routeToFeedTagFromPool(pool);
            }
        });
        return new PoolLinearRVAdapter.ViewHolder(v);
    }

    /**
     * Fetches one pool's detail off the main thread and hands the result to the callback on the
     * main thread. Being static, it holds no implicit reference to the adapter.
     */
    static class getPoolDetailTask extends AsyncTask<Void, Void, Pool.MoebooruPool> {
        PoolFetchedCallback poolFetchedCallback;

        String network;
        int poolId;



        public getPoolDetailTask(int poolId, String network ,PoolFetchedCallback poolFetchedCallback) {
            this.poolFetchedCallback = poolFetchedCallback;
            this.poolId = poolId;
            this.network = network;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pool.MoebooruPool doInBackground(Void... params) {
            // A null result is treated by the callback in onBindViewHolder as a failed request.
            return RestApiManager.sharedInstance.getPoolDetail(network, poolId);
        }

        @Override
        protected void onPostExecute(Pool.MoebooruPool moebooruPoolDetail) {
            super.onPostExecute(moebooruPoolDetail);
            // onPostExecute runs on the UI thread, so the callback may touch views and call
            // notifyItemRemoved directly.
            poolFetchedCallback.onCompletion(moebooruPoolDetail);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        FeedActivity feedActivity = feedActivityWeakReference.get();
        if (feedActivity == null) {
            return;
        }
        // Records which position this holder was last bound to. The async callbacks compare it
        // with the position captured here to tell whether the holder has since been recycled for
        // another row.
        holder.position = position;
        Pool.MoebooruPool moebooruPool = listPools.get(position);

        // Weak references let a pending request finish without keeping the pool object or the row
        // view alive.
        final  WeakReference<Pool.MoebooruPool> moebooruPoolWeakReference = new WeakReference<Pool.MoebooruPool>(moebooruPool);
        final WeakReference<ViewHolder> viewHolderWeakReference = new WeakReference<>(holder);


        holder.poolNameTV.setText(moebooruPool.name);
        holder.postCountTV.setText("Post: ...");
        holder.descriptionTV.setText(moebooruPool.description);
        // The spinner stays visible until a cover image load finishes for this same position.
        holder.imageIndicator.setVisibility(View.VISIBLE);

        holder.poolIV.setTag(Integer.valueOf(position));
        holder.itemView.setTag(moebooruPool);

        //load default image

        Picasso.get().load(R.drawable.default_poster).into(holder.poolIV);



        // The flag is set before the task starts, so binding the same pool again while its request
        // is in flight does not start a second request.
        if (!moebooruPool.fetched_post) {

            moebooruPool.fetched_post = true;
            holder.postCountTV.setText("Post: ...");
            new getPoolDetailTask(moebooruPool.id, currentNetwork , new PoolFetchedCallback() {
                @Override
                public void onCompletion(Pool.MoebooruPool poolDetail) {
                    Pool.MoebooruPool currentMoebooruPool = moebooruPoolWeakReference.get();
                    //check if pool still alive
                    if (currentMoebooruPool == null) {
                        return;
                    }


                    ViewHolder viewHolder = viewHolderWeakReference.get();
                    if (viewHolder == null) {
                        return;
                    }

                    // A failed request removes the pool. Its index is looked up again by identity
                    // because earlier removals may have shifted it.
                    if (poolDetail == null) {
                        //remove if request error
                        int currentMoebooruPoolIndex= listPools.indexOf(currentMoebooruPool);
                        // indexOf returns -1 when the pool was already removed, so nothing is
                        // removed twice.
                        if (currentMoebooruPoolIndex >= 0) {
                            listPools.remove(currentMoebooruPoolIndex);
                            notifyItemRemoved(currentMoebooruPoolIndex);
                        }
                        return;
                    }

                    // The fetched posts replace the pool's list and are then filtered in place, so
                    // the count and cover below reflect only posts that pass the global filters.
                    currentMoebooruPool.posts = poolDetail.posts;
                    currentMoebooruPool.filterPosts(GlobalVariable.FILTER_RATING, GlobalVariable.FILTER_STATUS);
                    // The view is updated only if the holder still shows the position captured at
                    // bind time. For example, if the pool was bound at position 4 and the holder
                    // has since been rebound to 12, the row is left alone.
                    if (viewHolder.position == position) {
                        //currentPool and current position view equal, update view
                        if (currentMoebooruPool.posts.size() > 0) {

                            holder.postCountTV.setText("Post: " + currentMoebooruPool.posts.size());
                            FeedActivity feedActivity = feedActivityWeakReference.get();
                            if (feedActivity != null) {

                                // The first remaining post's preview becomes the cover, with the
                                // default poster shown until it loads.
                                Picasso.get().load(currentMoebooruPool.posts.get(0).preview_url)
                                        .placeholder(R.drawable.default_poster)
                                        .into(holder.poolIV, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                ViewHolder viewHolder = viewHolderWeakReference.get();
                                                if (viewHolder == null) {
                                                    return;
                                                }
                                                // The spinner is hidden on success and on error
                                                // alike, but only if the holder still shows this
                                                // row.
                                                if (viewHolder.position==position) {
                                                    viewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                ViewHolder viewHolder = viewHolderWeakReference.get();
                                                if (viewHolder == null) {
                                                    return;
                                                }
                                                if (viewHolder.position==position) {
                                                    viewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        });
                            }

                        } else {
                            //pool doesn't have any valid post to display, remove it
                            int indexForCurrentPool = listPools.indexOf(currentMoebooruPool);
                            // Only pools still present in the list are removed; -1 means another
                            // callback already took it out.
                            if (indexForCurrentPool >= 0) {
                                listPools.remove(indexForCurrentPool);
                                notifyItemRemoved(indexForCurrentPool);
                            }
                        }
                    } else {
                        //holder now shows another position; only remove the pool if it has no posts
                        if (currentMoebooruPool.posts.size() == 0) {
                            int indexForCurrentPool = listPools.indexOf(currentMoebooruPool);
                            if (indexForCurrentPool >= 0) {
                                listPools.remove(indexForCurrentPool);
                                notifyItemRemoved(indexForCurrentPool);
                            }
                        }

                    }

                }
            }).execute();
        } else {
            // Posts stay null while the first request is still in flight; in that case the row
            // keeps the placeholder text and default image.
            if (moebooruPool.posts != null) {
                holder.postCountTV.setText("Post: " +moebooruPool.posts.size());
                if (feedActivity != null) {

                    // Uses the posts stored by the earlier fetch, so no new request is made for
                    // this pool.
                    Picasso.get().load(moebooruPool.posts.get(0).preview_url)
                            .placeholder(R.drawable.default_poster)
                            .into(holder.poolIV, new Callback() {
                                @Override
                                public void onSuccess() {
                                    ViewHolder viewHolder = viewHolderWeakReference.get();
                                    if (viewHolder == null) {
                                        return;
                                    }
                                    if (viewHolder.position==position) {
                                        viewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    ViewHolder viewHolder = viewHolderWeakReference.get();
                                    if (viewHolder == null) {
                                        return;
                                    }
                                    if (viewHolder.position==position) {
                                        viewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                }

            }
        }


    }

    @Override
    public int getItemCount() {
        // A null list is reported as an empty list.
        return listPools == null ? 0 : listPools.size();
    }


    /**
     * Caches the row's child views. position is written on every bind and read by the async
     * callbacks to detect recycling.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView poolNameTV;
        public TextView descriptionTV;
        public ImageView poolIV;
        public TextView postCountTV;
        public int position;
        public View itemView;

        public AVLoadingIndicatorView imageIndicator;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            poolIV = view.findViewById(R.id.pool_image);
            poolNameTV = view.findViewById(R.id.pool_name);
            postCountTV = view.findViewById(R.id.pool_post_count);
            descriptionTV = view.findViewById(R.id.pool_description);
            imageIndicator = view.findViewById(R.id.loading_indicator);
        }
    }
}
