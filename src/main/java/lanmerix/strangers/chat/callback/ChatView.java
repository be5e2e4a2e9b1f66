package lanmerix.strangers.chat.callback;

import lanmerix.strangers.chat.model.AdModel;

import java.util.List;

/**
 * Contract the chat screen implements for topics, the ad, and starting, leaving and reporting chats.
 */
public interface ChatView {

    void onTopicSelected(String topic);
    void clearChat();
    boolean isAdLoaded();
    AdModel getAd();
    List<String> getTopics();
    void onStartChat();
    void onNextStranger();
    void stopSearching();
    void onReportPartner();
}
