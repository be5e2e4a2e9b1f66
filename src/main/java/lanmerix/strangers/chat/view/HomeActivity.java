/*
 * Runs the single chat screen that pairs the user with a random stranger over a Socket.IO
 * connection. Startup goes through runtime storage permissions, then initialize(), then a Remote
 * Config fetch whose value is hashed with the device's ANDROID_ID into the secret key for
 * connectSocket(). Server "state" events (connected, joined, left) swap the fragment holder
 * between SearchFragment and ChatFragment, while the fragments call back through the ChatListener
 * and ChatView methods to emit start, next, leave, typing, read and chat message events. The
 * fields paused, connectCounter, adMessageCounter and messageCounter are shared by the socket
 * callbacks and lifecycle methods to decide when to load an interstitial ad, post notifications or
 * offer the rating dialog. Partner reports are posted over HTTP on a background AsyncTask.
 */
package lanmerix.strangers.chat.view;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.callback.ChatListener;
import lanmerix.strangers.chat.callback.ChatView;
import lanmerix.strangers.chat.model.AdModel;
import lanmerix.strangers.chat.prefs.AppUtils;
import lanmerix.strangers.chat.view.fragment.ChatFragment;
import lanmerix.strangers.chat.view.fragment.RateUsFragment;
import lanmerix.strangers.chat.view.fragment.SearchFragment;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements ChatListener, ChatView {

    private static final String logTag = HomeActivity.class.getSimpleName();


    private Activity activity;
    private Toolbar toolbar;

    private Socket socket;
    private TextView statusText;
    InterstitialAd interstitialAd;

    private FragmentManager fragmentManager;
    private Fragment currentFragment;

    private String partnerId;

    /**
     * True between onPause and onResume; it routes incoming events to system notifications and
     * holds back interstitial display until the screen is visible again.
     */
    private boolean paused=false;
    private boolean adPending=false;
    private Handler handler;


    /**
     * Counts every server "state" event; the sixth one seen while not paused loads an interstitial
     * and resets it to zero.
     */
    private int connectCounter =0;
    /**
     * Counts sent plus received chat messages since the last state event; the ninth one while not
     * paused loads an interstitial.
     */
    private int adMessageCounter =0;
    /**
     * Counts sent plus received messages since the last rating check; showRatingDialog reads it
     * and resets it to zero each time it runs.
     */
    private int messageCounter =0;

    /**
     * Set to false while connectSocket registers its listeners and back to true one second later;
     * onBackPressed only finishes the activity when it is true.
     */
    private boolean canExit=true;

    /**
     * When false the window gets FLAG_SECURE in onCreate, and the same value is handed to each new
     * ChatFragment.
     */
    private boolean allowScreenshots = false;

    /**
     * Storage permissions checked on API 23 and above; the same array is reused for the rationale
     * check and for request code 101.
     */
    private static String [] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Filled from liveCamStatus on each connected state and passed to the next ChatFragment; it
     * falls back to false when the key is absent or unreadable.
     */
    private boolean partnerCamEnabled=true;

    private AdModel adModel;
    /**
     * Server-driven flag from appAdStatus; when true, adModel holds the Gson-parsed adModel string
     * from the same event.
     */
    private boolean adsEnabled =false;

    /**
     * Created empty in onCreate and refilled only when a connected state carries a topics array,
     * so a state without that key keeps the previous list.
     */
    private ArrayList<String> topics=null;
    FirebaseRemoteConfig remoteConfig;

    /**
     * Allows one report per partner: set after a report is submitted and cleared on each joined
     * state.
     */
    private boolean reportSent =false;

    //posted after a typing event to reset the status text to online
    Runnable onlineResetTask=new Runnable() {
        // Reached through handler.postDelayed from the typing listener; the left handler and the
        // clear and next actions remove it so it cannot overwrite their status text.
        @Override
        public void run() {
            statusText.setText("online");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE is set before setContentView so the very first frame is already hidden from
        // screenshots and the recent-apps preview.
        if(!allowScreenshots) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_home);
        activity=this;
        getWindow().setBackgroundDrawableResource(R.drawable.bg_chat_screen);
        topics=new ArrayList<>();


        // Default settings are applied; the fetch in initialize() passes its own cache expiry.
        remoteConfig= FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);


        // SDK above LOLLIPOP_MR1 means API 23 or later, where storage access has to be granted at
        // runtime; older devices start straight away.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            checkPermissionsAndStart();
        }else{
            initialize();
        }

        // Runs after the startup path, so a link extra opens in another app while the chat keeps
        // starting underneath.
        handleDeepLink(getIntent());
    }


    /**
     * Opens the value under the "link" extra as an ACTION_VIEW intent; without that key nothing
     * happens.
     */
    private void handleDeepLink(Intent intent){
        if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("link"))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("link"))));
        }
    }

    /**
     * Called from onCreate and again after every permission result, so it loops until both
     * permissions are granted or the user picks "No" in the rationale dialog, which finishes the
     * activity.
     */
    private void checkPermissionsAndStart(){
        if(hasPermissions(activity, permissions)){
            initialize();
        }else{
            requestMultiplePermissions(activity);
        }
    }

    /**
     * Returns true below API 23 or when the context or array is null; otherwise it returns false
     * on the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * The context must be an Activity because it is cast for requestPermissions and finish; both
     * branches use request code 101, which onRequestPermissionsResult matches.
     */
    private static void requestMultiplePermissions(final Context context) {

        // The rationale check is true once a permission has been denied before without "never ask
        // again", so a first request skips the dialog.
        if (shouldShowPermissionRationale(context)) {
            // One of the required permissions was denied before; explain and ask again.
            new AlertDialog.Builder(context)
                    .setMessage("We require requested permissions to in order to function correctly.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    permissions, 101);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity)context).finish();
                        }
                    })
                    .show();
        } else {
            // First-time request; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) context,
                    permissions, 101);
        }

    }

    /**
     * Results from activities started by ChatFragment come back to this activity, so they are
     * forwarded when the chat fragment is showing.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode,
                responseCode,
                intent);
        if(currentFragment!=null && currentFragment instanceof ChatFragment)
            ((ChatFragment) currentFragment).onActivityResult(requestCode,responseCode,intent);
    }

    /**
     * Returns true as soon as any one permission in the array needs an explanation.
     */
    private static boolean shouldShowPermissionRationale(final Context context) {
        boolean isShow = false;
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i])) {
                isShow = true;
                break;
            }
        }
        return isShow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(logTag, "onRequestPermissionsResult()");
        // Only code 101 is handled, and it simply re-runs the check, so a denial ends up in
        // requestMultiplePermissions again.
        switch(requestCode){
            case 101:
                checkPermissionsAndStart();
                break;

        }
    }

    /**
     * Creates the one interstitial instance used by showInterstitialAd; it must run before any
     * socket event, and initialize() calls it before connecting.
     */
    public void loadInterstitialAd(){
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {

            // Loading only begins when showInterstitialAd asks, so a loaded ad is shown at once if
            // the screen is visible; otherwise it waits and onResume shows it.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (interstitialAd.isLoaded()) {
                    if(!paused) {
                        interstitialAd.show();
                        adPending=false;
                    }else{
                        adPending=true;
                    }

                }
            }

            @Override
            public void onAdClosed() {

            }
        });

    }

    /**
     * Example: five state events leave the counter at 5; the sixth makes it 6, which is above 5,
     * so it resets to 0 and an ad load starts. While paused the count keeps rising and the next
     * unpaused event fires.
     */
    private void countConnectAndShowAd(){
        connectCounter++;
        Log.d(logTag,"counter is"+ connectCounter);
        if(!paused && connectCounter >5) {

            connectCounter=0;
            showInterstitialAd();
        }

    }

    /**
     * Checks the threshold only; the callers increment the counter first, so the ninth message in
     * a row triggers a load.
     */
    private void maybeShowAd(){
        if(!paused && adMessageCounter >8) {
            adMessageCounter=0;
            showInterstitialAd();
        }
    }

    /**
     * Only starts a load on the UI thread, which the Ads SDK expects because socket callbacks
     * arrive on a background thread; the listener set in loadInterstitialAd does the showing.
     */
    private void showInterstitialAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder()
                              .addTestDevice("399AC5E733AD26D94D4C8A77DC09DD16")
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }
    /**
     * Runs once permissions are settled; it must set up handler and statusText before
     * connectSocket, since the socket listeners use both.
     */
    private void initialize(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loadInterstitialAd();

        statusText=(TextView)findViewById(R.id.tv_status);
        handler=new Handler();

        //initialize fragment
        fragmentManager=getSupportFragmentManager();
        // A plain SearchFragment is shown while Remote Config and the socket connect; the
        // connected state later replaces it with the "start" variant.
        currentFragment=new SearchFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl_fragment_holder,currentFragment);
        transaction.commit();

        // The cache expiry is eight hours, that is 28800 seconds; a failed fetch finishes the
        // activity because no secret key can be built without it.
        remoteConfig.fetch(TimeUnit.HOURS.toSeconds(8))
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The fetched values must be activated before getString sees them.
                            remoteConfig.activateFetched();
                            String id = remoteConfig.getString("app_auth_code");
                            String sid = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            try {
                                // The Remote Config value and ANDROID_ID go to
                                // AppUtils.hmacSha512, and the result becomes secret_key in the
                                // socket query; if hashing throws, connectSocket is never called.
                                String hash= AppUtils.hmacSha512(id , sid);
                                connectSocket(hash);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        } else {
                            finish();
                        }
                    }
                });

    }


    /**
     * Builds the socket with query parameters, registers one listener per server event and then
     * connects; each listener runs on the socket thread, so view work is passed to runOnUiThread.
     */
    private void connectSocket(String secretKey){

        try {
            canExit=false;
            IO.Options options=new IO.Options();
            // Example: a topic of "music & art" is appended as topic=music%20%26%20art, so the
            // ampersand cannot split the query.
            options.query="version_code="+ AppUtils.getVersionCode(activity) +"&app_package=example.strangersmeet&secret_key="+secretKey;
            String topic = AppClass.chatManager.getTopic();
            if( topic != null){
                options.query = options.query + "&topic="+Uri.encode(topic);
            }
            socket= IO.socket("https://chat-server.example:4000",options);
            socket
                    .on("connect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"connected");
                            // Every connect, including an automatic reconnect, re-sends the stored
                            // token as an authenticate event; if the JSON cannot be built the
                            // activity finishes.
                            JSONObject obj=new JSONObject();
                            try {
                                obj.put("token",AppClass.chatManager.getToken());
                                socket.emit("authenticate",obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                finish();

                            }

                        }
                    })
                    .on("state", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"status "+ args[0].toString());
                            // Every state event counts toward the connect ad and resets the
                            // message ad count, so message-based ads start over with each new
                            // partner or search.
                            countConnectAndShowAd();
                            adMessageCounter=0;
                            try {
                                JSONObject obj = new JSONObject(args[0].toString());
                                String status=obj.getString("status");
                                // Checked after parsing and before any fragment work, so events
                                // that arrive during teardown change no views.
                                if(isFinishing()){
                                    Log.i(logTag,"activity finishing, return");
                                    return;
                                }
                                if(isActivityDestroyed()){
                                    return;
                                }
                                //CONNECTED TO SERVER
                                if(status.equals("connected")){
                                    // Each optional field is parsed in its own try so one bad
                                    // value only resets that setting instead of dropping the whole
                                    // connected state.
                                    try {
                                        if(obj.has("liveCamStatus"))
                                            partnerCamEnabled=obj.getBoolean("liveCamStatus");
                                        else partnerCamEnabled =false;
                                    }catch (Exception e){
                                        partnerCamEnabled=false;
                                    }


                                    try{
                                        if(obj.has("appAdStatus")){
                                            adsEnabled=obj.getBoolean("appAdStatus");
                                            if(adsEnabled){
                                                Gson gson = new Gson();
                                                adModel=gson.fromJson(obj.getString("adModel"),AdModel.class);
                                        }
                                     }else{
                                            adsEnabled=false;
                                        }
                                     }catch (Exception e){
                                          adsEnabled=false;
                                          }


                                    try{
                                        if(obj.has("topics")) {
                                            // The list is cleared only when the key exists, then
                                            // filled in server order; getTopics hands out this
                                            // same list object.
                                            topics.clear();
                                            JSONArray topicArray = obj.getJSONArray("topics");
                                            for (int i = 0; i < topicArray.length(); i++) {
                                                topics.add(topicArray.getString(i));
                                            }
                                        }
                                    }catch(Exception e){
                                        Log.e(logTag,e.getMessage(),e);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                statusText.setText("connected");
                                                currentFragment = SearchFragment.newInstance("start",null);
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
                                                transaction.replace(R.id.fl_fragment_holder, currentFragment);

                                                // Allows state loss because this can run after
                                                // onSaveInstanceState while the app is in the
                                                // background; any IllegalStateException is only
                                                // logged.
                                                transaction.commitAllowingStateLoss();
                                            }
                                            catch (IllegalStateException e){
                                               Log.e(logTag,e.getMessage(),e);
                                            }

                                        }
                                    });

                                }
                                else if(status.equals("joined")){

                                    // partnerId stays at its old value if the key is missing;
                                    // showReportDialog uses it as the report target.
                                    if(obj.has("partnerid"))
                                        partnerId=obj.getString("partnerid");

                                    if(obj.has("profile"))
                                        Log.i(logTag,"partner profile is: "+obj.getString("profile"));

                                    reportSent =false;


                                    Log.i(logTag,"current partner is: "+partnerId);


                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("online");
                                            // Sent only while paused; a visible screen shows the
                                            // status text instead.
                                            if(paused){
                                                showNotification(getString(R.string.app_name),"connected to new stranger!",null);
                                            }

                                        }
                                    });



                                    //delete old  chats
                                    ConversationDao.getInstance(HomeActivity.this).deleteAll();
                                    // The stored conversation is deleted before the new
                                    // ChatFragment is created, so the new chat starts empty.
                                    currentFragment=ChatFragment.newInstance(partnerCamEnabled,allowScreenshots);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
                                    transaction.replace(R.id.fl_fragment_holder, currentFragment);

                                    // The transaction is built before this check but committed
                                    // only if the activity is still alive, because commit on a
                                    // finishing or destroyed activity can throw.
                                    if(isFinishing() || isActivityDestroyed()){
                                        return;
                                    }
                                    transaction.commit();
                                }
                                //PARTNER LEFT
                                else if(status.equals("left")){
                                    // Drops a pending typing reset so it cannot replace "Stranger
                                    // left" with "online" up to two seconds later.
                                    handler.removeCallbacks(onlineResetTask);

                                    //just delete chats
                                    ConversationDao.getInstance(HomeActivity.this).deleteAll();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("Stranger left");
                                            // Rating and status run on the UI thread, while the
                                            // fragment change below is committed from the socket
                                            // thread after the same alive check used by joined.
                                            showRatingDialog();
                                        }
                                    });

                                    // Unlike clearChat, the second argument "left" marks that the
                                    // partner ended the chat.
                                    currentFragment=SearchFragment.newInstance("again","left");
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right);
                                    transaction.replace(R.id.fl_fragment_holder, currentFragment);
                                    if(isFinishing() || isActivityDestroyed()){
                                        return;
                                    }
                                    transaction.commit();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .on("chat message", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"event msg :::"+ args[0].toString());
                            // Incoming messages add to both counters the same way sendMessage
                            // does, so ad and rating thresholds count the whole conversation.
                            adMessageCounter++;
                            messageCounter++;
                            maybeShowAd();
                            // Messages are dropped unless the chat fragment is current, for
                            // example while a search screen is showing.
                            if(currentFragment!=null && currentFragment instanceof ChatFragment) {
                                ((ChatFragment) currentFragment).onIncomingMessage(args[0].toString());
                                if(paused){
                                    try {
                                        JSONObject jsonObject = new JSONObject(args[0].toString());
                                        // Types 1 and 2 are shown as a picture notice; any other
                                        // type uses the text field as the notification body.
                                        if(jsonObject.getInt("type")==1 || jsonObject.getInt("type")==2)
                                            showNotification("Stranger","Stranger sent you a picture!",null);
                                        else showNotification("Stranger",jsonObject.getString("text"),null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    })
                    .on("receipt", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"receipt "+ args[0].toString());
                            // Delivery and read states are passed to the chat fragment as raw JSON
                            // text.
                            if(currentFragment!=null && currentFragment instanceof ChatFragment) {
                                ((ChatFragment) currentFragment).onMessageStatus(args[0].toString());
                                if(paused)
                                {}
                            }
                        }
                    })
                    .on("typing", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"receipt "+ args[0].toString());
                            // Only the string "1" counts as typing, and only while a chat is open.
                            if(currentFragment!=null && currentFragment instanceof ChatFragment && args[0].toString().equals("1")){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusText.setText("typing...");
                                    }
                                });

                                // Removing before posting restarts the two-second window; typing
                                // events at 0 ms and 1500 ms put "online" back at 3500 ms.
                                handler.removeCallbacks(onlineResetTask);
                                handler.postDelayed(onlineResetTask,2000);
                            }
                        }
                    })
                    .on("unauthorized", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"client is unauthorized");
                            // The token is cleared before finishing, so the connect handler cannot
                            // send it again.
                            AppClass.chatManager.setToken(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HomeActivity.this, "Please try once again!", Toast.LENGTH_SHORT).show();
                                }
                            });

                            finish();
                        }
                    })
                    .on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(logTag,"disconnect");
                            // Any disconnect, server or client, deletes the stored conversation
                            // and closes the screen; nothing here reconnects.
                            ConversationDao.getInstance(HomeActivity.this).deleteAll();
                            finish();
                        }
                    });
            // connect is only called when the socket is not connected yet.
            if(!socket.connected()) {
                Log.i(logTag,"new connecting");
                socket.connect();
            }
            else Log.i(logTag,"already skipping");

            // canExit was set false at the top of this method; it is released after one second of
            // handler time whether or not the connection succeeded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canExit=true;
                }
            },1000);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }


    /**
     * An ad that loaded while paused is shown on return, since onAdLoaded could not show it then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused=false;
        if(interstitialAd!=null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            adPending=false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
    }

    /**
     * off() with no arguments drops every listener, so late events cannot reach a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(socket != null) {
            socket.disconnect();
            socket.off();
        }
    }

    /**
     * Outgoing messages count toward the message ad before they are emitted; the socket must
     * already exist, as it does once a ChatFragment is showing.
     */
    @Override
    public void sendMessage(JSONObject message) {
        adMessageCounter++;
        messageCounter++;
        maybeShowAd();
        socket.emit("chat message",message);
    }

    @Override
    public void sendReadReceipt(String messageId) {
        // The message id is sent as a plain string under the read event.
        socket.emit("read",messageId);
    }

    @Override
    public void sendTyping() {
        // Null-guarded and wrapped in try, so typing before the socket exists only does nothing.
        if(socket!=null) {
            try {
                socket.emit("typing", '1');
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * An empty object asks for any partner; the topic is added only when the chat manager has one
     * selected.
     */
    @Override
    public void onStartChat() {
        JSONObject obj=new JSONObject();
        try {
            if(AppClass.chatManager.getTopic()!=null){
                obj.put("topic",AppClass.chatManager.getTopic());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
       socket.emit("start",obj);
        statusText.setText("searching..");

    }

    /**
     * Leaving resets the view to the "again" search screen; commitAllowingStateLoss lets this run
     * even after state was saved.
     */
    @Override
    public void clearChat() {
        socket.emit("leave","");
        handler.removeCallbacks(onlineResetTask);
        // The typing reset was removed on the line before, so this text is not overwritten two
        // seconds later.
        statusText.setText("you left");
        showRatingDialog();
        currentFragment=SearchFragment.newInstance("again",null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right);
        transaction.replace(R.id.fl_fragment_holder, currentFragment);
        transaction.commitAllowingStateLoss();

    }

    /**
     * Emits next instead of leave so the server can start matching again; the rating check runs
     * before the fragment changes.
     */
    @Override
    public void onNextStranger() {
        socket.emit("next","");
        handler.removeCallbacks(onlineResetTask);
        statusText.setText("searching..");
        showRatingDialog();
        try{
            currentFragment=SearchFragment.newInstance("next",null);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl_fragment_holder,currentFragment);
            transaction.commit();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Cancels a running search with the same leave event and returns to the "start" screen without
     * a rating check.
     */
    @Override
    public void stopSearching() {
        socket.emit("leave","");
        statusText.setText("connected");
        currentFragment=SearchFragment.newInstance("start",null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl_fragment_holder, currentFragment);
        transaction.commit();
    }

    /**
     * Shows a toast instead of the dialog once a report has been sent for the current partner.
     */
    @Override
    public void onReportPartner() {
        if(reportSent){
            Toast.makeText(this, R.string.txt_already_sent, Toast.LENGTH_SHORT).show();
        }else{
         showReportDialog();
        }
    }

    /**
     * Returns the server ad flag from the last connected state, not whether the interstitial has
     * loaded.
     */
    @Override
    public boolean isAdLoaded() {
        return adsEnabled;
    }

    @Override
    public AdModel getAd() {
        return adModel;
    }

    @Override
    public List<String> getTopics() {
        return topics;
    }

    @Override
    public void onTopicSelected(String topic) {
        ((TextView)(findViewById(R.id.tv_title))).setText(topic);
    }

    /**
     * isDestroyed exists from API 17, so on API 16 and below this always returns false and only
     * isFinishing protects the callers.
     */
    private boolean isActivityDestroyed(){
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? isDestroyed(): false;
    }

    private void showRatingDialog(){
        // Offered only after more than 80 messages with this partner and only if the user has
        // neither rated nor declined; messageCounter is reset either way, so the count starts over
        // for the next chat.
        if(messageCounter >80 && !AppClass.chatManager.hasRated() && !AppClass.chatManager.hasDeclinedRating()){
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final RateUsFragment dialogFragment = RateUsFragment.newInstance("",false);
            try {
                // show can throw IllegalStateException after state is saved, for example when a
                // partner leaves while the app is in the background; the exception is only logged.
                dialogFragment.show(ft, "");
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        messageCounter=0;
    }

    @Override
    public void onBackPressed() {
        // Back inside a chat or an active search opens a confirmation dialog instead of leaving;
        // otherwise the socket is torn down.
        if(currentFragment!=null && currentFragment instanceof ChatFragment){
            ((ChatFragment) currentFragment).showLeaveDialog();
        } else if(currentFragment!=null && currentFragment instanceof SearchFragment && ((SearchFragment) currentFragment).isSearching()){

             ((SearchFragment) currentFragment).showStopDialog();
        }
        else{
            if(socket != null) {
                Log.i(logTag,"disconnecting..");
                socket.disconnect();
                socket.off();
            }
            // During the first second after connecting, back disconnects but leaves the activity
            // open.
            if(canExit)
                finish();

        }

    }

    /**
     * A null image leaves the style null, which gives a plain text notification; every caller here
     * passes null.
     */
    private void showNotification(String title, String body,Bitmap remoteImage) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that simply reopens
        // this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigPictureStyle style=remoteImage!=null? new NotificationCompat.BigPictureStyle().setSummaryText(body).bigPicture(remoteImage):null;
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(style)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 , notificationBuilder.build());
    }


    private void showReportDialog(){
        // autoDismiss is off so the dialog stays open when no reason is ticked; each button
        // dismisses it itself.
        new MaterialDialog.Builder(this)
                .title(R.string.txt_report_reason)
                .autoDismiss(false)
                .customView(R.layout.layout_report, true)
                .positiveText(R.string.txt_submit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View view = dialog.getCustomView();
                        List<String> reasons=new ArrayList<>();
                        if(((CheckBox)view.findViewById(R.id.cb_op1)).isChecked())
                            reasons.add("abusive");
                        if(((CheckBox)view.findViewById(R.id.cb_op2)).isChecked())
                            reasons.add("inappropriate");
                        if(((CheckBox)view.findViewById(R.id.cb_op3)).isChecked())
                            reasons.add("nudity");
                        if(((CheckBox)view.findViewById(R.id.cb_op4)).isChecked())
                            reasons.add("minor");
                        if(((CheckBox)view.findViewById(R.id.cb_op5)).isChecked())
                            reasons.add("spam");
                        if(((CheckBox)view.findViewById(R.id.cb_op6)).isChecked())
                            reasons.add("other");

                        // Checked reasons are joined in box order, for example "abusive,spam" when
                        // the first and fifth boxes are ticked.
                        if(reasons.size() == 0){
                         Toast.makeText(HomeActivity.this, "Please select at least one option", Toast.LENGTH_SHORT).show();
                        }else{
                            String reason = TextUtils.join(",",reasons);
                            String desc = ((EditText)view.findViewById(R.id.et_desc)).getText().toString();
                            String sid = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            // The report is sent only when a partner id is known, but reportSent
                            // and the dismiss run either way.
                            if(partnerId!=null)
                            new ReportTask(sid,partnerId,reason,desc).execute();
                            reportSent =true;
                            dialog.dismiss();

                        }
                    }
                })
                .negativeText(R.string.txt_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();

    }


    /**
     * Moves the blocking HTTP call off the UI thread and reports the outcome with a toast on the
     * UI thread.
     */
    private class ReportTask extends AsyncTask<Void, Void, Boolean>{
        String reporterId;
        String partnerId;
        String reason;
        String description;



        public ReportTask(String reporterId,String partnerId,String reason,String description){
            this.reporterId=reporterId;
            this.partnerId=partnerId;
            this.reason=reason;
            this.description=description;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result;
            try {
                // Any IOException, including a non-success HTTP status thrown by submitReport,
                // becomes false; the response body is not used.
                submitReport(reporterId,partnerId,reason,description);
                result=true;
            } catch (IOException e) {
                Log.i(logTag,e.getMessage(),e);
                result=false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                Toast.makeText(HomeActivity.this,"Report submitted successfully." , Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(HomeActivity.this,"Error in submitting in report" , Toast.LENGTH_LONG).show();
            }

        }


    }

    /**
     * Blocking call that must not run on the UI thread; each call builds its own client with
     * 60-second connect and read timeouts.
     */
    public String submitReport(String reporterId,String partnerId,String reason,String description) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

// Create request for remote resource.
        FormBody formBody = new FormBody.Builder()
                .add("reporter",String.valueOf(reporterId))
                .add("report_to",partnerId)
                .add("reason",reason)
                .add("desc",description)
                .build();


// Execute the request and retrieve response.
        Response response = client.newCall(new Request.Builder()
                .url("https://chat-server.example:4000/api/auth/report/add")
                .post(formBody)
                .build()).execute();

        System.out.println("response is"+response.code());
// Confirm that request has been successful.
        if(!response.isSuccessful()) {
            // Non-2xx responses are closed and turned into an IOException, which ReportTask shows
            // as the error toast.
            response.close();
            throw new IOException("Unexpected code " + response);
        }

// Retrieve detailed response status.
        Headers responseHeaders = response.headers();
        // Every response header is printed to standard output for debugging before the body is
        // read.
        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

// Retrieve response body as a String.
        return response.body().string();
    }
}
