// Stand-in for FinestWebView (not served by any registry): opens the url in a browser.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a(boolean flag) {
            return this;
        }

        /**
         * Opens an external browser rather than the library's in-app web view.
         */
        public void show(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
