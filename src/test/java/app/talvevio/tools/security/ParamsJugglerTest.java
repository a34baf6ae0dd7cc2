package app.talvevio.tools.security;

import static org.junit.Assert.assertEquals;

import app.talvevio.TestSupport;
import app.talvevio.tools.AppID;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ParamsJugglerTest {

    /** Names and junk are picked at random: every pick must reach the server as its own field, decoded. */
    @Test
    public void everyJuggledNameDecodesToItsField() throws Exception {
        TestSupport.freshServer();
        Map<String, String> reg = new HashMap<>(Map.of("id", "a1b2-c3", "name", "Anna", "email", "anna@example.org",
                "password", "pa ss+/=", "isparent", "true", "device", AppID.getDeviceName(),
                "android", AppID.getAndroidVersion(), "lang", Locale.getDefault().getLanguage()));
        Map<String, String> byCode = new HashMap<>(reg);
        byCode.keySet().removeAll(List.of("email", "password", "isparent"));
        byCode.put("code", "QWE123");
        for (int i = 0; i < 100; i++) {
            assertEquals(reg, send(ParamsJuggler.juggleRegParams("a1b2-c3", "Anna", "anna@example.org", "pa ss+/=", "true")));
            assertEquals(byCode, send(ParamsJuggler.juggleRegByInviteParams("a1b2-c3", "Anna", "QWE123")));
            assertEquals(Map.of("id", "a1b2-c3", "token", "kcfcm:t0k"), send(ParamsJuggler.juggleGcmRegParams("a1b2-c3", "kcfcm:t0k")));
        }
    }

    private static Map<String, String> send(RequestParams params) throws Exception {
        String url = AsyncHttpClient.getUrlWithQueryString(true, "http://s4.tracker-host.example//probe", params);
        ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        return StubServer.last("/probe").fields;
    }
}
