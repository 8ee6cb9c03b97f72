/*
 * Binds a chat conversation to a RecyclerView and picks one of three row layouts for each message:
 * smart-button rows, rows from the sender "user", and admin rows for everything else. Binding
 * checks each message's fields in a fixed order and shows the first that applies: smart button,
 * payment, coordinates, upload, text, then the processing flag. Taps go through handleOnclick. It
 * opens a map for coordinates, or forwards smart-button actions to the OnSmartButtonClick listener
 * along with the request given to the constructor. Payment rows also report themselves to the
 * onPaymentChatItemShown listener every time they are bound.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.ChatModel;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    private static final String TAG = ChatAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 when the constructor gets no usable model. Otherwise
     * the constructor points it at the model's own message list rather than a copy.
     */
    private List<ChatModel.Message> messageList = new ArrayList<>();
    private OnSmartButtonClick onSmartButtonClick;
    private onPaymentChatItemShown onPaymentChatItemShown;
    private UserPreferences preferences;
    private ChatModel.UserRequest userRequest;

    private boolean isShowProgress = false;
    /**
     * These view-type codes come from getItemViewType and are matched again in onCreateViewHolder
     * and the holder constructor. They must stay distinct from one another.
     */
    private int CHAT_USER_TYPE_ADMIN = 0;
    private int CHAT_USER_TYPE_USER = 1;
    private int CHAT_SMART_BUTTON = 2;

    public ChatAdapter(Context context, ChatModel chatModel, OnSmartButtonClick onSmartButtonClick, ChatModel.UserRequest userRequest, onPaymentChatItemShown onPaymentChatItemShown) {
        this.mContext = context;
        this.onSmartButtonClick = onSmartButtonClick;
        this.onPaymentChatItemShown = onPaymentChatItemShown;
        this.userRequest = userRequest;
        // Each link in the chain is checked, so a null model, request or message list leaves the
        // empty list in place instead of throwing.
        if (chatModel != null && chatModel.getUserRequest() != null && chatModel.getUserRequest().getMessages() != null)
            this.messageList = chatModel.getUserRequest().getMessages();
    }

    /**
     * A smart-button holder finds only txtTitle, and the other holders find every view except
     * txtTitle. The fields for the other kind of row stay null, which onBindViewHolder relies on
     * when it tests userName for null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView chatMessage, loginUserImage, userName;
        private TextView txtTitle;
        private ImageView imgUpload;
        private LoadingDots loadingDots;

        public MyViewHolder(View view, int viewType) {
            super(view);
            // The viewType passed here is the one onCreateViewHolder received, so it matches the
            // layout that was just inflated.
            if (viewType == CHAT_SMART_BUTTON) {
                txtTitle = view.findViewById(R.id.txtTitle);
            } else {
                chatMessage = view.findViewById(R.id.txtChatMessage);
                imgUpload = view.findViewById(R.id.imgUpload);
                loadingDots = view.findViewById(R.id.loadingDots);
                userName = view.findViewById(R.id.login_user);
                loginUserImage = view.findViewById(R.id.login_user_image);
            }
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        // Only codes 0, 1 and 2 come from getItemViewType. Any code other than admin or smart
        // button falls through to the user layout.
        if (viewType == CHAT_USER_TYPE_ADMIN) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_admin, parent, false);
        } else if (viewType == CHAT_SMART_BUTTON) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_smartbutton, parent, false);
        } else {
            if (viewType == CHAT_USER_TYPE_USER)
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.raw_chat_user, parent, false);
            else
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.raw_chat_user, parent, false);
        }
        return new MyViewHolder(itemView, viewType);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The name and surname shown are those of the logged-in user from preferences, not
        // anything stored on the message.
        preferences = UserPreferences.getInstance();
        // userName is null only in smart-button holders, so this block runs for admin and user
        // rows alone.
        if (holder.userName != null) {
            holder.userName.setText(preferences.getName() + " " + preferences.getSurname());
            holder.loginUserImage.setText(preferences.getName() + " " + preferences.getSurname());
            // Back to the layout's state, which an upload row bound earlier may have changed.
            holder.userName.setVisibility(getItemViewType(position) == CHAT_USER_TYPE_USER ? View.VISIBLE : View.GONE);
            holder.loginUserImage.setVisibility(View.GONE);
        }
        ChatModel.Message messageModel = messageList.get(position);
        // A smart button takes precedence over every other field. This matches getItemViewType,
        // which gives such messages the smart-button layout, the only one with txtTitle.
        if (messageModel != null && messageModel.getSmartButton() != null) {
            holder.txtTitle.setText(messageModel.getSmartButton().getTitle());

            // addRule changes the existing params of a recycled view, so the other side's rule, set
            // for an earlier message, is removed first.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.txtTitle.getLayoutParams();
            // For example, a "user" sender removes ALIGN_PARENT_LEFT and adds ALIGN_PARENT_RIGHT,
            // which puts the button on the right. Any other sender gets the mirror image.
            layoutParams.removeRule(messageModel.getSender().equalsIgnoreCase("user") ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(messageModel.getSender().equalsIgnoreCase("user") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            // The lambda captures this bind's message, so a recycled row always acts on the
            // message it currently shows.
            holder.txtTitle.setOnClickListener(v -> {
                handleOnclick(messageModel);
            });
        } else if (messageModel != null && messageModel.getPaymentSmartButtonId() != null) {
            // The listener is called on every bind, so it can fire again for the same message when
            // the row scrolls back into view.
            onPaymentChatItemShown.chatItemWithPaymentShown(messageModel, userRequest);
            // Unpaid messages show the fixed "Make Payment" text in place of the message text.
            // Paid ones show the text itself.
            if (!messageModel.getPaidStatus()) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText("Make Payment");
                holder.loadingDots.setVisibility(View.GONE);
            } else {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(messageModel.getText());
                if (holder.loadingDots != null)
                    holder.loadingDots.setVisibility(View.GONE);
            }
        } else {
            // Coordinate messages show a fixed, bold "Location" label. Tapping the row then opens
            // the map through handleOnclick.
            if (messageModel != null && messageModel.getCoords() != null) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(Html.fromHtml("<b><font color='#F07d36'>Location</font></b> shared"));
                if (holder.loadingDots != null)
                    holder.loadingDots.setVisibility(View.GONE);
            } else if (messageModel != null && messageModel.getUpload() != null) {
                // Upload rows hide the user name and show loginUserImage; every bind first turns
                // them back to the layout's state.
                holder.chatMessage.setVisibility(View.GONE);
                // The preview loads only when its URL is non-empty. Otherwise imgUpload keeps
                // whatever it showed before.
                holder.imgUpload.setVisibility(View.VISIBLE);
                holder.loginUserImage.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(messageModel.getUpload().getPreviewurl()))
                    Picasso.get().load(messageModel.getUpload().getPreviewurl())
                            .fit().centerCrop()
                            .placeholder(R.color.setting_card_color)
                            .into(holder.imgUpload);

                if (holder.loadingDots != null)
                    holder.loadingDots.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(messageModel.getText())) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(messageModel.getText());
                if (holder.loadingDots != null)
                    holder.loadingDots.setVisibility(View.GONE);
            } else if (messageModel != null && messageModel.isProcessing()) {
                holder.chatMessage.setVisibility(View.GONE);
                holder.loadingDots.setVisibility(View.VISIBLE);
            } else
                holder.loadingDots.setVisibility(View.GONE);
            // The listener is set for every non-smart-button, non-payment row, but a tap acts only
            // on coordinate messages. Plain text just logs.
            holder.chatMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnclick(messageModel);
                }
            });
        }
    }

    /**
     * The checks run in a fixed order. Coordinates win over a smart button. The button's action is
     * matched without regard to case against location:share and image:upload, and only then does a
     * non-null button type send TAG_SMART_BUTTON. A button with neither a matching action nor a
     * type does nothing.
     */
    private void handleOnclick(ChatModel.Message messageModel) {

        if (messageModel != null && messageModel.getCoords() != null)
            openGoogleMap(messageModel);
        else if (messageModel != null && messageModel.getSmartButton() != null) {
            if (messageModel.getSmartButton().getAction() != null
                    && messageModel.getSmartButton().getAction().equalsIgnoreCase("location:share"))
                onSmartButtonClick.onSmartButtonClick("location:share", messageModel, userRequest);
            else if (messageModel.getSmartButton().getAction() != null
                    && messageModel.getSmartButton().getAction().equalsIgnoreCase("image:upload"))
                onSmartButtonClick.onSmartButtonClick("image:upload", messageModel, userRequest);
            else if (messageModel.getSmartButton().getType() != null)
                onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON, messageModel, userRequest);
        } else if (!TextUtils.isEmpty(messageModel.getText())) {
            Log.i(TAG, "handleOnclick: textmessage");
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null message, or one whose sender is neither "user" nor "admin" in any case, gets the
        // admin layout.
        ChatModel.Message message = messageList.get(position);

        if (message != null && message.getSmartButton() != null) {
            return CHAT_SMART_BUTTON;
        } else if (message != null && message.getSender().equalsIgnoreCase("user")) {
            return CHAT_USER_TYPE_USER;
        } else if (message != null && message.getSender().equalsIgnoreCase("admin")) {
            return CHAT_USER_TYPE_ADMIN;
        } else {
            return CHAT_USER_TYPE_ADMIN;
        }
    }

    public void openGoogleMap(ChatModel.Message messageModel) {
        try {
            // Locale.US keeps the decimal point, whatever the device's locale.
            String geoUri = String.format(Locale.US, "https://www.google.com/maps/?q=%f,%f", Double.valueOf(messageModel.getCoords().getLat()), Double.valueOf(messageModel.getCoords().getLng()));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "No Application found to open direction", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The action is location:share, image:upload or SmartButtonEventHandler.TAG_SMART_BUTTON, as
     * chosen in handleOnclick.
     */
    public interface OnSmartButtonClick {
        void onSmartButtonClick(String action, ChatModel.Message message, ChatModel.UserRequest userRequest);
    }

    /**
     * Called from onBindViewHolder, not from a tap, each time a payment message is bound.
     */
    public interface onPaymentChatItemShown {
        void chatItemWithPaymentShown(ChatModel.Message message, ChatModel.UserRequest userRequest);
    }
}
