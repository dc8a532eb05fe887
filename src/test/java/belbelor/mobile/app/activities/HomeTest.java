/*
 * Robolectric tests of HomeActivity's WebView. They check which loads carry the bearer token, when
 * a load error blanks the page, what an offline link does, how the logout link ends the session,
 * which QR results are loaded, and the confirm dialog on Back. Each test opens Home with a seeded
 * session and then calls the WebViewClient's callbacks directly instead of rendering pages.
 * Results are read from ShadowWebView's record of the last loaded URL and the extra headers sent
 * with it.
 */
package belbelor.mobile.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

// Browsing, log-out, QR scan and close on Home; a test's link stands for a tap in the page
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String HOME = "https://acme.portal.example/home.aspx";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("belbelor", 0);
    private HomeActivity home;
    private ShadowWebView web;

    @Before
    public void openHome() {
        // The test seeds the same session keys that the login flow stores. Token and ExpDate are
        // checked later: logout must clear the token and keep the expiry.
        this.prefs.edit().putString("LoginURL", "https://acme.portal.example").putString("Domain", "acme")
                .putString("ExpDate", "4102444800").putString("Token", "tok").putBoolean("IsLogin", true).commit();
        Intent intent = new Intent(this.app, HomeActivity.class).putExtra("Token", "tok").putExtra("URL", HOME);
        this.home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        this.web = shadowOf(this.home.webView);
    }

    /**
     * The dynamic proxy answers only two kinds of call. isForMainFrame returns the given flag, and
     * every other method returns the parsed Uri. So only getUrl and isForMainFrame may be called
     * on it; any other method would get a Uri of the wrong type.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(HomeTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /**
     * Stands in for a tap on a link: the client must claim the load by returning true, since Home
     * loads or acts on each link itself.
     */
    private WebViewClient tap(String url) {
        WebViewClient client = this.web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(this.home.webView, request(url, true)));
        return client;
    }

    /**
     * Reads the Authorization header from the most recent load that passed extra headers.
     */
    private String bearer() {
        return this.web.getLastAdditionalHttpHeaders().get("Authorization");
    }

    @Test
    public void bearerGoesOnlyToThePortal() {
        // The first load after setup is the home URL, sent with the token as a bearer header.
        assertEquals(HOME, this.web.getLastLoadedUrl());
        assertEquals("Bearer tok", bearer());
        tap("https://acme.portal.example/news.aspx");
        assertEquals("https://acme.portal.example/news.aspx", this.web.getLastLoadedUrl());
        assertEquals("Bearer tok", bearer());
        // A host outside the portal still loads, but with an empty header map, so the token is not
        // sent there.
        WebViewClient client = tap("https://elsewhere.test/acme");
        assertEquals("https://elsewhere.test/acme", this.web.getLastLoadedUrl());
        assertTrue(this.web.getLastAdditionalHttpHeaders().isEmpty());
        // The older error callback, given the failing URL, also replaces the page with
        // about:blank.
        client.onReceivedError(this.home.webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://elsewhere.test/acme");
        assertEquals("about:blank", this.web.getLastLoadedUrl());
    }

    @Test
    public void onlyAFailedPageBlanksTheView() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "unreachable"; }
        };
        WebViewClient client = this.web.getWebViewClient();
        // An error for a sub-resource that is not the main frame leaves the page as it was; only a
        // main-frame error blanks it.
        client.onReceivedError(this.home.webView, request("https://acme.portal.example/logo.png", false), error);
        assertEquals(HOME, this.web.getLastLoadedUrl());
        client.onReceivedError(this.home.webView, request(HOME, true), error);
        assertEquals("about:blank", this.web.getLastLoadedUrl());
    }

    @Test
    public void offlineLinkLoadsNothing() {
        // With no active network the tap is still claimed, but nothing loads and the no-internet
        // toast appears instead.
        shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap("https://acme.portal.example/news.aspx");
        assertEquals(HOME, this.web.getLastLoadedUrl());
        assertEquals("No internet connection, Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutLinkClearsTokenAndOpensLogin() {
        // A link to the portal's login page acts as logout.
        tap("https://acme.portal.example/login.aspx");
        assertEquals("", this.prefs.getString("Token", null));
        assertFalse(this.prefs.getBoolean("IsLogin", true));
        // The expiry survives logout; only the token and the login flag are reset.
        assertEquals("4102444800", this.prefs.getString("ExpDate", null));
        assertTrue(this.home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(this.home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps the QR link and expects a start-for-result of the barcode library's CaptureActivity. It
     * then returns the given result under SCAN_RESULT and idles the main looper, so any handling
     * posted there runs before the asserts.
     */
    private void scan(int resultCode, String contents) {
        tap("https://acme.portal.example/qr.aspx");
        ShadowActivity.IntentForResult scanner = shadowOf(this.home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(this.home).receiveResult(scanner.intent, resultCode, new Intent().putExtra("SCAN_RESULT", contents));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanLoadsOnlyResultsOfThePortal() {
        // The stored Domain differs in case from the scanned host, yet the result below still
        // loads, so the portal match does not depend on case.
        this.prefs.edit().putString("Domain", "Acme").commit();
        scan(Activity.RESULT_OK, "https://acme.portal.example/item.aspx?id=7");
        assertEquals("https://acme.portal.example/item.aspx?id=7", this.web.getLastLoadedUrl());
        assertEquals("Bearer tok", bearer());
        // A result on another host is refused with a toast and is not loaded.
        scan(Activity.RESULT_OK, "https://elsewhere.test/item");
        assertEquals("Invalid data", ShadowToast.getTextOfLatestToast());
        // After an invalid result and a cancel, the last page loaded is still the QR page that the
        // tap opened.
        scan(Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("https://acme.portal.example/qr.aspx", this.web.getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeClosing() {
        // Back does not close Home at once; it shows a confirm dialog first.
        this.home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the app?", shadowOf(dialog).getMessage());
        // The negative button only dismisses the dialog; idling runs any posted work before the
        // check that Home is still open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.home.isFinishing());
        this.home.onBackPressed();
        // A new dialog is shown on each Back; its positive button finishes Home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.home.isFinishing());
    }
}
