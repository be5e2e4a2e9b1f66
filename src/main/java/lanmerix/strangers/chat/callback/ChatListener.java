package lanmerix.strangers.chat.callback;

import org.json.JSONObject;

/**
 * Callbacks for one chat request; the shown code does not fix the order in which they are called.
 */
public interface ChatListener {

    void onError(String message);

    void onResponse(JSONObject response);

    void onComplete();
}
