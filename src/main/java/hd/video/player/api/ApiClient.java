package hd.video.player.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hd.video.player.App;
import hd.video.player.AppConfig;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.HashSet;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static final String BASE_URL = "http://i.isnssdk.com/";
    private static Retrofit retrofit = null;

    //Returns a Retrofit instance for making API requests; the one adding the fake fields is cached.
    public static Retrofit getClient(Context context, boolean addFakeFields) {
        if (addFakeFields) {
            if (retrofit == null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(new UserAgentInterceptor(AppConfig.USER_AGENT))
                        .addInterceptor(new AddCookiesInterceptor(prefs))
                        .addInterceptor(new ReceivedCookiesInterceptor(prefs))
                        .addInterceptor(new FakeFieldsInterceptor())
                        .build();
                retrofit = new Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
            }
            return retrofit;
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Show Request and Response
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .addInterceptor(new UserAgentInterceptor(AppConfig.USER_AGENT))
                    .addInterceptor(new AddCookiesInterceptor(prefs))
                    .addInterceptor(new ReceivedCookiesInterceptor(prefs))
                    .build();
            return new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }

    }


    public static class ReceivedCookiesInterceptor implements Interceptor {
        private SharedPreferences prefs;

        ReceivedCookiesInterceptor(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());

            if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                HashSet<String> cookies = new HashSet<>();

                for (String header : originalResponse.headers("Set-Cookie")) {
                    List<HttpCookie> cookiesList = HttpCookie.parse(header);
                    for (HttpCookie aCookie : cookiesList) {
                        cookies.add(aCookie.getName() + "=" + aCookie.getValue());
                    }
                }
                prefs.edit()
                        .putStringSet(AppConfig.PREF_COOKIES, cookies)
                        .commit();
            }

            return originalResponse;
        }
    }

    public static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;


        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originRequest = chain.request();
            Request requestWithUserAgent = originRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Accept", "text/html,application/xhtml+xml," +
                            "application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .header("Cache-Control", "max-age=0")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class AddCookiesInterceptor implements Interceptor {
        private SharedPreferences prefs;


        AddCookiesInterceptor(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("Cookie", "sid=" + App.getConfig().getSID());
            return chain.proceed(builder.build());
        }
    }

    // Appends the device and app query parameters the API expects.
    public static class FakeFieldsInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originRequest = chain.request();

            HttpUrl originalHttpUrl = originRequest.url();

            HttpUrl.Builder builder = originalHttpUrl.newBuilder()
                    .addQueryParameter("count", "20")
                    .addQueryParameter("fb_large_ad", "0")
                    .addQueryParameter("fb_small_ad", "0")
                    .addQueryParameter("loc_mode", "7")
                    .addQueryParameter("ac", "WIFI")
                    .addQueryParameter("channel", "gb")
                    .addQueryParameter("app_version", "2.3.7")
                    .addQueryParameter("device_platform", "android")
                    .addQueryParameter("os", "android")
                    .addQueryParameter("os_api", "23")
                    .addQueryParameter("os_version", "6.0.1")
                    .addQueryParameter("tz_offset", "0")
                    .addQueryParameter("sys_language", "en")
                    .addQueryParameter("sys_region", "US")
                    .addQueryParameter("language", "en")
                    .addQueryParameter("region", "US")
                    .addQueryParameter("sim_region", "US")
                    .addQueryParameter("youtube", "1")
                    .addQueryParameter("original_channel", "gp");

            Request.Builder requestBuilder = originRequest.newBuilder()
                    .url(builder.build())
                    .method(originRequest.method(), originRequest.body());
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }
}
