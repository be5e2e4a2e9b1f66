/*
 * Fills the view fields of a ChatListAdapter.PartnerChatHolder by looking up each id in the
 * inflated partner item view and casting the result to the field's type. Every lookup is required,
 * so a layout without one of these ids fails during binding with an error that names the field.
 * unbind only drops the reference to the holder and leaves the fields assigned.
 */
package lanmerix.strangers.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lanmerix.strangers.chat.R;

public class ChatListAdapter$PartnerChatHolder_ViewBinding implements Unbinder {
    private ChatListAdapter.PartnerChatHolder target;

    public ChatListAdapter$PartnerChatHolder_ViewBinding(ChatListAdapter.PartnerChatHolder target, View source) {
        this.target = target;

        target.mTvLeftText = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'mTvLeftText'", TextView.class);
        target.mTvLeftTimeStamp = Utils.findRequiredViewAsType(source, R.id.tv_timestamp_left, "field 'mTvLeftTimeStamp'", TextView.class);
        target.mLayIvLeft = Utils.findRequiredViewAsType(source, R.id.lay_iv_left, "field 'mLayIvLeft'", ViewGroup.class);
        target.mIvLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'mIvLeft'", ImageView.class);
        target.mPbIvLeft = Utils.findRequiredViewAsType(source, R.id.pb_iv_left, "field 'mPbIvLeft'", ProgressBar.class);
        target.mLayCamLeft = Utils.findRequiredViewAsType(source, R.id.lay_cam_left, "field 'mLayCamLeft'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        target = null;
    }
}
