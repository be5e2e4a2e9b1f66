/*
 * Fills the view fields of a ChatListAdapter.SelfChatHolder by looking up each id in the inflated
 * self item view, including the upload button and the read-status icon. Every lookup is required,
 * so a layout without one of these ids fails during binding with an error that names the field.
 * unbind only drops the holder reference.
 */
package lanmerix.strangers.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lanmerix.strangers.chat.R;

public class ChatListAdapter$SelfChatHolder_ViewBinding implements Unbinder {
    private ChatListAdapter.SelfChatHolder target;

    /**
     * The holder's constructor reaches this through ButterKnife.bind, so every field is set before
     * bindSelfHolder uses it.
     */
    public ChatListAdapter$SelfChatHolder_ViewBinding(ChatListAdapter.SelfChatHolder target, View source) {
        this.target = target;

        target.mTvRightText = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'mTvRightText'", TextView.class);
        target.mIvStatusRight = Utils.findRequiredViewAsType(source, R.id.iv_status_right, "field 'mIvStatusRight'", ImageView.class);
        target.mTvRightTimeStamp = Utils.findRequiredViewAsType(source, R.id.tv_timestamp_right, "field 'mTvRightTimeStamp'", TextView.class);
        target.mLayIvRight = Utils.findRequiredViewAsType(source, R.id.lay_iv_right, "field 'mLayIvRight'", ViewGroup.class);
        target.mIvRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'mIvRight'", ImageView.class);
        target.mPbIvRight = Utils.findRequiredViewAsType(source, R.id.pb_iv_right, "field 'mPbIvRight'", ProgressBar.class);
        target.mBtnUpload = Utils.findRequiredViewAsType(source, R.id.btn_upload, "field 'mBtnUpload'", Button.class);
        target.mLayCamRight = Utils.findRequiredViewAsType(source, R.id.lay_cam_right, "field 'mLayCamRight'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        target = null;
    }
}
