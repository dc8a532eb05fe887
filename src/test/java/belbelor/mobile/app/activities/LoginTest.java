package belbelor.mobile.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import portal.Portal;

// Log in and the device's push sign-up, against the portal stand-in; the test does the WebView's part
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("belbelor", 0);
    private Portal portal;

    @Before
    public void startPortal() throws IOException {
        // Port 0 lets the system choose a free port; base holds the port that was chosen.
        this.portal = new Portal(0, "ann@acme.test", "secret");
        // LoginURL is stored without the trailing slash, in the same form the domain screens save
        // it.
        String loginUrl = this.portal.base.substring(0, this.portal.base.length() - 1);
        this.prefs.edit().putString("LoginURL", loginUrl).putString("Domain", "127").commit();
    }

    @After
    public void stopPortal() {
        this.portal.stop();
    }

    /**
     * When a form is given it is written as the body, which makes HttpURLConnection send a POST
     * instead of a GET. Reading the input stream throws an IOException on an error status such as
     * 401.
     */
    private static String fetch(String url, String authorization, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Does the WebView's part of a login: it posts the credentials to the page the activity
     * loaded, then hands the response to the HtmlViewer interface, as the page's script would.
     */
    private static ShadowWebView signIn(LoginActivity login, String password) throws IOException {
        ShadowWebView web = shadowOf(login.webView);
        String page = fetch(web.getLastLoadedUrl(), null, "email=ann%40acme.test&password=" + password);
        ((LoginActivity.MyJavaScriptInterface) web.getJavascriptInterface("HtmlViewer")).showHTML(page);
        return web;
    }

    @Test
    public void signInSavesSessionSignsUpDeviceAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowWebView web = signIn(login, "secret");
        // The activity loads the login page in mobile mode.
        assertEquals(this.portal.base + "login.aspx?mode=mobile", web.getLastLoadedUrl());

        String token = this.prefs.getString("Token", "");
        // The first token segment is the base64url claims. ExpDate must equal the exp claim, and
        // the trailing comma in the match stops a shorter number from matching as a prefix of a
        // longer one.
        String claims = new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8);
        assertTrue(claims.contains("\"exp\":" + this.prefs.getString("ExpDate", "") + ","));
        // Both the saved URL and Home's extra come from the return address on the signed-in page.
        assertEquals(this.portal.base + "home.aspx", this.prefs.getString("URL", null));
        assertTrue(this.prefs.getBoolean("IsLogin", false));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(token, home.getStringExtra("Token"));
        assertEquals(this.portal.base + "home.aspx", home.getStringExtra("URL"));
        assertTrue(login.isFinishing());

        // poll waits up to ten seconds, so a sign-up sent after Home opens still arrives; it
        // returns null if none came.
        Map<String, String> signUp = this.portal.subscriptions.poll(10, TimeUnit.SECONDS);
        assertEquals("0000", signUp.get("subscriber_id"));
        assertEquals("ann@acme.test", signUp.get("email"));
        assertEquals("android", signUp.get("device_type"));
        assertEquals("not given", signUp.get("camera_permission"));

        // The saved token goes with the next login page, and the portal takes it
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowWebView next = shadowOf(again.webView);
        // A second login screen sends the saved token as a bearer header.
        String authorization = next.getLastAdditionalHttpHeaders().get("Authorization");
        assertEquals("Bearer " + token, authorization);
        // Fetching with that header returns the signed-in page, which holds hdn_token, rather than
        // the login form.
        assertTrue(fetch(next.getLastLoadedUrl(), authorization, null).contains("id=\"hdn_token\""));
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "wrong");
        // A wrong password leaves the activity open, starts nothing and keeps IsLogin false.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(this.prefs.getBoolean("IsLogin", false));
    }
}
