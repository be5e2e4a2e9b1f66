/*
 * Shows the screen between chats, with either a start panel holding a button or a searching panel,
 * chosen from the type argument. It also holds an optional ad card, a topic spinner, a report
 * button and a feedback link. The hosting Context must implement ChatView; it is stored in
 * a(Context), cleared in c(), and user actions such as start chat, report partner and stop
 * searching are forwarded to it. AppClass.chatManager holds the current topic: the status text,
 * spinner selection and stop dialog read it, and the spinner writes it. When the searching panel
 * opens from the type argument, an 8-second Handler post replaces the status text, and e() removes
 * that post.
 */
package lanmerix.strangers.chat.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.a.i;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.callback.ChatView;
import lanmerix.strangers.chat.model.AdModel;

import java.util.List;

public class SearchFragment extends i {
    private static final String TAG = SearchFragment.class.getSimpleName();
    private Button reportButton;
    private ViewGroup reportLayout;
    private ViewGroup startLayout;
    private ViewGroup searchingLayout;

    private ViewGroup adView;
    private ImageView adLogo;
    private TextView adTitle, adDesc;

    private String reason, type;
    private TextView statusText;
    private TextView reasonText;
    private ChatView chatView;
    private Handler handler;
    /**
     * 0 means searching because of a null or unrecognised type, 1 means the start panel is shown,
     * and 2 means searching from "next" or after the start button; isSearching is true only for 2.
     */
    private int mode = 0;

