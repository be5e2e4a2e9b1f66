/*
 * Shows one stranger-chat conversation kept in the local ConversationDao store. Every send,
 * receive, status change and upload writes to the store first, then reloads all messages into a
 * new cursor and swaps it into the ChatListAdapter. Outgoing text goes out through
 * chatListener.sendMessage with the row id from the insert. Images are picked, cropped square,
 * compressed and posted over HTTP in an UploadTask, and then the server's filename and message id
 * are sent the same way. Incoming messages and statuses arrive as JSON strings and switch to the
 * UI thread before touching the adapter. a(Context) must set userInteractionHandler before a(View,
 * Bundle) runs, because the view setup calls it straight away.
 */
package lanmerix.strangers.chat.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.a.i;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import id.zelory.compressor.Compressor;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.adapter.ChatListAdapter;
import lanmerix.strangers.chat.callback.ChatListener;
import lanmerix.strangers.chat.callback.ChatView;
import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.media.MediaPicker;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatListAdapter.UploadListener so the adapter can call onUpload to retry an image
 * upload.
 */
public class ChatFragment extends i implements ChatListAdapter.UploadListener {
    private static final String TAG = ChatFragment.class.getSimpleName();
    ChatListener chatListener;
    private ChatView userInteractionHandler;
    private RecyclerView chatList;
    private Button sendButton;
    private ImageView pickImageButton;
    private EmojiEditText messageInput;
    private Handler handler;
    private ChatListAdapter adapter;
    private Cursor cursor;
    /**
     * Gate for typing events. True means the next keystroke may open a 2-second window, and it
     * stays false until resetTypingRunnable closes that window.
     */
    private boolean typingNotifyReady = true;
    /**
     * Carries the image source from the chooser result to the crop result, which arrive as two
     * separate onActivityResult calls.
     */
    private boolean fromCamera=false;
    /**
     * One entry is picked at random and prefilled into the input when the view is built.
     */
    private String[] greetings = {"Hii \uD83D\uDE42","How are you? \uD83D\uDE42","Hey! What's up?","Hello","Hii stranger","Hey ya!","Want to chat?","Who's there?","Hello there","Hiii \uD83D\uDE42","Heyyy \uD83D\uDE42"};
    private ImageButton emojiButton;
    private EmojiPopup emojiPopup;
    /**
     * Read from the arguments and used, together with the image source, to choose an image's media
     * type in sendImage.
     */
    private boolean liveCamStatus;
    private boolean developerMode;


