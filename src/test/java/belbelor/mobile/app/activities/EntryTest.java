/*
 * Robolectric tests of the entry flow. They cover the launcher's two buttons, a stored login that
 * jumps to Home with a tapped notification, an expired session that falls back to login, and the
 * portal-name and enterprise-address screens that build the login address. Every test reads and
 * seeds the app's shared preferences file directly. Each test checks which screen was opened
 * through Robolectric's record of started intents, because Robolectric does not actually launch
 * that screen.
 */
package belbelor.mobile.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The launcher, the two portal screens behind it and the session-expiry check
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The file name and private mode (0) match what SharedPreferenceManager opens, so the test
     * sees exactly the values the activities read and write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("belbelor", 0);

    /**
     * Searches only the direct children of the layout passed to setContentView, which is the first
     * child of the content frame, and clicks each Button whose text equals the label. A button
     * nested deeper is never found, and the call then does nothing.
     */
    private static void click(Activity activity, String text) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
    }

    /**
     * Each call consumes one recorded started intent. Null means nothing more was started, which
     * later asserts use to prove that no second screen opened.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherOpensBothPortalScreens() {
        // setup runs create, start and resume, so the login check in onResume has already run by
        // this point; with nothing stored, no screen opens yet.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, "Portal");
        assertEquals(DomainActivity.class.getName(), next(start));
        click(start, "Enterprise");
        assertEquals(EnterpriseDomainActivity.class.getName(), next(start));
        // Neither button closes the launcher, unlike the logged-in path, which calls finish.
        assertFalse(start.isFinishing());
    }

    @Test
    public void loggedInUserGoesHomeWithTappedNotification() {
        // Unix seconds one hour ahead of now: if now is 1000 s, exp is 4600, so the session is
        // still live.
        String exp = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        prefs.edit().putBoolean("IsLogin", true).putString("Token", "tok").putString("ExpDate", exp)
                .putString("URL", "https://acme.portal.example/home.aspx").commit();
        // The extra imitates a launch from a tapped notification; onResume copies it onto the Home
        // intent.
        Intent tapped = new Intent(app, StartActivity.class).putExtra("NotificationURL", "https://acme.portal.example/news.aspx");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tapped).setup().get();
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("tok", home.getStringExtra("Token"));
        assertEquals("https://acme.portal.example/home.aspx", home.getStringExtra("URL"));
        assertTrue(start.isFinishing());
        // A live session leaves the stored expiry unchanged.
        assertEquals(exp, prefs.getString("ExpDate", null));
        // Starting Home from the forwarded intent shows that the notification URL, not the stored
        // home URL, is the first page loaded.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("https://acme.portal.example/news.aspx", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void expiredSessionClearsPrefsAndOpensLogin() {
        // Sixty seconds in the past, so getDateDiff would give 60 000 ms, which is above zero and
        // counts as expired; no token is stored here.
        prefs.edit().putBoolean("IsLogin", true).putString("URL", "https://acme.portal.example/home.aspx")
                .putString("ExpDate", String.valueOf(System.currentTimeMillis() / 1000 - 60)).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(start));
        // Only the login screen opens; Home must not also be started.
        assertNull(next(start));
        // Expiry and URL are blanked to empty strings rather than removed, and IsLogin is set to
        // false.
        assertEquals("", prefs.getString("ExpDate", null));
        assertEquals("", prefs.getString("URL", null));
        assertFalse(prefs.getBoolean("IsLogin", true));
        assertEquals("Session expired, Please login again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalNameOpensItsLogin() {
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class).setup().get();
        domain.etDomain.setText("acme");
        click(domain, "Next");
        // A bare portal name becomes a full https address saved as LoginURL, and the name itself
        // is saved as Domain.
        assertEquals("https://acme.portal.example", prefs.getString("LoginURL", null));
        assertEquals("acme", prefs.getString("Domain", null));
        assertEquals(LoginActivity.class.getName(), next(domain));
        assertTrue(domain.isFinishing());
    }

    @Test
    public void portalScreenRefusesEmptyNameAndNoNetwork() {
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class).setup().get();
        click(domain, "Next");
        assertEquals("Please enter valid URL", ShadowToast.getTextOfLatestToast());
        // With no active network the connectivity check fails, so the second click is refused even
        // with a name entered; nothing is saved or started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        domain.etDomain.setText("acme");
        click(domain, "Next");
        assertEquals("No internet connection, Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(next(domain));
        assertFalse(prefs.contains("LoginURL"));
    }

    @Test
    public void enterpriseAddressOpensItsLogin() {
        EnterpriseDomainActivity plain = Robolectric.buildActivity(EnterpriseDomainActivity.class).setup().get();
        plain.etDomain.setText("intranet.acme.test/");
        click(plain, "Next");
        // Without the secure switch the address gets http and loses its trailing slash, while
        // Domain keeps only the first dot-separated label.
        assertEquals("http://intranet.acme.test", prefs.getString("LoginURL", null));
        assertEquals("intranet", prefs.getString("Domain", null));
        assertEquals(LoginActivity.class.getName(), next(plain));
        EnterpriseDomainActivity secure = Robolectric.buildActivity(EnterpriseDomainActivity.class).setup().get();
        secure.switchSecureCon.setChecked(true);
        secure.etDomain.setText("intranet.acme.test");
        click(secure, "Next");
        // Turning on the secure switch changes only the scheme, to https.
        assertEquals("https://intranet.acme.test", prefs.getString("LoginURL", null));
    }
}
