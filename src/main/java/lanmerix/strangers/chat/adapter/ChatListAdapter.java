/*
 * Shows rows of the conversation table, read from a Cursor, as chat bubbles in a RecyclerView. The
 * is_from column picks one of two layouts: 0 uses the self layout, and 1 and 2 use the partner
 * layout. For each row, message_type chooses text or image display. On the self side, media_status
 * drives the upload spinner, button and dimming, and read_status picks the tick icon. The
 * timestamp column is cut down to a 12-hour time. Tapping an image opens FullScreenImageFragment,
 * and the self side's upload button calls back into the UploadListener given by the owner.
 */
package lanmerix.strangers.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.view.fragment.FullScreenImageFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChatListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {
    private static final String logTag = ChatListAdapter.class.getSimpleName();
    private UploadListener uploadListener;
    /**
     * Parses the text that ConversationDao.getAllMessages selects as timestamp, which SQLite's
     * datetime() produces in exactly this pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pads hours and minutes to two digits, so 5 becomes "05".
     */
    DecimalFormat timeFormat = new DecimalFormat("00");
    private Context context;

    /**
     * The public constructor chains here so that the superclass stores the cursor and registers
     * its observer before the context and listener are set.
     */
    private ChatListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * listener may be null; the upload button then does nothing when tapped.
     */
    public ChatListAdapter(Context context, Cursor cursor, UploadListener listener) {
        this(context, cursor);
        this.context = context;
        this.uploadListener = listener;
    }


    @Override
    public int getItemViewType(int position) {
        // Define the view type that should be displayed at the given position
        Cursor cursor = getCursor();
        // This moves the shared cursor, so its current row is now position.
        cursor.moveToPosition(position);
        int type = cursor.getInt(cursor.getColumnIndex("is_from"));
        // 0 maps to the self layout, and 1 and 2 both map to the partner layout. Any other value
        // returns -1.
        switch (type) {
            case 0: // self
                return 0;
            case 1: // partner
                return 1;
            case 2: // partner
                return 1;
        }
        return -1;
    }

    /**
     * viewType comes from getItemViewType. The item view is inflated with attachToRoot false
     * because RecyclerView attaches it itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 0:
                View leftView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_conversation_self, parent, false);
                vh = new SelfChatHolder(leftView);
                break;
            case 1:
                View rightView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_conversation_other, parent, false);
                vh = new PartnerChatHolder(rightView);
                break;
        }

        return vh;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // getItemViewType moves the cursor to cursor.getPosition(), so the row stays the same and
        // each cast matches the holder created for that row's type.
        int viewType = getItemViewType(cursor.getPosition());
        switch (viewType) {
            case 0:
                bindSelfHolder((SelfChatHolder) holder, cursor);
                break;
            case 1:
                bindPartnerHolder((PartnerChatHolder) holder, cursor);
                break;
        }
    }

    /**
     * Fills a partner bubble. A text row (type 0) shows only the text view. Types 1 and 2 show the
     * image layout, and type 2 also shows the camera layout. For image rows, the message column
     * holds a name that is appended to the media server path and loaded over the network.
     */
    public void bindPartnerHolder(final PartnerChatHolder holder, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int isFrom = cursor.getInt(cursor.getColumnIndex("is_from"));
        int readStatus = cursor.getInt(cursor.getColumnIndex("read_status"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
        int mediaStatus = cursor.getInt(cursor.getColumnIndex("media_status"));
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        timestamp = formatTimestamp(timestamp);
        switch (messageType) {
            case 0:
                holder.mTvLeftText.setText(message);
                holder.mTvLeftText.setVisibility(View.VISIBLE);
                holder.mLayIvLeft.setVisibility(View.GONE);

                break;
            case 1:
            case 2: {

                if (messageType == 1) {
                    holder.mLayCamLeft.setVisibility(View.GONE);
                } else if (messageType == 2) {
                    holder.mLayCamLeft.setVisibility(View.VISIBLE);
                }
                holder.mTvLeftText.setVisibility(View.GONE);

                holder.mLayIvLeft.setVisibility(View.VISIBLE);

                if (message != null) {
                    // The image name is used as the last path segment of the remote media address.
                    String media_url = "https://chat-media.example:4000/api/post/image/" + message;
                    //  Glide
                    Glide.with(context)
                            .load(media_url)
                            .placeholder(R.drawable.placehoder)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Hides the spinner once the image arrives. Returning false
                                    // here and in onException lets Glide still put the drawable or
                                    // error result into mIvLeft itself.
                                    holder.mPbIvLeft.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(holder.mIvLeft);

                    //  Full View Image
                    holder.mLayIvLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // context is cast to AppCompatActivity, so the adapter has to be built
                            // with an activity context, not the application context.
                            FragmentTransaction fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                            // Passes the raw message value, not the full URL, with false where the
                            // self side passes true.
                            FullScreenImageFragment fragment = FullScreenImageFragment.newInstance(message, false);
                            fragment.a(fragmentManager, "");
                        }
                    });
                }
                else {
                    // RecyclerView reuses holders, so this cancels any pending load and removes
                    // the previous row's click listener and image. Otherwise a bubble with no
                    // image name yet would show another row's picture.
                    Glide.clear(holder.mIvLeft);
                    holder.mLayIvLeft.setOnClickListener(null);
                    holder.mIvLeft.setImageResource(R.drawable.placehoder);
                    holder.mPbIvLeft.setVisibility(View.VISIBLE);
                }
            }
            break;
        }

        //  timestamp
        holder.mTvLeftTimeStamp.setText(timestamp);
    }

    /**
     * Fills the user's own bubble. For image types, the message column holds a local file path.
     * That path is loaded from disk, passed to the full-screen view, and handed to UploadListener
     * together with the row id and type when the upload button is tapped. The delivery icon is set
     * for every message type.
     */
    public void bindSelfHolder(final SelfChatHolder holder, Cursor cursor) {
        // Declared final so the upload click listener can capture it. It reaches UploadListener as
        // recordId, widened to long.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int isFrom = cursor.getInt(cursor.getColumnIndex("is_from"));
        int readStatus = cursor.getInt(cursor.getColumnIndex("read_status"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
        int mediaStatus = cursor.getInt(cursor.getColumnIndex("media_status"));
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        timestamp = formatTimestamp(timestamp);

        switch (messageType) {
            case 0:
                holder.mTvRightText.setText(message);
                holder.mTvRightText.setVisibility(View.VISIBLE);
                holder.mLayIvRight.setVisibility(View.GONE);

                break;
            case 1:
            case 2:

                if (messageType == 1) {
                    holder.mLayCamRight.setVisibility(View.GONE);
                } else if (messageType == 2) {
                    holder.mLayCamRight.setVisibility(View.VISIBLE);
                }

                holder.mTvRightText.setVisibility(View.GONE);

                //  Full View Image
                holder.mLayIvRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                        FullScreenImageFragment fragment = FullScreenImageFragment.newInstance(message, true);
                        fragment.a(fragmentManager, "");
                    }
                });

                // Glide
                Glide.with(context)
                        .load(new File(message))
                        .centerCrop()
                        .into(holder.mIvRight);

                //  Upload Button
                holder.mBtnUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (uploadListener != null) {
                            uploadListener.onUpload(message, id, messageType);
                        }
                    }
                });

                // 0 shows the spinner at alpha 0.4, 1 shows the upload button at alpha 0.4, and 2
                // hides both at full opacity. Any other value leaves these views as the reused
                // holder last had them.
                switch (mediaStatus) {
                    case 0:
                        //  pending
                        holder.mPbIvRight.setVisibility(View.VISIBLE);
                        holder.mBtnUpload.setVisibility(View.GONE);
                        holder.mIvRight.setAlpha(0.4f);
                        break;

                    case 1:
                        //  failed
                        holder.mPbIvRight.setVisibility(View.GONE);
                        holder.mBtnUpload.setVisibility(View.VISIBLE);
                        holder.mIvRight.setAlpha(0.4f);
                        break;

                    case 2:
                        // complete
                        holder.mPbIvRight.setVisibility(View.GONE);
                        holder.mBtnUpload.setVisibility(View.GONE);
                        holder.mIvRight.setAlpha(1.0f);
                        break;

                }
                holder.mLayIvRight.setVisibility(View.VISIBLE);

                break;

        }

        //  time stamp
        holder.mTvRightTimeStamp.setText(timestamp);

        //  status
        switch (readStatus) {
            // 0 (ic_msg_pending) and 1 (ic_msg_sent) are tinted gray and 2 (ic_msg_read) blue.
            // SRC_ATOP recolours only the icon's opaque pixels.
            case 0:
                holder.mIvStatusRight.setImageResource(R.drawable.ic_msg_pending);
                holder.mIvStatusRight.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP));
                break;
            case 1:
                holder.mIvStatusRight.setImageResource(R.drawable.ic_msg_sent);
                holder.mIvStatusRight.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP));
                break;
            case 2:
                holder.mIvStatusRight.setImageResource(R.drawable.ic_msg_read);
                holder.mIvStatusRight.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.holo_blue_dark), PorterDuff.Mode.SRC_ATOP));
                break;

        }


    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into 12-hour text, so "2020-01-01 13:05:00" becomes "01:05 PM"
     * and noon and midnight show as "12:..". On a parse failure it returns an empty string.
     */
    private String formatTimestamp(String timestamp) {
        String timeStamp = "";
        try {
            Date date = dateFormat.parse(timestamp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // Calendar.HOUR runs from 0 to 11, and (h + 11) % 12 + 1 maps it to 1–12. For example,
            // 0 gives 11 % 12 + 1 = 12, and 5 gives 16 % 12 + 1 = 5.
            timeStamp = timeFormat.format((cal.get(Calendar.HOUR) + 11) % 12 + 1) + ":" + timeFormat.format(cal.get(Calendar.MINUTE));
            timeStamp += " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }


    /**
     * Views for the partner layout item_conversation_other. The fields are package-private because
     * the generated binding class assigns them directly.
     */
    public class PartnerChatHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_left)
        TextView mTvLeftText;
        @BindView(R.id.tv_timestamp_left)
        TextView mTvLeftTimeStamp;
        @BindView(R.id.lay_iv_left)
        ViewGroup mLayIvLeft;
        @BindView(R.id.iv_left)
        ImageView mIvLeft;
        @BindView(R.id.pb_iv_left)
        ProgressBar mPbIvLeft;
        @BindView(R.id.lay_cam_left)
        ViewGroup mLayCamLeft;


        public PartnerChatHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }


    /**
     * Views for the self layout item_conversation_self, including the upload button and the
     * read-status icon, assigned directly by the generated binding class.
     */
    public class SelfChatHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_right)
        TextView mTvRightText;
        @BindView(R.id.iv_status_right)
        ImageView mIvStatusRight;
        @BindView(R.id.tv_timestamp_right)
        TextView mTvRightTimeStamp;
        @BindView(R.id.lay_iv_right)
        ViewGroup mLayIvRight;
        @BindView(R.id.iv_right)
        ImageView mIvRight;
        @BindView(R.id.pb_iv_right)
        ProgressBar mPbIvRight;
        @BindView(R.id.btn_upload)
        Button mBtnUpload;
        @BindView(R.id.lay_cam_right)
        ViewGroup mLayCamRight;

        public SelfChatHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }

    /**
     * Called from the upload button's click handler. filePath is the local path from the message
     * column, and recordId is the row's _id.
     */
    public interface UploadListener {
        void onUpload(String filePath, long recordId, int messageType);
    }
}
