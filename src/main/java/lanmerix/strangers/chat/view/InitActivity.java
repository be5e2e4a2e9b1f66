/*
 * Launch screen that lets the user into the chat only once the user agreement is accepted, the
 * network is up and a login token exists. onCreate wires the buttons and the agreement checkbox,
 * shows the agreement dialog if needed, forwards a "link" extra as a deep link and starts loading
 * an interstitial ad. Pressing start either opens HomeActivity directly or runs LoginTask, which
 * posts the device id to the login endpoint off the UI thread and stores the returned token in
 * AppClass.chatManager before opening HomeActivity. Each onResume refetches remote config and may
 * force an update dialog.
 */
package lanmerix.strangers.chat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.thefinestartist.finestwebview.FinestWebView;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.utils.AppGuard;
import lanmerix.strangers.chat.prefs.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends AppCompatActivity {
    private final static String TAG = InitActivity.class.getSimpleName();
    private Button startButton;
    private Context context;

    private CheckBox acceptCheckBox;
    FirebaseRemoteConfig remoteConfig;
    InterstitialAd admob;

    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * One listener serves both legal-text links and picks the page by the clicked view's id, so a
     * new link view needs its own case here.
     */
    View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case (R.id.tv_lnk_privacy): {
                    new FinestWebView.Builder(context).a(false)
                            .show("http://app.example/privacy_policy.html");
                    break;
                }

                case (R.id.tv_lnk_terms): {
                    new FinestWebView.Builder(context).a(false)
                            .show("http://app.example/user_agreement.html");
                    break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        startAppAd.onResume();
        // The argument is the cache expiration in seconds (43200 s = 12 h), so within that window
        // cached values are reused instead of hitting the server. A failed fetch closes the
        // screen; a successful one activates the values before reading must_update_version_code so
        // the new value is the one compared.
        remoteConfig.fetch(43200)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            long mustUpdateVersionCode = remoteConfig.getLong("must_update_version_code");
                            if (AppUtils.isUpdateRequired(context, mustUpdateVersionCode))
                                showUpdateDialog();
                        } else {
                            finish();
                        }

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        context = this;
        // When the guard fires, none of the view wiring or remote config setup below runs, but the
        // ad calls after this block still do.
        if (AppGuard.shouldFinish()) {
            finish();
        } else {
            startButton = (Button) findViewById(R.id.btn_start);
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStartClicked();
                }
            });
            findViewById(R.id.btn_rate_me).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                    } catch (android.content.ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                }
            });
            findViewById(R.id.tv_lnk_terms).setOnClickListener(this.linkClickListener);
            findViewById(R.id.tv_lnk_privacy).setOnClickListener(this.linkClickListener);

            acceptCheckBox = (CheckBox) findViewById(R.id.cb_accept);
            // The checkbox writes its state straight into chatManager on every click, so the
            // stored flag always follows the box.
            acceptCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppClass.chatManager.setAgreementAccepted(acceptCheckBox.isChecked());
                }
            });
            // The box is set from the stored flag before the dialog is considered, so a returning
            // user who already agreed sees it ticked and gets no dialog.
            acceptCheckBox.setChecked(AppClass.chatManager.isAgreementAccepted());
            if (!AppClass.chatManager.isAgreementAccepted()) {
                showAgreementDialog();
            }


            if (!AppUtils.isNetworkAvailable(context)) {
                Toast.makeText(context, "Oops! Checking your Network Connection", Toast.LENGTH_LONG).show();
            }
            // Runs on every launch that passes the guard, independent of agreement or network
            // state.
            openDeepLink(getIntent());
        }
        initializeInterAD();
        showInterAds();

    }

    /**
     * Only acts when the launching intent carries extras with a "link" key; its string is parsed
     * as a URI and handed to whatever app handles ACTION_VIEW for it.
     */
    private void openDeepLink(Intent intent){
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("link")){
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
            Uri deepLinkUri = Uri.parse(intent.getExtras().getString("link"));
            deepLinkIntent.setData(deepLinkUri);
            startActivity(deepLinkIntent);
        }
    }

    /**
     * Non-cancelable, so only the two buttons close it. Agreeing persists the flag and ticks the
     * checkbox; "Dismiss" leaves both unchanged, so the start button keeps refusing with a toast.
     */
    private void showAgreementDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(InitActivity.this)
                .title("User Agreement")
                .customView(R.layout.layout_accept_agreement, true)
                .positiveText("I agree, I am older than 18 years")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        AppClass.chatManager.setAgreementAccepted(true);
                        acceptCheckBox.setChecked(true);
                        dialog.dismiss();
                    }
                })
                .negativeText("Dismiss")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .theme(Theme.DARK)
                .show();

        // The custom layout's WebView is filled after the dialog is built, showing the agreement
        // page inside the dialog.
        WebView webView = (WebView) dialog.getCustomView().findViewById(R.id.wv_agreement);
        webView.loadUrl("http://app.example/user_agreement.html");
    }

    /**
     * Checks run in a fixed order: network first, then agreement, then an existing token. Only
     * when all three pass and no token is stored is a login started, with the button disabled and
     * dimmed until LoginTask finishes so repeated taps cannot start parallel requests.
     */
    private void onStartClicked() {


        if (AppUtils.isNetworkAvailable(context)) {
            if (!AppClass.chatManager.isAgreementAccepted()) {
                Toast.makeText(context, "Please agree to Terms & Condition and Privacy Policy", Toast.LENGTH_SHORT).show();
            } else if (AppClass.chatManager.getToken() != null) {
                Intent intent = new Intent(context, HomeActivity.class);
                startActivity(intent);

            } else {
                startButton.setEnabled(false);
                startButton.setAlpha(0.5f);
                startTokenRequest();
            }
        } else {
            Toast.makeText(context, "Oops! Check your Network Connection", Toast.LENGTH_LONG).show();
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setMessage("You must update App.");
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                "Update Now",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }
                });

        builder1.setNegativeButton(
                "Later",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        finish();
                        dialog.dismiss();
                    }
                });

        builder1.show();
    }

    /**
     * Moves the blocking HTTP call off the UI thread. The result is never passed through the Void
     * return value; success is signalled only by chatManager holding a token afterwards.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {


            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoginResult(result);
        }

        /**
         * A non-success status, malformed JSON, a missing key or any IOException from login all
         * leave the stored token untouched and just log, so the caller sees no token and stays on
         * this screen.
         */
        protected Void fetchToken(String... params) {
            try {
                String result = login(params[0]);
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    if (jsonResponse.getString("status").equals("success")) {
                        String token = jsonResponse.getString("token");
                        AppClass.chatManager.setToken(token);
                    } else {
                        Log.i(TAG, "request token failed");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread via onPostExecute, so the button can be re-enabled here.
         * HomeActivity opens only if fetchToken stored a token.
         */
        protected void onLoginResult(Void result) {
            super.onPostExecute(result);
            startButton.setEnabled(true);
            startButton.setAlpha(1.0f);
            if (AppClass.chatManager.getToken() != null) {
                startActivity(new Intent(context, HomeActivity.class));
            }
        }

    }

    /**
     * ANDROID_ID is the device identifier sent to the server; the task starts only when the system
     * returns one.
     */
    private void startTokenRequest() {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (null != android_id) {
            new LoginTask().execute(android_id);
        }
    }

    /**
     * Blocking call, so it must run off the UI thread, as LoginTask does. It posts the device id
     * and this app's version code as a form with 60 s connect and read timeouts.
     */
    public String login(String ANDROID_ID) throws IOException {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("android_id", String.valueOf(ANDROID_ID))
                .add("version_code", String.valueOf(AppUtils.getVersionCode(context)))
                .build();
        Request request = new Request.Builder()
                .url("https://app.example:4000/api/auth/login")
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();

        System.out.println("response is" + response.code());

        // Any non-2xx status closes the response and becomes an IOException, so callers only get a
        // body from successful responses.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        // The body is read fully into a string; fetchToken parses it as JSON expecting "status"
        // and "token" fields.
        return response.body().string();
    }


    /**
     * The listener shows the interstitial as soon as it finishes loading, so calling showInterAds
     * is enough to display it once the ad arrives.
     */
    public void initializeInterAD() {
        admob = new InterstitialAd(this);
        admob.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        admob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (admob.isLoaded()) {
                    admob.show();
                }
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Only requests the ad; display happens in the listener set by initializeInterAD, which must
     * therefore run first, as onCreate does.
     */
    private void showInterAds() {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("399AC5E733AD26D94D4C8A77DC09DD16")
                        .build();
                admob.loadAd(adRequest);
            }
        });


    }

    private void initAndShowStartApp(){
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();
        StartAppAd.disableAutoInterstitial();
    }
}
