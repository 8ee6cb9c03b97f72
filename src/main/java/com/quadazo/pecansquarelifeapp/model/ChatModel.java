/*
 * Gson model of the responses about requests to staff. ChatModel carries a success flag, a list of
 * request threads and one single thread. Each UserRequest holds its Messages. Each Message can
 * carry text, a location as Coords, an upload, a smart button or a payment request. The list
 * fields start empty, so a response that leaves out their key yields an empty list.
 */
package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's requests to the community staff. The server answers the list in "user_requests";
 * ChatAdapter shows the thread held in "user_request".
 */
public class ChatModel implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("user_requests")
    private List<UserRequest> userRequests = new ArrayList<>();

    @SerializedName("user_request")
    private UserRequest userRequest;

    /**
     * Primitive, so a response without "success" reads as false.
     */
    public boolean getSuccess() {
        return success;
    }

    public List<UserRequest> getUserRequests() {
        return userRequests;
    }

    public UserRequest getUserRequest() {
        return userRequest;
    }

    /**
     * The only setter here, so the single thread is the one field code can replace after parsing.
     */
    public void setUserRequest(UserRequest userRequest) {
        this.userRequest = userRequest;
    }

    /**
     * One request thread.
     */
    public static class UserRequest implements Serializable {

        /**
         * Primitive int, so a missing id parses as 0.
         */
        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        @SerializedName("status")
        private String status;

        @SerializedName("created_at")
        private String createdAt;

        /**
         * Starts empty, so a thread sent without "messages" iterates as no messages.
         */
        @SerializedName("messages")
        private List<Message> messages = new ArrayList<>();

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

    /**
     * One message: text, a shared location (coords), an upload, a smart button, or a payment
     * request (payment_smart_button_id with paid_status). Sender is "user" or "admin".
     */
    public static class Message implements Serializable {

        @SerializedName("id")
        private Integer id;

        @SerializedName("sender")
        private String sender;

        @SerializedName("text")
        private String text;

        @SerializedName("coords")
        private Coords coords;

        @SerializedName("upload")
        private Upload upload;

        @SerializedName("smart_button")
        private SmartButtonModel.SmartButton smartButton;

        /**
         * Null when the message is not a payment request.
         */
        @SerializedName("payment_smart_button_id")
        private Integer paymentSmartButtonId;

        /**
         * Defaults to false when the key is missing; being boxed, an explicit JSON null still
         * yields null.
         */
        @SerializedName("paid_status")
        private Boolean paidStatus = false;

        @SerializedName("created_at")
        private String createdAt;

        /**
         * Set by the app while a message it sent is on its way.
         */
        private transient boolean processing;

        public Integer getId() {
            return id;
        }

        public String getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        public Coords getCoords() {
            return coords;
        }

        public Upload getUpload() {
            return upload;
        }

        public SmartButtonModel.SmartButton getSmartButton() {
            return smartButton;
        }

        public Integer getPaymentSmartButtonId() {
            return paymentSmartButtonId;
        }

        public Boolean getPaidStatus() {
            return paidStatus;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        /**
         * Gson and Java serialization both skip transient fields, so this reads false on any
         * message that was parsed or deserialized.
         */
        public boolean isProcessing() {
            return processing;
        }
    }

    /**
     * Latitude and longitude arrive as strings; callers must parse them before using them as
     * numbers.
     */
    public static class Coords implements Serializable {

        @SerializedName("lat")
        private String lat;

        @SerializedName("lng")
        private String lng;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }
}
