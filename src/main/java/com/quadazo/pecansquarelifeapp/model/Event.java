/*
 * Maps one event from the server's JSON through Gson @SerializedName keys, covering timing, place,
 * pricing, reservation limits, ticket settings and a nested list of dated occurrences. Most fields
 * are public and are read either directly or through getters. Several getters turn a null Boolean
 * or Integer into false or 0, so callers can use them without null checks. The static special
 * method combines the recommender and the remaining reservation count into display text. The inner
 * Occurrence class holds per-date data plus flags for reserved, interested and enrollment that
 * carry no @SerializedName.
 */
package com.quadazo.pecansquarelifeapp.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Event implements Serializable {

    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

    @SerializedName("open_time_local")
    public String openTimeLocal;

    @SerializedName("close_time_local")
    public String closeTimeLocal;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("date")
    public String date;


    public String iconPath = "";

    @SerializedName("relationship")
    public Relationship relationship;
    @SerializedName("place")
    public OPA place;
    @SerializedName("category")
    public String category = "";

    @SerializedName("sub_title")
    public String subTitle;

    @SerializedName("sub_text_html")
    public String subText = "";

    @SerializedName("reservation")
    public Reservation reservation;

    @SerializedName("is_cancelable")
    public Boolean isCancelable;

    /**
     * Starts as an empty list so a reply without filter_ids still yields a usable list, though
     * setFilterIds can replace it with null.
     */
    @SerializedName("filter_ids")
    public List<Integer> filter_ids = new ArrayList<>();


    @SerializedName("view_count")
    public String view_count;

    /**
     * Defaults to 0, as fran_amount does, so a reply without a price still gives a number rather
     * than null.
     */
    @SerializedName("amount")
    public Integer amount=0;
    public Integer getFran_amount() {
        return fran_amount;
    }

    public void setFran_amount(Integer fran_amount) {
        this.fran_amount = fran_amount;
    }

    @SerializedName("fran_amount")
    public Integer fran_amount=0;




    @SerializedName("is_reservation")
    public Boolean isReservation;
    @SerializedName("is_enrollment_required")
    public Boolean is_enrollment_required;
    @SerializedName("is_recurring")
    public Boolean is_recurring;
    @SerializedName("is_subscription")
    public Boolean isSubscription;
    /**
     * Defaults to 0, and getReservationsLeft also maps an explicit null to 0.
     */
    @SerializedName("reservations_left")
    public Integer reservationsLeft = 0;
    public Boolean getIs_recurring() {
        return is_recurring;
    }

    public void setIs_recurring(Boolean is_recurring) {
        this.is_recurring = is_recurring;
    }

    public boolean isShowDates() {
        return ShowDates;
    }

    public void setShowDates(boolean showDates) {
        ShowDates = showDates;
    }

    /**
     * Treats a missing or null is_cancelable as false, so callers always get a plain true or
     * false.
     */
    public Boolean getIsCancelable() {
        if (isCancelable == null){
            return false;
        }else
            return isCancelable;
    }

    /**
     * Private, unlike most fields here, so outside code reads it through isShowDates; as a
     * primitive it stays false when the key is absent.
     */
    @SerializedName("show_dates")
    private boolean ShowDates;






    /**
     * Starts as an empty list so callers can iterate it even when the reply has no
     * ticket_settings.
     */
    @SerializedName("ticket_settings")
    public List<TicketSetting> ticket_settings = new ArrayList<>();

    @SerializedName("max_spots")
    public Integer max_spots;

    /**
     * Read from the singular reservation_count key, while currentReservation below is read from
     * reservations_count, so the two fields can hold different values.
     */
    @SerializedName("reservation_count")
    public Integer reservations_count;

    @Expose
    @SerializedName("end_date")
    private String end_date;

    /**
     * Stays null rather than empty when the reply has no occurrences key, so callers of
     * getOccurrences must check for null.
     */
    @Expose
    @SerializedName("occurrences")
    private List<Occurrence> occurrences = null;

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    /**
     * Primitive booleans here and below default to false when their key is missing.
     */
    @SerializedName("is_limited")
    public boolean is_limited;
    public boolean isIs_limited() {
        return is_limited;
    }

    public void setIs_limited(boolean is_limited) {
        this.is_limited = is_limited;
    }

    @SerializedName("is_reservable")
    public boolean is_reservable;
    @SerializedName("no_availability")
    public boolean no_availability;

    public boolean isNo_availability() {
        return no_availability;
    }

    public void setNo_availability(boolean no_availability) {
        this.no_availability = no_availability;
    }

    public Integer getReservations_count() {
        return reservations_count;
    }

    public void setReservations_count(Integer reservations_count) {
        this.reservations_count = reservations_count;
    }

    public List<TicketSetting> getTicket_settings() {
        return ticket_settings;
    }

    public void setTicket_settings(List<TicketSetting> ticket_settings) {
        this.ticket_settings = ticket_settings;
    }

    public Integer getMax_spots() {
        return max_spots;
    }

    public void setMax_spots(Integer max_spots) {
        this.max_spots = max_spots;
    }

    public Integer getMaxReservation() {
        return maxReservation;
    }

    public void setMaxReservation(Integer maxReservation) {
        this.maxReservation = maxReservation;
    }

    public boolean isIs_reservable() {
        return is_reservable;
    }

    public List<Integer> getFilterIds() {
        return filter_ids;
    }

    public void setFilterIds(List<Integer> filter_ids) {
        this.filter_ids = filter_ids;
    }
    public String getView_count() {
        return view_count;
    }

    public void setView_count(String view_count) {
        this.view_count = view_count;
    }

    /**
     * Returns 0 when the field was set to null; reading the public field directly can still see
     * null.
     */
    public Integer getReservationsLeft() {
        if (reservationsLeft == null){
            return 0;
        }else
        return reservationsLeft;
    }

    public void setReservationsLeft(Integer reservationsLeft) {
        this.reservationsLeft = reservationsLeft;
    }
    /**
     * The like count, like view_count, is kept as a String, so callers must parse it before doing
     * arithmetic.
     */
    public String getLike_count() {
        return like_count;
    }

    public void setLike_count(String like_count) {
        this.like_count = like_count;
    }

    @SerializedName("note")
    public String note;

    /**
     * Upper bound used by special; the 0 default makes special print a line even when the reply
     * omits max_reservation.
     */
    @SerializedName("max_reservation")
    public Integer maxReservation = 0;

    @SerializedName("reservations_count")
    public Integer currentReservation = 0;

    @SerializedName("resources")
    public ArrayList<Resource> resources = new ArrayList<>();

    @SerializedName("recommender")
    public Recommender recommender;

    @SerializedName("btn_text")
    public  String btnText;

    @SerializedName("browser_url")
    public  String browserUrl;

    @SerializedName("type")
    public  String type;

    @SerializedName("is_payment")
    public  Boolean isPayment;

    @SerializedName("like_count")
    public  String like_count;
    @SerializedName("hide_calendar_button")
    public  Boolean hide_calendar_button;

    /**
     * Builds display text for an event. It starts with a recommender line with first and last
     * name, where an empty name part becomes blank. Then, after a newline if needed, it adds the
     * spots left as maxReservation minus currentReservation, with a null currentReservation
     * counted as 0. Example: maxReservation 10 and currentReservation 3 with no recommender gives
     * "Max Reservation: 7". The event argument must be non-null.
     */
    public static String special(Event event) {
        String text = "";
        if (event.recommender!=null) {
            text=String.format(Locale.getDefault(),"Recommened By: %s %s",TextUtils.isEmpty(event.recommender.firstName)?"":event.recommender.firstName,
                    TextUtils.isEmpty(event.recommender.lastName)?"":event.recommender.lastName);

        }


        // maxReservation starts at 0, so this line is added unless the field was explicitly set to
        // null.
        if (event.maxReservation!=null) {
            // The newline goes in only after a recommender line, so the text never starts with a
            // blank line.
            if (!text.isEmpty()){
                text=text+"\n";
            }
            // Nothing clamps the difference, so a currentReservation above maxReservation prints a
            // negative number.
            text=text+ String.format(Locale.getDefault(),"Max Reservation: %d",event.maxReservation - (event.currentReservation!=null?event.currentReservation:0));

        }

        return text;
    }




    public List<Occurrence> getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(List<Occurrence> occurrences) {
        this.occurrences = occurrences;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing Event; it describes one
     * dated instance from the occurrences list.
     */
    public class Occurrence implements Serializable {

        @Expose
        @SerializedName("max_spots")
        private Integer maxSpots;

        public Integer getMaxSpots() {
            return maxSpots;
        }

        public void setMaxSpots(Integer maxSpots) {
            this.maxSpots = maxSpots;
        }
        /**
         * Kept as a String, unlike the Integer id on Event.
         */
        @Expose
        @SerializedName("id")
        private String id;
        private boolean isInterested;
        public boolean isInterested() {
            return isInterested;
        }

        public void setInterested(boolean interested) {
            isInterested = interested;
        }
        private boolean isEnrollment;
        public boolean isEnrollment() {
            return isEnrollment;
        }

        public void setEnrollment(boolean enrollment) {
            isEnrollment = enrollment;
        }
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
        @Expose
        @SerializedName("date")
        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
        @Expose
        @SerializedName("time")
        private String time;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
        @Expose
        @SerializedName("close_time")
        private String closeTime;

        public String getCloseTime() {
            return closeTime;
        }

        public void setCloseTime(String closeTime) {
            this.closeTime = closeTime;
        }
        /**
         * Typed as Object, so its runtime type follows whatever JSON value arrives, and callers
         * must check it before casting.
         */
        @Expose
        @SerializedName("note")
        private Object note;

        public Object getNote() {
            return note;
        }

        public void setNote(Object note) {
            this.note = note;
        }
        @Expose
        @SerializedName("reservations_count")
        private Integer reservationsCount;

        public Integer getReservationsCount() {
            return reservationsCount;
        }

        public void setReservationsCount(Integer reservationsCount) {
            this.reservationsCount = reservationsCount;
        }

        @Expose
        @SerializedName("is_reservation")
        private Boolean isReservation;
        /**
         * Separate from isReservation: this is a plain flag toggled through setReserved, while
         * isReservation comes from the is_reservation key.
         */
        private boolean isReserved = false;

        public boolean isReserved() {
            return isReserved;
        }

        public void setReserved(boolean reserved) {
            isReserved = reserved;
        }

        /**
         * Maps a missing or null is_reservation to false.
         */
        public Boolean isReservation() {
            if (isReservation == null){
                return false;
            }else
            return isReservation;
        }

        public void setReservation(Boolean reservation) {
            isReservation = reservation;
        }


        @Expose
        @SerializedName("reservations_left")
        public Integer reservationsLeft;

        /**
         * Maps a null count to 0, though the field is public, so direct reads can still see null.
         */
        public Integer getReservationsLeft() {
            if (reservationsLeft == null){
                return 0;
            }else
                return reservationsLeft;
        }


        public void setReservationsLeft(Integer reservationsLeft) {
            this.reservationsLeft = reservationsLeft;
        }

        @Expose
        @SerializedName("relationship")
        private Relationship relationship;


        public Relationship getRelationship() {
            return relationship;
        }

        public void setRelationship(Relationship relationship) {
            this.relationship = relationship;
        }
    }

}
