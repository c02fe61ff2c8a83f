package hd.video.player.api;

import hd.video.player.model.ArticleResponse;
import hd.video.player.model.RelatedArticlesResponse;
import hd.video.player.model.StreamResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("/api/237/stream")
    Call<StreamResponse> getTopStream();

    @GET("/api/237/stream")
    Call<StreamResponse> getCategoryStream(@Query("category") String category);

    @GET("/api/237/article/info")
    Call<RelatedArticlesResponse> getRelatedArticles(@Query("group_id") String groupId,
                                                     @Query("item_id") String itemId,
                                                     @Query("aggr_type") int aggrType,
                                                     @Query("context") int context);

    @GET("/api/237/article/content/1/{groupId}/{itemId}/0")
    Call<ArticleResponse> getArticle(@Path("groupId") String groupId,
                                     @Path("itemId") String itemId);

}
