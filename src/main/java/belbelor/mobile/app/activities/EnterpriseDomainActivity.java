/*
 * Lets the user type a full host name and choose HTTP or HTTPS with a switch. It then builds the
 * login base URL and stores it together with the first dot-separated label as the domain before
 * opening LoginActivity. Unlike DomainActivity, it appends no suffix to the host.
 */
package belbelor.mobile.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import belbelor.mobile.app.R;
import belbelor.mobile.app.support.SharedPreferenceManager;
import belbelor.mobile.app.support.Utils;

public class EnterpriseDomainActivity extends Activity {
    EditText etDomain;
    Switch switchSecureCon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_domain);
        this.etDomain = findViewById(R.id.et_domain);
        this.switchSecureCon = findViewById(R.id.sw_secure_con);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickNext(View view) {
        String prefix;
        // A checked switch selects HTTPS and an unchecked one selects HTTP.
        if (this.switchSecureCon.isChecked()) {
            prefix = "https://";
        } else {
            prefix = "http://";
        }
        String domain = this.etDomain.getText().toString();
        if (Utils.isInternetAvailable(this)) {
            if (domain.length() == 0) {
                Toast.makeText(this, "Please enter valid URL", Toast.LENGTH_LONG).show();
                return;
            }
            // The empty check above guarantees at least one character here.
            String lastChar = domain.substring(domain.length() - 1);
            String url = prefix + domain;
            if (lastChar.equalsIgnoreCase("/")) {
                url = prefix + domain.substring(0, domain.length() - 1);
            }
            // split takes a regex, so the dot is escaped. "portal.host.org" gives Domain "portal",
            // and a name without dots is stored whole. The split uses the raw input, trailing
            // slash included.
            String[] domainArr = domain.split("\\.");
            SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
            // LoginActivity builds its login page from this preference value.
            pref.setValue("LoginURL", url);
            // Input made only of dots, such as ".", splits into an empty array, so Domain is
            // stored as empty.
            if (domainArr.length > 0) {
                pref.setValue("Domain", domainArr[0]);
            } else {
                pref.setValue("Domain", "");
            }
            // Finishing before starting the next screen keeps this one off the back stack.
            finish();
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("LoginURL", url);
            startActivity(i);
            return;
        }
        Utils.showNoInternetConnectionToast(this);
    }
}
