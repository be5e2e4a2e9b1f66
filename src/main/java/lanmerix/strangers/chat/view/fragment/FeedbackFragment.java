/*
 * Collects a feedback form and posts it to a backend endpoint as URL-encoded form fields. The form
 * has a description, an optional email and a type chosen from a spinner. The submit click
 * validates input on the main thread and then hands the values to SendFeedbackTask. That task
 * calls sendFeedback in its background step, and its post step reports success or failure with a
 * Toast. The two newInstance arguments travel in the argument Bundle and are read back into param1
 * and param2 when a(Bundle) runs.
 */
package lanmerix.strangers.chat.view.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.a.h;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.prefs.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FeedbackFragment extends h {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bound in a(View, Bundle) from the inflated layout; the submit handler reads all three, so
     * they must be bound before any click.
     */
    private TextView descView, emailView;
    private Spinner typeSpinner;

    private String param1;
    private String param2;

    private OnFeedbackListener listener;

    public static FeedbackFragment newInstance(String param1, String param2) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        a(STYLE_NO_FRAME, R.style.SendFeedbackTheme);
        super.a(savedInstanceState);
        // Guarded because an instance built without newInstance has no argument Bundle, which
        // leaves both params null.
        if (h() != null) {
            param1 = h().getString(ARG_PARAM1);
            param2 = h().getString(ARG_PARAM2);
        }
    }

    // Inflate the layout for this fragment
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_feedback, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        descView = (TextView)view.findViewById(R.id.et_desc);
        emailView = (TextView)view.findViewById(R.id.et_email);
        typeSpinner = (Spinner)view.findViewById(R.id.sp_feedback_type);

        view.findViewById(R.id.btn_submit_feedback).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Checks run in order: an empty description blocks the submit first, and
                        // only a non-empty email is checked with AppUtils.isValidEmail. For
                        // example, desc "hi" with an empty email passes, while desc "hi" with
                        // email "abc" shows "Invalid email id".
                        if(TextUtils.isEmpty(descView.getText())){
                            Toast.makeText(k(), "Please enter description", Toast.LENGTH_SHORT).show();
                        }else if(!TextUtils.isEmpty(emailView.getText()) && !AppUtils.isValidEmail(emailView.getText())){
                            Toast.makeText(k(), "Invalid email id", Toast.LENGTH_SHORT).show();
                        }else{
                            // The sender is identified by the device's Settings.Secure.ANDROID_ID,
                            // read through the application context held in AppClass.appContext.
                            String feedbackby = Settings.Secure.getString(AppClass.appContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            // The cast assumes the spinner holds String items.
                            String type = (String)typeSpinner.getSelectedItem();
                            String desc = descView.getText().toString();
                            String email = emailView.getText().toString();
                            // Each click that passes validation starts a new task, so repeated
                            // taps send repeated posts.
                            new SendFeedbackTask(feedbackby, type, desc, email).execute();
                        }
                    }
                }
        );
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void c() {
        super.c();
        listener = null;
    }

    public interface OnFeedbackListener {
    }

    private class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Values captured at click time, so later edits to the fields don't change what this task
         * sends.
         */
        String feedbackBy, type, desc, email;
        public SendFeedbackTask(String feedbackBy, String type, String desc, String email){
            this.feedbackBy = feedbackBy;
            this.type = type;
            this.desc = desc;
            this.email = email;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when sendFeedback throws IOException, including the one it throws for a
            // non-2xx status; the returned body text is not used.
            Boolean result =false ;
            try {
                sendFeedback(feedbackBy, type, desc, email);
                result = true;
            } catch (IOException e) {
                Log.d("ContentValues", e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Runs after the background work; any exception from a(), k() or the Toast is
                // printed and swallowed rather than propagated.
                a();
                if(result)
                    Toast.makeText(k(), "Feedback Sent successfully", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(k(), "Error! Try again", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public String sendFeedback(String feedbackby, String type, String desc, String email) throws IOException {

        // A new client is built for each call, with 60-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(60L, TimeUnit.SECONDS).
                readTimeout(60L, TimeUnit.SECONDS).
                build();
        // String.valueOf turns a null ANDROID_ID into the text "null"; the other three values are
        // added as they are.
        FormBody body = new FormBody.Builder().
                add("feedback_by", String.valueOf(feedbackby)).
                add("feedback_type",type).
                add("desc",desc).
                add("email",email).build();
        Request request = new Request.Builder().url("https://backend.example:4000/api/auth/feedback/add").
                post(body).
                build();
        // execute() blocks the calling thread until the server answers, which is why this runs
        // from doInBackground.
        Response response = client.newCall(request).execute();
        System.out.println("response is"+response.code());

        // Any status outside 200–299 closes the response and becomes an IOException, which
        // doInBackground turns into the failure Toast.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        Headers responseHeaders = response.headers();
        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        // On success, the whole body is read as a string and returned.
        return response.body().string();
    }
}
