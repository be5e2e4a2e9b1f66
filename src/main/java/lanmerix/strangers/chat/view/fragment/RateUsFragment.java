/*
 * Asks the user for a star rating and records the outcome in AppClass.chatManager: rated, another
 * rate-later tap, or never ask. One click listener serves the submit button, the later button and
 * the never-ask text, and each branch that records something then calls a(). The
 * a(FragmentTransaction, String) override adds this fragment to the given transaction and commits
 * it, returning the id from commit.
 */
package lanmerix.strangers.chat.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;

public class RateUsFragment extends h {

    private RateUsListener listener;
    private Button rateSubmitButton, rateLaterButton;
    private TextView neverAskText;
    private RatingBar ratingBar;
    private boolean dismissed = false;


    public static RateUsFragment newInstance(String name, boolean fromLocal) {
        RateUsFragment fragment = new RateUsFragment();
        Bundle args = new Bundle();
        fragment.g(args);
        return fragment;
    }


    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);


        if (h() != null) {

        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b(false);
        return inflater.inflate(R.layout.fragment_rate_us, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        rateSubmitButton = (Button) view.findViewById(R.id.btn_rate_submit);
        rateLaterButton = (Button) view.findViewById(R.id.btn_rate_later);
        neverAskText = (TextView) view.findViewById(R.id.tv_never_ask);
        ratingBar = (RatingBar) view.findViewById(R.id.rb_RateUs);
        rateSubmitButton.setOnClickListener(clickListener);
        rateLaterButton.setOnClickListener(clickListener);
        neverAskText.setOnClickListener(clickListener);

        // The never-ask text shows only when the rate-later count is above 3. A count of 3 keeps
        // it hidden, and 4 shows it.
        if (AppClass.chatManager.getRateLaterCount() > 3) {
            neverAskText.setVisibility(View.VISIBLE);
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_rate_submit:

                    float rating = ratingBar.getRating();
                    // A rating of 0 shows a prompt and breaks out without recording anything or
                    // calling a(), so the form stays open.
                    if (rating == 0) {
                        Toast.makeText(k(), "Please provide us Rating", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (rating >= 3) {
                        Toast.makeText(k(), "Please rate us on PlayStore", Toast.LENGTH_SHORT).show();
                        final String appPackageName = k().getPackageName();
                        try {
                            a(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            a(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        Toast.makeText(k(), "Thank You!", Toast.LENGTH_SHORT).show();
                    }
                    AppClass.chatManager.setRated(true);
                    a();
                    break;
                case R.id.btn_rate_later:
                    // Adds one to the rate-later count that controls the never-ask text above.
                    int count = AppClass.chatManager.getRateLaterCount();
                    count++;
                    AppClass.chatManager.setRateLaterCount(count);
                    a();
                    break;
                case R.id.tv_never_ask:
                    AppClass.chatManager.setNeverAsk(true);
                    a();
                    break;
            }
        }
    };

    @Override
    public int a(FragmentTransaction transaction, String tag) throws IllegalStateException {
        transaction.add(this, tag);
        return transaction.commit();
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

    public interface RateUsListener {
    }

}
