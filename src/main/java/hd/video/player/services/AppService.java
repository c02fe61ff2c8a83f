package hd.video.player.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import hd.video.player.App;
import hd.video.player.api.ApiClient;
import hd.video.player.api.ApiInterface;
import hd.video.player.model.Article;
import hd.video.player.model.StreamResponse;

import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppService extends IntentService {

    public static final String ACTION_PUSH_NOTIFICATION = "action_push";

    public AppService() {
        super("AppService");
    }

    public static void pushNotification(Context context) {
        Intent i = new Intent(context, AppService.class);
        i.setAction(ACTION_PUSH_NOTIFICATION);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_PUSH_NOTIFICATION)) {
                    pushNotification();
                }
            }
        }
    }

    private void pushNotification() {
        ApiInterface apiService =
                ApiClient.getClient(App.getInstance(), true).create(ApiInterface.class);
        Call<StreamResponse> call = apiService.getTopStream();
        call.enqueue(new Callback<StreamResponse>() {
            @Override
            public void onResponse(Call<StreamResponse> call, Response<StreamResponse> response) {
                StreamResponse body = response.body();
                if (body == null) {
                    return;
                }
                List<Article> items = body.getData().getItems();
                if (items.size() > 0) {
                    Random rnd = new Random();
                    Article selectedArticle;
                    int attemptCount = 0;
                    // Pick random articles until one with a list style is found or enough attempts are made
                    do {
                        selectedArticle = items.get(rnd.nextInt(items.size()));
                        attemptCount++;
                    }
                    while (
                            (selectedArticle == null || selectedArticle.getListStyle() == 0)
                                    && attemptCount < items.size()
                            );

                    if (selectedArticle != null && selectedArticle.getListStyle() != 0) {
                        App.getInstance().pushNewArticleNotification(selectedArticle);
                    }
                }
            }

            @Override
            public void onFailure(Call<StreamResponse> call, Throwable t) {
            }
        });
    }
}
