/*
 * Shows one event fetched by id and lets the user reserve or cancel its occurrences. Every server
 * call goes through send: the first details load and each reserve or cancel. send shows the loader
 * and, on success, passes the answer to showEvent, so the screen is rebuilt from the event the
 * server returns after each action. showEvent also stores that event in a field, which reserve and
 * cancelReservation read for its id, so they can only run after one answer has arrived. Button
 * taps in the occurrence list come back through onReserve.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.DateListAdapter;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * One event: name, date and time, description, image and its occurrences, each of which can be
 * reserved, cancelled or, when full, joined as a waiting list.
 */
public class EventDetailFragment extends BaseFragment implements DateListAdapter.OnReserveClick {

    /**
     * Key for the event id in the arguments Bundle. newInstance writes it and getEventDetails
     * reads it.
     */
    private static final String ARGS_EVENT_ID = "event_id";

    private ImageView ivEventImage;
    private TextView tvEventName;
    private TextView tvEventDateTime;
    private TextView tvEventDescription;
    private ListView lvOccurrences;
    /**
     * The latest event from the server. It is null until the first answer arrives.
     */
    private Event event;

    public static EventDetailFragment newInstance(int id) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_EVENT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivEventImage = view.findViewById(R.id.ivEventImage);
        tvEventName = view.findViewById(R.id.tvEventName);
        tvEventDateTime = view.findViewById(R.id.tvEventDateTime);
        tvEventDescription = view.findViewById(R.id.tvEventDescription);
        lvOccurrences = view.findViewById(R.id.lvEventOccurrences);
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> popFragment());
        // Loading starts only after every view has been found, because showEvent writes into them.
        getEventDetails();
    }

    private void getEventDetails() {
        // The Bundle is present when the fragment is made through newInstance. A missing key would
        // read as id 0.
        send(ApiClient.getClient().create(ApiInterface.class).getEventDetails(getArguments().getInt(ARGS_EVENT_ID)));
    }

    /**
     * Sends a details, reserve or cancel call with the loader shown, and shows the event it answers.
     */
    private void send(Call<JsonObject> call) {
        // The cast requires the host to be MainActivity and fails otherwise.
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        // Only onSuccess is overridden here; what happens on an error is left to ApiCallback.
        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject body) {
                activity.showLoader(false);
                showEvent(body);
            }
        });
    }

    /**
     * Reads {"event":{...}} from a details or reservation answer and shows it.
     */
    private void showEvent(JsonObject body) {
        event = new Gson().fromJson(body.getAsJsonObject("event"), Event.class);
        tvEventName.setText(event.name);

        // "2024-03-05" with "18:30" and "20:00" reads "Tuesday, Mar 05, 2024 6:30 PM - 8:00 PM".
        String dateTime = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd, yyyy");
        // The times are appended only when both are present. Otherwise only the date is shown.
        if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
            dateTime += String.format(" %s - %s",
                    CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a"),
                    CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a"));
        }
        tvEventDateTime.setText(dateTime);
        // subText is HTML, so its tags render as formatting instead of showing as text.
        tvEventDescription.setText(Html.fromHtml(event.subText));

        // Only the first resource's file is used as the image. Without one, the placeholder
        // drawable is set directly.
        if (event.resources != null && !event.resources.isEmpty()
                && !TextUtils.isEmpty(event.resources.get(0).file)) {
            Picasso.get().load(event.resources.get(0).file)
                    .placeholder(R.drawable.bg_segmented_radiobutton).into(ivEventImage);
        } else {
            ivEventImage.setImageResource(R.drawable.bg_segmented_radiobutton);
        }

        // An event without occurrences has no "occurrences" key, so getOccurrences is null.
        ArrayList<Event.Occurrence> occurrences = new ArrayList<>();
        if (event.getOccurrences() != null) {
            occurrences.addAll(event.getOccurrences());
        }
        // A new adapter is set on each answer, so after a reserve or cancel the rows show the
        // returned counts and states. This fragment is passed as the tap listener, together with
        // the event itself.
        lvOccurrences.setAdapter(new DateListAdapter(getContext(), occurrences, this,
                event.isShowDates(), event.is_reservable, event.category, event));
    }

    /**
     * The adapter tells the actions apart only by the button's label, so the label decides here
     * too: a cancel label cancels, Reserve reserves or, when no place is left, offers the waiting
     * list.
     */
    @Override
    public void onReserve(Event.Occurrence model, int position, boolean isEnrollment, boolean isInterested, String text) {
        // The labels are compared with string resources, so they must be the same resources the
        // list writes on its buttons. Any other label does nothing here.
        if (text.equals(getString(R.string.str_cancel_reservation))
                || text.equals(getString(R.string.str_cancel_waitlisted_reservation))
                || text.equals(getString(R.string.str_cancel))) {
            cancelReservation(model);
        } else if (text.equals(getString(R.string.str_reserve))) {
            // Only exactly zero places left offers the waiting list. Any other count reserves
            // directly.
            if (model.getReservationsLeft() == 0) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.event_full_title)
                        .setMessage(R.string.event_full_waitlist_msg)
                        .setPositiveButton(R.string.join_waiting_list, (dialog, which) -> reserve(model, true))
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                reserve(model, false);
            }
        }
    }

    /**
     * For example, joining the waiting list sends {"event_id": e, "occurrence_id": o, "wait_list":
     * true}. The answer must carry the updated event, which send then shows.
     */
    private void reserve(Event.Occurrence occurrence, boolean waitList) {
        JsonObject body = new JsonObject();
        body.addProperty("event_id", event.id);
        body.addProperty("occurrence_id", occurrence.getId());
        body.addProperty("wait_list", waitList);
        send(ApiClient.getClient().create(ApiInterface.class).reserveEvent(body));
    }

    /**
     * The same body as reserve, but without wait_list.
     */
    private void cancelReservation(Event.Occurrence occurrence) {
        JsonObject body = new JsonObject();
        body.addProperty("event_id", event.id);
        body.addProperty("occurrence_id", occurrence.getId());
        send(ApiClient.getClient().create(ApiInterface.class).cancelEventReservation(body));
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so the logo title and toolbar are hidden
        // again whenever this screen comes back to the front.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }
}
