/*
 * Shows one category's article stream and loads it from the API into a StreamAdapter. A top sync
 * comes from the try-again button, a swipe, a CategorySelectedEvent for this category or, for the
 * default category, view creation; a bottom sync comes from scrolling to the last row. Both go
 * through sync, which syncActive limits to one request at a time and which retries a failed
 * request once before showing a toast. The host activity must implement StreamAdapter.Callback,
 * captured in onAttach and handed to the adapter in onCreateView.
 */
package hd.video.player.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hd.video.player.App;
import hd.video.player.AppConfig;
import hd.video.player.R;
import hd.video.player.api.ApiClient;
import hd.video.player.api.ApiInterface;
import hd.video.player.events.CategorySelectedEvent;
import hd.video.player.model.Article;
import hd.video.player.model.Category;
import hd.video.player.model.StreamResponse;
import hd.video.player.ui.adapters.StreamAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StreamFragment extends Fragment {
    private static final String TAG = "StreamFragment";

    public static final String ARG_CATEGORY = "arg_category";

    /**
     * True from the start of sync until its response or failure arrives; attemptCount is 0 or 1
     * and records whether the current request is already a retry.
     */
    protected final AtomicBoolean syncActive = new AtomicBoolean(false);
    protected final AtomicInteger attemptCount = new AtomicInteger();

    protected StreamAdapter.Callback callback;
    protected Category category;
    protected RecyclerView list;
    protected StreamAdapter adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected TextView message;
    protected ProgressBar progress;
    protected Button tryAgain;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callback fails at attach time with a clearer message.
            callback = (StreamAdapter.Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement StreamAdapter.Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a Category under ARG_CATEGORY.
        category = (Category) getArguments().getSerializable(ARG_CATEGORY);
        try {
            // Registration is what delivers onCategorySelectedEvent; a failure is logged instead
            // of crashing, and onDestroy undoes it.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to register event listeners!", t);
        }
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to unregister event listeners!", t);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stream, container, false);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        message = (TextView) view.findViewById(R.id.message);
        tryAgain = (Button) view.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the error views stay and a toast explains why; online, a top sync
                // starts.
                if (isOffline()) {
                    progress.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                    tryAgain.setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), R.string.label_no_internet, Toast.LENGTH_SHORT).show();
                } else {
                    maybeSyncTop();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When maybeSyncTop declines, because a sync is running or the device is offline,
                // this swipe started no request, so its spinner is stopped here.
                if (!maybeSyncTop()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        list = (RecyclerView) view.findViewById(R.id.list);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Forwards to the fragment's own method, which reacts only when scrolling stops.
                StreamFragment.this.onScrollStateChanged(newState);
            }
        });

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // true adds the spinner row after the articles, and that row is the last position the
        // scroll check looks for.
        adapter = new StreamAdapter(callback, true);
        list.setAdapter(adapter);

        // Only the default category syncs on creation, matched by reference with ==; other
        // categories wait for a CategorySelectedEvent.
        if (isOffline()) {
            progress.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            tryAgain.setVisibility(View.VISIBLE);
        } else if (category == AppConfig.DEFAULT_CATEGORY) {
            maybeSyncTop();
        }


        return view;
    }

    public void onScrollStateChanged(int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Paging starts when scrolling settles with the last position visible: 20 articles
            // give 21 rows, so position 20 triggers it. An empty adapter reports 0 rows and is
            // skipped.
            int lastVisiblePos = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
            int itemCount = adapter.getItemCount();
            if (itemCount > 0 && lastVisiblePos == itemCount - 1) {
                maybeSyncBottom();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCategorySelectedEvent(CategorySelectedEvent event) {
        // Compared by reference, so the event must carry the same Category instance this fragment
        // received.
        if (event.category == category) {
            maybeSyncTop();
        }
    }

    private boolean isOffline() {
        final ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means there is no active network, or one that is neither connected nor
        // connecting.
        return cm.getActiveNetworkInfo() == null
                || !cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Returns true only when it started a request; a running sync or no network makes it a no-op.
     */
    private boolean maybeSyncTop() {
        boolean result = false;
        if (!syncActive.get() && !isOffline()) {
            sync(true);
            result = true;
        }
        return result;
    }

    /**
     * The same guard as maybeSyncTop, but the new articles go below the current ones.
     */
    private boolean maybeSyncBottom() {
        boolean result = false;
        if (!syncActive.get() && !isOffline()) {
            sync(false);
            result = true;
        }
        return result;
    }

    /**
     * Runs on both response and failure, before the result is handled, releasing the guard and
     * hiding both spinners.
     */
    private void onSyncFinished() {
        syncActive.set(false);
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void sync(final boolean top) {
        syncActive.set(true);

        // The pull-to-refresh spinner shows only for top syncs; the centred progress bar shows
        // only while nothing is listed yet.
        if (!swipeRefreshLayout.isRefreshing() && top) {
            swipeRefreshLayout.setRefreshing(true);
        }
        message.setVisibility(View.GONE);
        tryAgain.setVisibility(View.GONE);
        if (adapter.getItemCount() == 0) {
            progress.setVisibility(View.VISIBLE);
        }

        // A service is built on every sync; Category.TOP has its own endpoint, and any other
        // category sends its id as a string.
        final ApiInterface apiService =
                ApiClient.getClient(App.getInstance(), true)
                        .create(ApiInterface.class);

        final Call<StreamResponse> call;

        if (category == Category.TOP) {
            call = apiService.getTopStream();
        } else {
            call = apiService.getCategoryStream(String.valueOf(category.getId()));
        }

        call.enqueue(new Callback<StreamResponse>() {
            @Override
            public void onResponse(Call<StreamResponse> call, Response<StreamResponse> response) {
                onSyncFinished();
                // Any response resets the retry counter. Retrofit gives a null body for non-2xx
                // responses, so those add nothing and show no error, as does a body without data.
                attemptCount.set(0);

                // on valid data
                if (response.body() != null && response.body().getData() != null) {
                    List<Article> items = response.body().getData().getItems();
                    // top decides whether the batch is put above the current items (refresh) or
                    // below them (paging); the adapter drops ids it already holds.
                    adapter.addArticles(items, top);
                }
            }

            @Override
            public void onFailure(Call<StreamResponse> call, Throwable t) {
                // Log error here since request failed
                onSyncFinished();
                Log.e(TAG, "Failed to retrieve data from service!", t);
                // Once the screen is left there is no context for the toast, and nothing to retry for.
                if (!isAdded()) {
                    return;
                }

                // A first failure marks the retry and resends in the same direction; a second
                // resets the counter and shows a toast. Two failures in a row go 0 to 1 with a
                // retry, then 1 to 0 with the toast.
                if (attemptCount.get() == 0) {
                    attemptCount.set(1);
                    Log.e(TAG, "Retrying...", t);
                    sync(top);
                } else {
                    attemptCount.set(0);
                    Toast.makeText(getContext(), R.string.error_api_call, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
