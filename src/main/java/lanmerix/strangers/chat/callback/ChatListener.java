package lanmerix.strangers.chat.callback;

import org.json.JSONObject;

/**
 * Sends the chat screen's messages, read receipts and typing events to the partner.
 */
public interface ChatListener {

    void sendReadReceipt(String messageId);

    void sendMessage(JSONObject message);

    void sendTyping();
}
