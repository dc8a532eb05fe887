/*
 * Launcher screen. On every resume it checks for a stored login; if one exists it opens
 * HomeActivity with the saved token and URL, forwards any notification URL from the launching
 * intent, and closes itself. Without a stored login, its two buttons open the portal-name screen
 * or the enterprise-address screen.
 */
package belbelor.mobile.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import belbelor.mobile.app.R;
import belbelor.mobile.app.support.SharedPreferenceManager;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        if (pref.getValue("IsLogin", false)) {
            Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("Token", pref.getValue("Token", ""));
            i.putExtra("URL", pref.getValue("URL", ""));
            i.putExtra("NotificationURL", getIntent().getStringExtra("NotificationURL"));
            startActivity(i);
            // finish takes the launcher off the back stack, so pressing Back on Home does not
            // return to it.
            finish();
        }
    }

    public void onClickPortal(View view) {
        startActivity(new Intent(this, DomainActivity.class));
    }

    public void onClickEnterprise(View view) {
        startActivity(new Intent(this, EnterpriseDomainActivity.class));
    }
}
