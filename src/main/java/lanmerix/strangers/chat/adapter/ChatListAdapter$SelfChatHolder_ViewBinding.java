package lanmerix.strangers.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import lanmerix.strangers.chat.R;

/**
 * Binds each self holder field to its view by id. Every id must exist in item_conversation_self
 * with the declared type.
 */
public class ChatListAdapter$SelfChatHolder_ViewBinding implements Unbinder {
    private ChatListAdapter.SelfChatHolder target;

    /**
     * The field-name strings appear only in error messages, so renaming a field needs this class
     * to be regenerated.
     */
    public ChatListAdapter$SelfChatHolder_ViewBinding(ChatListAdapter.SelfChatHolder target, View source) {
        this.target = target;

        target.mTvRightText = butterknife.a.a_2.a(source, R.id.tv_right, "field 'mTvRightText'", TextView.class);
        target.mIvStatusRight = butterknife.a.a_2.a(source, R.id.iv_status_right, "field 'mIvStatusRight'", ImageView.class);
        target.mTvRightTimeStamp = butterknife.a.a_2.a(source, R.id.tv_timestamp_right, "field 'mTvRightTimeStamp'", TextView.class);
        target.mLayIvRight = butterknife.a.a_2.a(source, R.id.lay_iv_right, "field 'mLayIvRight'", ViewGroup.class);
        target.mIvRight = butterknife.a.a_2.a(source, R.id.iv_right, "field 'mIvRight'", ImageView.class);
        target.mPbIvRight = butterknife.a.a_2.a(source, R.id.pb_iv_right, "field 'mPbIvRight'", ProgressBar.class);
        target.mBtnUpload = butterknife.a.a_2.a(source, R.id.btn_upload, "field 'mBtnUpload'", Button.class);
        target.mLayCamRight = butterknife.a.a_2.a(source, R.id.lay_cam_right, "field 'mLayCamRight'", ViewGroup.class);
    }
}
