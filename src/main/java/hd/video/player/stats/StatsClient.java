/*
 * Builds one Retrofit instance for the stats server the first time it is asked for, with Gson
 * converting the answers. Every later caller gets that same instance.
 */
package hd.video.player.stats;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StatsClient {

    public static final String BASE_URL = "http://videoshare.example/";
    /**
     * TestServer reads this field by name through reflection to count the calls under way, so
     * renaming it breaks the tests.
     */
    private static Retrofit retrofit = null;

    //Returns the cached Retrofit instance for the stats server.
    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
