/*
 * Drives one real category-stream call through ApiClient against the local TestServer, then checks
 * what the request carried and what the client kept afterwards. It checks the API host the call
 * was aimed at, the user agent, a sid cookie built from the app config and the fixed query
 * parameters. It also checks that the session cookie from the answer was stored in the default
 * shared preferences.
 */
package hd.video.player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import hd.video.player.App;
import hd.video.player.AppConfig;
import hd.video.player.TestServer;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void callCarriesIdentityAndSavesCookies() throws Exception {
        TestServer server = new TestServer();
        server.on("/api/237/stream", new MockResponse().setBody("{\"data\":{\"items\":[]}}")
                .addHeader("Set-Cookie", "session=abc; Path=/"));
        try {
            // Only the category "13" is passed in; count, device platform and channel, checked
            // below, are added by the client itself.
            ApiClient.getClient(App.getInstance(), true).create(ApiInterface.class).getCategoryStream("13").execute();
        } finally {
            server.close();
        }

        RecordedRequest request = server.requests.get(0);
        // The host is read from TestServer.target rather than the recorded request's own URL, so
        // it is the API host the client addressed and not the mock server.
        HttpUrl url = TestServer.target(request);
        assertEquals("i.isnssdk.com", url.host());
        assertEquals(AppConfig.USER_AGENT, request.getHeader("User-Agent"));
        assertEquals("sid=" + App.getConfig().getSID(), request.getHeader("Cookie"));
        assertTrue(App.getConfig().getSID().startsWith("SID_PLACEHOLDER_"));
        assertEquals("13", url.queryParameter("category"));
        assertEquals("20", url.queryParameter("count"));
        assertEquals("android", url.queryParameter("device_platform"));
        assertEquals("gp", url.queryParameter("original_channel"));
        // The Set-Cookie value from the answer must be kept in the stored set exactly as it came.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getStringSet(AppConfig.PREF_COOKIES, null).contains("session=abc"));
    }
}