    /**
     * Puts both flags in a Bundle handed to g, under the same keys that a(Bundle) reads back from
     * h().
     */
    public static ChatFragment newInstance(boolean liveCamStatus, boolean developerMode) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("live_cam_status", liveCamStatus);
        bundle.putBoolean("developer_mode", developerMode);
        chatFragment.g(bundle);
        return chatFragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // With no bundle from h(), both flags keep their default of false.
        if (h() != null) {
            liveCamStatus = h().getBoolean("live_cam_status");
            developerMode = h().getBoolean("developer_mode");

        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        e(true);
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Titles the host with the app name and the topic, using an empty string when getTopic()
        // is null, so with no topic the title ends in " - ".
        userInteractionHandler.onTopicSelected(a(R.string.app_name) + " - " + (AppClass.chatManager.getTopic()!=null?AppClass.chatManager.getTopic():""));

        messageInput = (EmojiEditText) view.findViewById(R.id.et_message);
        // Long-press is off and onCreateActionMode returns false, so no text-selection action mode
        // starts for the input.
        messageInput.setLongClickable(false);
        messageInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {


                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        sendButton = (Button) view.findViewById(R.id.btn_send);
        pickImageButton = (ImageView) view.findViewById(R.id.iv_pick_image);

        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen image comes back in onActivityResult under
                // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                CropImage.startPickImageActivity(k());
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only non-empty text that does not start with a newline. For example,
                // "\nhi" is rejected because indexOf gives 0, while "hi\n" is sent.
                if (messageInput.getText() != null && !messageInput.getText().toString().equals("") && messageInput.getText().toString().indexOf("\n") != 0) {
                    String msg = messageInput.getText().toString();
                    JSONObject jsonObject = new JSONObject();

                    try {
                        // The row is inserted first so its local id can travel in the JSON as
                        // "id". The third argument is 0 here and 1 for incoming messages in
                        // onIncomingMessage.
                        long id = ConversationDao.getInstance(k()).insertMessage(0, msg, 0, 0);
                        Log.i(TAG, "return id is :" + id);
                        jsonObject.put("text", msg);
                        jsonObject.put("id", id);
                        jsonObject.put("type", 0);
                        chatListener.sendMessage(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list is reloaded even when building the JSON failed, because the row is
                    // already stored.
                    cursor = ConversationDao.getInstance(k()).getAllMessages();

                    adapter.changeCursor(cursor);
                    // Wrapped because a target of -1, from an empty cursor, makes
                    // smoothScrollToPosition throw IllegalArgumentException.
                    try {
                        chatList.smoothScrollToPosition(cursor.getCount() - 1);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // Clearing the input also fires onTextChanged, which shows the image button
                    // again.
                    messageInput.setText("");
                }
            }
        });

        handler=new Handler();
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The first keystroke closes the gate and schedules resetTypingRunnable. Later
                // keystrokes in the next 2000 ms schedule nothing, so steady typing gives at most
                // one typing event every 2 seconds.
                if(typingNotifyReady){
                    typingNotifyReady=false;
                    handler.postDelayed(resetTypingRunnable,2000);
                }

                // The image button is hidden whenever the input holds any text.
                if (s.toString().length() > 0) pickImageButton.setVisibility(View.GONE);
                else pickImageButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        chatList = (RecyclerView) view.findViewById(R.id.rv_chat);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(k());
        // Stacks items from the bottom, so a short conversation sits next to the input.
        linearLayoutManager.setStackFromEnd(true);

        chatList.setLayoutManager(linearLayoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());
        cursor = ConversationDao.getInstance(k()).getAllMessages();
        // The fragment passes itself as the UploadListener so the adapter can trigger onUpload.
        adapter = new ChatListAdapter(k(), cursor, this);
        chatList.setAdapter(adapter);
        adapter.changeCursor(cursor);

        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(messageInput);

        emojiButton = (ImageButton) view.findViewById(R.id.btn_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });

        // Tapping the input dismisses the emoji popup.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.dismiss();
            }
        });

        // Posted so it runs after the view setup finishes. It prefills a random greeting with the
        // cursor at its end and asks for the keyboard. The prefill also fires onTextChanged, which
        // opens a typing window and hides the image button.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Random random=new Random();
                int index = random.nextInt(greetings.length);
                messageInput.requestFocus();
                messageInput.setText(greetings[index]);
                messageInput.setSelection(greetings[index].length());
                showKeyboard(messageInput);

            }
        });

    }

    private void showKeyboard(View editText){
        // Skips when k() is null or finishing, since the posted runnable may run late.
        if(k()!=null&&!k().isFinishing()){
            InputMethodManager inputMethodManager=(InputMethodManager)k().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);}
    }



    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_fragment, menu);

    }

    @Override
    public boolean a(MenuItem item) {
        // menu_next asks for confirmation first, while menu_report goes straight to the host.
        switch (item.getItemId()) {
            case R.id.menu_next:
                showNextStrangerDialog();
                break;
            case R.id.menu_report:
                userInteractionHandler.onReportPartner();
                break;

            default:
                break;
        }

        return super.a(item);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // chatListener is cast from k() without a check, so a host without ChatListener fails with
        // ClassCastException here. A context that is not a ChatView gets the RuntimeException
        // below.
        chatListener = (ChatListener) k();
        if (context instanceof ChatView) userInteractionHandler = (ChatView) context;
        else throw new RuntimeException(context.toString()
                + " must implement UserInteractionHandler");
    }

    @Override
    public void c() {
        super.c();

    }

    @Override
    public void v() {

        super.v();
        // The null check covers the case where a(View, Bundle) never built the popup.
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
    }

    /**
     * A result with neither a data URI nor clip data is taken as a camera capture. A gallery pick
     * carries getData(), so it gives false.
     */
    private static boolean isIntentEmpty(Intent intent) {
        return intent == null || (intent.getData() == null && intent.getClipData() == null);

    }

    /**
     * The chooser result starts a 1:1 crop with guidelines on. The crop result sends the cropped
     * file, tagged with the source saved in fromCamera during the first step.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult()>> called");
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                fromCamera = isIntentEmpty(intent);
                CropImage.activity(CropImage.getPickImageResultUri(k(), intent))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1).start(k());
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageURI = CropImage.getActivityResult(intent).getUri();
                if (fromCamera)
                    sendImage(new File(imageURI.getPath()), MediaPicker.Source.CAMERA);
                else sendImage(new File(imageURI.getPath()), MediaPicker.Source.GALLERY);

            }
        }
    }

    /**
     * Parses "text" and "type" on the calling thread, then stores and shows the message on the UI
     * thread. A JSON error stops the whole method, including the read receipt. The receipt with
     * the sender's "id" is still sent when the host is finishing and nothing was stored.
     */
    public void onIncomingMessage(String data) {
        try {
            final JSONObject jsonObject = new JSONObject(data);
            Log.i(TAG, "message" + jsonObject.getString("text"));

            final String text = jsonObject.getString("text");
            final int type = jsonObject.getInt("type");
            if (k() != null && !k().isFinishing()) {
                k().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the host may be gone by the time the runnable
                        // runs.
                        if(k()==null)return;
                            ConversationDao.getInstance(k()).insertMessage(type, text, 1, 0);
                            cursor = ConversationDao.getInstance(k()).getAllMessages();
                            adapter.changeCursor(cursor);


                            try {
                                chatList.smoothScrollToPosition(cursor.getCount() - 1);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                });
            }


            if (chatListener != null) {
                chatListener.sendReadReceipt(jsonObject.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onMessageStatus(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int messageId = jsonObject.getInt("messageid");
            int status = 0;
            String status_type = jsonObject.getString("type");

            // Maps the status type to a stored value: "sent" gives 1, "delivery" gives 2, and
            // anything else stays 0. For example, {"messageid":5,"type":"delivery"} sets row 5 to
            // 2. The update runs on the calling thread, and only the reload runs on the UI thread.
            if (status_type.equals("sent"))
                status = 1;
            else if (status_type.equals("delivery"))
                status = 2;

            ConversationDao.getInstance(k()).updateReadStatus(messageId, status);
            if (k() != null) k().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cursor = ConversationDao.getInstance(k()).getAllMessages();
                    adapter.changeCursor(cursor);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void showLeaveDialog() {
        try {
            // Any exception from building or showing the dialog is logged, not thrown. On yes,
            // clearChat runs only while k() is non-null.
            new android.support.v7.app.AlertDialog.Builder(k())
                    .setTitle("Leave?")
                    .setMessage("Are you sure you want Leave chat?")

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(k()!=null){
                                ((ChatView) k()).clearChat();
                                dialog.dismiss();
                            }}
                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showNextStrangerDialog() {
        // The keyboard is hidden before the dialog opens. On yes, onNextStranger runs only while
        // k() is non-null and not finishing, and the dialog is dismissed in every case.
        hideKeyboard();

        new android.support.v7.app.AlertDialog.Builder(k())
                .setTitle("Next Stranger?")
                .setMessage("Are you sure you want Leave this chat & connect to new stranger?")

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(k()!=null&&!k().isFinishing()) {
                            ((ChatView) k()).onNextStranger();
                        }
                        dialog.dismiss();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void hideKeyboard() {
        // The focused view supplies the window token, and nothing happens when no view has focus.
        View view = k().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) k().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }





    /**
     * Retries an existing row: its status is reset to 0 and the upload runs again without
     * scrolling, because the row is already in place.
     */
    @Override
    public void onUpload(String path, long messageId, int mediaType) {
        //this is only for retry mechanism
        ConversationDao.getInstance(k()).updateMediaStatus(messageId,0);
        Log.i(TAG, "retrying  "+messageId );
        new UploadTask(new File(path), messageId,mediaType,false).execute(new Uri[0]);
    }
    private void sendImage(File file, MediaPicker.Source source) {
       //upload status: 0 uploading, 1 upload error, 2 uploaded

        int mediatype=liveCamStatus?source== MediaPicker.Source.CAMERA?2:1:1;
        if(developerMode)mediatype=2;
        long messageId= ConversationDao.getInstance(k()).insertMessage(mediatype, file.getAbsolutePath(), 0, 0);
        Log.i(TAG, "initially it is " + messageId);
        new UploadTask(file, messageId,mediatype,true).execute(new Uri[0]);

    }
    /**
     * The constructor reloads the list on the creating thread, so the task must be built on the UI
     * thread. This also shows the new or retried row before the background work starts.
     */
    private class UploadTask extends AsyncTask {
        File file;
        long messageId = 0;
        int type;

        public UploadTask(File file, long messageId, int type, boolean scroll) {
            this.file = file;
            this.messageId = messageId;
            this.type = type;

            cursor = ConversationDao.getInstance(k()).getAllMessages();
            adapter.changeCursor(cursor);
            if (scroll) chatList.smoothScrollToPosition(cursor.getCount() - 1);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return upload((Uri[]) params);
        }

        /**
         * Compresses the file at quality 50 and posts it, then marks the row 2 as soon as the POST
         * returns. After that it sends the server's "messageid" and "filename" to the partner with
         * this task's type. Any exception, including a non-success HTTP status, marks the row 1. A
         * malformed JSON reply leaves the row at 2 and sends nothing.
         */
        protected Void upload(Uri... uris) {
            try {
                File compressedImageFile = new Compressor(k())
                        .setQuality(50)
                        .compressToFile(file);
                String respone = postImage(compressedImageFile, messageId);

                ConversationDao.getInstance(k()).updateMediaStatus(messageId,2);
                try {
                    JSONObject jsonObject = new JSONObject(respone);
                    long id = jsonObject.getInt("messageid");
                    Log.i(TAG, "upload response it is " + id);

                    String path = jsonObject.getString("filename");
                    JSONObject jsonObject1 = new JSONObject();
                    try {
                        jsonObject1.put("text", path);
                        jsonObject1.put("id", id);
                        jsonObject1.put("type", type);
                        chatListener.sendMessage(jsonObject1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                 //uploading error
                ConversationDao.getInstance(k()).updateMediaStatus(messageId,1);
            } catch (Exception e) {
                e.printStackTrace();
                  //uploading error
                ConversationDao.getInstance(k()).updateMediaStatus(messageId,1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onUploadFinished((Void) o);
        }

        /**
         * Runs on the UI thread after upload and reloads the list to show the status that upload
         * wrote.
         */
        protected void onUploadFinished(Void response) {
            super.onPostExecute(response);
            try {
                cursor = ConversationDao.getInstance(k()).getAllMessages();
                adapter.changeCursor(cursor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a new client for each call, with 60-second connect and read timeouts. It posts a
     * multipart form holding the session token, the local message id and the image part.
     */
    public String postImage(File file, long msgid) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("token", AppClass.chatManager.getToken())
                .addFormDataPart("messageid", String.valueOf(msgid))
                .addFormDataPart("post_image", "xyz.png", fileBody)
                .build();

        Request request = new Request.Builder()
                .url("https://chat.example:4000/api/post/add")
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();
        System.out.println("response is" + response.code());

        // A non-success response is closed and turned into an IOException, which upload treats as
        // a failed upload.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        Headers s = response.headers();

        for (int i = 0; i < s.size(); i++) {
            System.out.println(s.name(i) + ": " + s.value(i));
        }
        // The body is returned as a string, and upload parses it as JSON.
        return response.body().string();
    }



    /**
     * Ends the typing window: it reopens the gate and then sends one typing event.
     */
    Runnable resetTypingRunnable=new Runnable() {
        @Override
        public void run() {
            typingNotifyReady=true;
            chatListener.sendTyping();
        }
    };

}