    public static SearchFragment newInstance(String type, String reason) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("reason", reason);
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (h() != null) {
            type = h().getString("type");
            reason = h().getString("reason");
        }
        // Created here, so scheduleTimeout and the removal in e() depend on this having run.
        handler = new Handler();
    }

    // Inflate the layout for this fragment
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_again, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        searchingLayout = (ViewGroup) view.findViewById(R.id.lay_searching);
        startLayout = (ViewGroup) view.findViewById(R.id.lay_start);
        // The app name is passed to onTopicSelected only while a ChatView is stored.
        if(chatView != null) {
            chatView.onTopicSelected(a(R.string.app_name));
        }
        statusText = (TextView)view.findViewById(R.id.tv_search_status);
        reasonText = (TextView)view.findViewById(R.id.tv_reason);
        reportLayout = (ViewGroup) view.findViewById(R.id.lay_report);
        reportButton = (Button) view.findViewById(R.id.btn_report_user);

        // Runs before the type branches so the status includes the current topic; the default
        // branch below overwrites it with the plain text.
        updateStatusText();
        final Button button = (Button)view.findViewById(R.id.btn_start);
        // Examples: "again" sets the button to "Chat again" and shows the report row, plus the
        // reason line when a reason was given. "next" goes straight to the searching panel and
        // schedules the timeout. "start" shows "Chat Now" with the report and reason hidden, and
        // null or any other value also searches, with the plain status.
        if (type != null && type.equals("again")) {
            mode = 1;
            button.setText("Chat again");
            reportLayout.setVisibility(View.VISIBLE);
            if(reason != null) {
                reasonText.setVisibility(View.VISIBLE);
            }
        } else if (type != null && type.equals("next")) {
            mode = 2;
            searchingLayout.setVisibility(View.VISIBLE);
            startLayout.setVisibility(View.GONE);
            scheduleTimeout();
        } else if (type != null && type.equals("start")) {
            mode = 1;
            button.setText("Chat Now");
            searchingLayout.setVisibility(View.GONE);
            startLayout.setVisibility(View.VISIBLE);
            reportLayout.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        } else {
            mode = 0;
            statusText.setText("Searching for stranger");
            searchingLayout.setVisibility(View.VISIBLE);
            startLayout.setVisibility(View.GONE);
            scheduleTimeout();
        }
        button.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Without a ChatView the click does nothing; with one, mode becomes 2 and
                        // the searching panel replaces the start panel before the host is asked to
                        // start.
                        if (chatView != null) {
                            mode = 2;
                            updateStatusText();
                            searchingLayout.setVisibility(View.VISIBLE);
                            startLayout.setVisibility(View.GONE);
                            chatView.onStartChat();
                        }
                    }
                }
        );
        reportButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        chatView.onReportPartner();
                    }
                }
        );
        view.findViewById(R.id.lay_feedback).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens FeedbackFragment only while k() is non-null and not finishing;
                        // newInstance(null, null) leaves both its params null.
                        if(k() != null && !k().isFinishing()){
                            FragmentTransaction fragmentManager = k().getSupportFragmentManager().beginTransaction();
                            FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(null, null);
                            feedbackFragment.a(fragmentManager, "");
                        }
                    }
                }
        );
        // Both helpers look views up through s() and read chatView, so they run after the fields
        // above are bound.
        setupAd();
        setupTopics();
    }

    private void updateStatusText() {
        // Example: topic "music" gives "Searching for stranger interested in music", while a null
        // topic keeps the base text.
        String topic = AppClass.chatManager.getTopic();
        String text = "Searching for stranger";
        if (topic != null) {
            text += " interested in " + topic;
        }
        statusText.setText(text);
    }

    private void setupTopics() {
        // The spinner is filled only when the host offers at least one topic; otherwise the whole
        // topic row is hidden.
        if(chatView != null && chatView.getTopics() != null && chatView.getTopics().size() > 0) {
            Spinner topicsSpinner = (Spinner) s().findViewById(R.id.sp_topics);
            TopicAdapter arrayAdapter = new TopicAdapter(j(), android.R.layout.simple_spinner_item, chatView.getTopics());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            topicsSpinner.setAdapter(arrayAdapter);
            // Preselects the chatManager's current topic, or index 0 when it isn't in the list.
            topicsSpinner.setSelection(selectedTopicIndex());
            topicsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection stores the item's text as the chatManager topic, which
                    // updateStatusText and showStopDialog read.
                    AppClass.chatManager.setTopic(parent.getItemAtPosition(position).toString());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else{
            s().findViewById(R.id.lay_topics).setVisibility(View.GONE);
        }
    }

    private void setupAd() {
        adView = (ViewGroup) s().findViewById(R.id.lay_ad_view);
        adLogo = (ImageView) s().findViewById(R.id.ad_logo);
        adTitle = (TextView) s().findViewById(R.id.ad_title);
        adDesc = (TextView) s().findViewById(R.id.ad_desc);
        // Hidden first, so the card shows only when the host reports a loaded ad and also returns
        // one.
        adView.setVisibility(View.GONE);
        if (chatView != null && chatView.isAdLoaded() && chatView.getAd() != null) {
            final AdModel ad = chatView.getAd();
            Log.i(TAG, "loading logohttps://backend.example:4000/api/adservice/ad/logo/" + ad.getLogo());
            // The logo URL is the fixed ad-service path followed by the ad's logo value, and Glide
            // centre-crops the image into adLogo.
            Glide.with(k()).load("https://backend.example:4000/api/adservice/ad/logo/" + ad.getLogo()).centerCrop().into(adLogo);
            adTitle.setText(ad.getAppTitle());
            adDesc.setText(ad.getDisplayText());
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW with CATEGORY_BROWSABLE lets an app that can browse the redirect
                    // link handle the click.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getRedirectUrl()));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    a(intent);
                }
            });
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does a linear, case-insensitive search of the host's topics and returns the first match, or
     * 0 when the topic is null or absent. For example, "Music" against ["anything", "music"] gives
     * 1.
     */
    private int selectedTopicIndex() {
        int  selectedPos = 0;
        String currentTopic = AppClass.chatManager.getTopic();
        if (currentTopic != null) {
            // Only called from setupTopics after it checked that chatView and its topic list are
            // non-null and non-empty.
            for (int i = 0; i < chatView.getTopics().size(); i++) {
                String topic = chatView.getTopics().get(i);
                if (currentTopic.equalsIgnoreCase(topic)) {
                    selectedPos = i;
                    break;
                }
            }
        }
        return selectedPos;
    }

    private void scheduleTimeout() {
        // 8000 ms is 8 seconds; after that the status line shows the busy message unless e()
        // removed the post first.
        handler.postDelayed(timeoutRunnable, 8000);
    }

    @Override
    public void e() {
        super.e();
        // Removes the pending timeout so timeoutRunnable does not write to statusText after this
        // point.
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Held in a field so the same Runnable instance is both posted and removed, which
     * removeCallbacks needs in order to match it.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setText("Seems like other Strangers are too busy in Chat! Please wait or try topic #anything");
        }
    };

    @Override
    public void a(Context context) {
        super.a(context);
        // A host that is not a ChatView fails at once with a RuntimeException.
        if (context instanceof ChatView) {
            chatView = (ChatView) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement UserInteractionHandler");
        }
    }

    @Override
    public void c() {
        super.c();
        chatView = null;
    }

    public boolean isSearching(){
       return mode == 2;
    }

    public void showStopDialog() {
        try {
            // Any exception while building or showing the dialog is printed and ignored, for
            // example when k() is null.
            new android.support.v7.app.AlertDialog.Builder(k())
                    .setTitle("Stop or Change Topic?")
                    .setMessage("Are you sure you want stop searching for topic " + AppClass.chatManager.getTopic() + " ?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Casts k() to ChatView; when k() is null the Yes button does nothing and
                        // the dialog stays open.
                        if (k() != null) {
                                ((ChatView) k()).stopSearching();
                                dialog.dismiss();
                            }
                        }

                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class TopicAdapter extends ArrayAdapter<String>{
        /**
         * Keeps the host's list itself, so getCount and both view methods read it directly.
         */
        List<String> topics;
        public TopicAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.topics = objects;
        }

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled view is reused and item_topic is inflated only when none is passed;
                // the same layout is used for the closed spinner and its dropdown.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_topic, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_topic);
            textView.setText(topics.get(position));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Same row building as getView, so dropdown entries and the closed spinner show
                // topics identically.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_topic, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_topic);
            textView.setText(topics.get(position));

            return convertView;
        }
    }

}
