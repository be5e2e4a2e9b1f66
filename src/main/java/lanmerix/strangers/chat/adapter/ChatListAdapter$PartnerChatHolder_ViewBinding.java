package lanmerix.strangers.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import lanmerix.strangers.chat.R;

/**
 * Binds each partner holder field to its view by id. Every id must exist in
 * item_conversation_other with the stated type.
 */
public class ChatListAdapter$PartnerChatHolder_ViewBinding implements Unbinder {
    private ChatListAdapter.PartnerChatHolder target;

    /**
     * The field-name strings appear only in the error messages raised when a view is missing or
     * has the wrong type.
     */
    public ChatListAdapter$PartnerChatHolder_ViewBinding(ChatListAdapter.PartnerChatHolder target, View source) {
        this.target = target;

        target.mTvLeftText = butterknife.a.a_2.a(source, R.id.tv_left, "field 'mTvLeftText'", TextView.class);
        target.mTvLeftTimeStamp = butterknife.a.a_2.a(source, R.id.tv_timestamp_left, "field 'mTvLeftTimeStamp'", TextView.class);
        target.mLayIvLeft = butterknife.a.a_2.a(source, R.id.lay_iv_left, "field 'mLayIvLeft'", ViewGroup.class);
        target.mIvLeft = butterknife.a.a_2.a(source, R.id.iv_left, "field 'mIvLeft'", ImageView.class);
        target.mPbIvLeft = butterknife.a.a_2.a(source, R.id.pb_iv_left, "field 'mPbIvLeft'", ProgressBar.class);
        target.mLayCamLeft = butterknife.a.a_2.a(source, R.id.lay_cam_left, "field 'mLayCamLeft'", ViewGroup.class);
    }
}
