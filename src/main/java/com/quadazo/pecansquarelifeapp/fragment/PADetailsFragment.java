/*
 * Shows one place or club and lets the user reserve or cancel its time slots. newInstance puts the
 * id, section title and optional name into the arguments. onViewCreated binds the views, records
 * the visit in PAFragment's shared history list and requests the details. The details, reserve and
 * cancel calls all go through send, and each answer's "place" is drawn again by showPlace, so the
 * screen shows the server's state after every action. The service and reservation adapters call
 * back into this fragment. A chosen service id is kept in a field and added to the next
 * reservation body.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.FragmentActivity;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.PAAdapter;
import com.quadazo.pecansquarelifeapp.adapter.PAReservationAdapter;
import com.quadazo.pecansquarelifeapp.adapter.PAServiceAdapter;
import com.quadazo.pecansquarelifeapp.model.DetailViewsModel;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.PAService;
import com.quadazo.pecansquarelifeapp.model.ReservationModel;
import com.quadazo.pecansquarelifeapp.model.TimeSlot;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;

/**
 * One place or club from the server: name, open or closed, picture, description, its services and
 * its time slots by date. A chosen service goes with the next reservation; an available slot is
 * reserved and a pending or cancelable one cancelled, and the answer's place is shown again.
 */
public class PADetailsFragment extends BaseFragment implements PAServiceAdapter.ServiceClicked, PAReservationAdapter.Reserveparkbydate {

    /**
     * Keys of the arguments written by newInstance and read in onViewCreated.
     */
    private static final String ARGS_ID = "id";
    private static final String ARGS_FROM_WHICH = "isFromWhich";
    private static final String ARGS_NAME = "name";

    /**
     * Read once in onViewCreated. The details request and the history entry use it; getInt gives 0
     * when the argument is missing.
     */
    private int placeId;
    /**
     * The last place drawn by showPlace. CancelReservationofPark searches its slots, so it is only
     * usable after a load has finished.
     */
    private OPA place;
    /**
     * Null until a service is tapped. showPlace does not clear it, so the choice survives reloads
     * and goes with every later reservation.
     */
    private String selectedServiceId;

    private TextView tvName;
    private TextView tvOpenClose;
    private TextView tvDescription;
    private TextView tvServices;
    private TextView tvSelectedService;
    private TextView tvReservations;
    private ImageView ivImage;
    private RecyclerView rvServices;
    private LinearLayout llReservations;

    public static PADetailsFragment newInstance(int id, String isFromWhich, String name) {
        PADetailsFragment fragment = new PADetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putString(ARGS_FROM_WHICH, isFromWhich);
        args.putString(ARGS_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a name, tvName stays empty until the place loads, and the history entry gets no
     * name.
     */
    public static PADetailsFragment newInstance(int id, String isFromWhich) {
        return newInstance(id, isFromWhich, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pa_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        placeId = getArguments().getInt(ARGS_ID);
        String name = getArguments().getString(ARGS_NAME);

        TextView tvTitle = view.findViewById(R.id.pa_details_tv_title);
        tvName = view.findViewById(R.id.pa_details_tv_name);
        tvOpenClose = view.findViewById(R.id.pa_details_tv_open_close);
        tvDescription = view.findViewById(R.id.pa_details_tv_description);
        tvServices = view.findViewById(R.id.pa_details_tv_services);
        tvSelectedService = view.findViewById(R.id.pa_details_tv_selected_service);
        tvReservations = view.findViewById(R.id.pa_details_tv_reservations);
        ivImage = view.findViewById(R.id.pa_details_iv_image);
        rvServices = view.findViewById(R.id.pa_details_rv_services);
        llReservations = view.findViewById(R.id.pa_details_ll_reservations);
        rvServices.setLayoutManager(new LinearLayoutManager(getContext()));

        // The header shows the section ("Clubs", "Parks & Amenities", ...) until the place is loaded.
        tvTitle.setText(getArguments().getString(ARGS_FROM_WHICH));
        tvName.setText(name);
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> popFragment());

        // The visit is recorded before the request, so it is kept even if loading fails.
        addToDetailViewed(name);
        getPlaceDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }

    /**
     * The list callers record the opened place themselves; the other ways in (announcements, the
     * map's info window) do not, so the visit is added here unless it is already the last entry.
     */
    private void addToDetailViewed(String name) {
        // The history list is a static on PAFragment shared with the lists, created here if no one
        // has created it yet.
        if (PAFragment.lsDetailViewed == null) {
            PAFragment.lsDetailViewed = new ArrayList<>();
        }
        int last = PAFragment.lsDetailViewed.size() - 1;
        // This skips placeId 0 and any id equal to the last entry. If the list ends with id 7,
        // opening 7 again adds nothing, but opening 9 appends a new entry.
        if (placeId > 0 && (last < 0 || PAFragment.lsDetailViewed.get(last).id != placeId)) {
            DetailViewsModel detailViewsModel = new DetailViewsModel();
            detailViewsModel.id = placeId;
            // With a null name the entry keeps DetailViewsModel's default name.
            if (name != null) {
                detailViewsModel.name = name;
            }
            PAFragment.lsDetailViewed.add(detailViewsModel);
        }
    }

    private void getPlaceDetails() {
        send(ApiClient.getClient().create(ApiInterface.class).getPlaceDetails(placeId));
    }

    /**
     * Sends a details, reserve or cancel call with the loader shown, and shows the place it answers.
     */
    private void send(Call<JsonObject> call) {
        // Needs the host to be the app's FragmentActivity (or a subclass), since showLoader is
        // called on it.
        final FragmentActivity activity = (FragmentActivity) getActivity();
        activity.showLoader(true);
        // Details, reserve and cancel share this callback, so a successful reserve or cancel
        // redraws the slots from the place the server returns.
        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject body) {
                activity.showLoader(false);
                showPlace(body);
            }
        });
    }

    /**
     * Reads {"place":{...}} from a details, reserve or cancel answer and shows it.
     */
    private void showPlace(JsonObject body) {
        // The answer can arrive after the view is gone; then there are no views to fill.
        if (getView() == null) {
            return;
        }
        JsonObject placeObject = body.getAsJsonObject("place");
        place = new Gson().fromJson(placeObject, OPA.class);
        // The open periods are parsed from the raw JSON into closeTimeHashMap before the
        // open/closed text and colour below are worked out from the place.
        place.closeTimeHashMap = CommonUtils.getOpenCloseMap(placeObject.getAsJsonObject("open_periods"));

        tvName.setText(place.name);
        tvOpenClose.setText(PAAdapter.getOpenCloseText(getContext(), place));
        // Green when PAAdapter.isOpenNow says the place is open, orange otherwise.
        tvOpenClose.setTextColor(getResources().getColor(PAAdapter.isOpenNow(place) ? R.color.green_color : R.color.orange));
        // The description may hold simple HTML, like the events' texts.
        if (placeObject.has("description") && !placeObject.get("description").isJsonNull()) {
            tvDescription.setText(Html.fromHtml(placeObject.get("description").getAsString()));
        } else {
            tvDescription.setText("");
        }
        // Only the first resource's preview is shown; with no resources or an empty preview the
        // image is hidden.
        if (place.resources != null && !place.resources.isEmpty() && !TextUtils.isEmpty(place.resources.get(0).preview)) {
            ivImage.setVisibility(View.VISIBLE);
            Picasso.get().load(place.resources.get(0).preview).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }

        if (place.getServices() != null && !place.getServices().isEmpty()) {
            tvServices.setVisibility(View.VISIBLE);
            rvServices.setVisibility(View.VISIBLE);
            // This fragment is passed as the ServiceClicked listener, so a tap lands in
            // onServiceClicked.
            rvServices.setAdapter(new PAServiceAdapter(getContext(), place, this));
        } else {
            tvServices.setVisibility(View.GONE);
            rvServices.setVisibility(View.GONE);
        }

        // One block per date: the date, then its time slots as buttons.
        llReservations.removeAllViews();
        // The blocks from the previous answer were removed just above, so a reload replaces the
        // dates instead of adding them again.
        boolean hasReservations = place.getReservations() != null && !place.getReservations().isEmpty();
        tvReservations.setVisibility(hasReservations ? View.VISIBLE : View.GONE);
        if (hasReservations) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (ReservationModel reservationModel : place.getReservations()) {
                View dateView = inflater.inflate(R.layout.row_pa_reservation_date, llReservations, false);
                TextView tvDate = dateView.findViewById(R.id.row_pa_reservation_tv_date);
                RecyclerView rvSlots = dateView.findViewById(R.id.row_pa_reservation_rv_slots);
                // A "yyyy-MM-dd" date is shown as the weekday name, short month name and two-digit
                // day.
                tvDate.setText(CommonUtils.getStringFormat(reservationModel.getDate(), "yyyy-MM-dd", "EEEE, MMM dd"));
                rvSlots.setLayoutManager(new LinearLayoutManager(getContext()));
                // The place id goes in as a string and comes back as parkid in reserveParkbydate,
                // where it is parsed back to an int.
                PAReservationAdapter reservationAdapter = new PAReservationAdapter(getContext(), reservationModel, String.valueOf(place.id));
                // Gives the adapter this fragment for its reserve, cancel and reload callbacks.
                reservationAdapter.setListner(this);
                rvSlots.setAdapter(reservationAdapter);
                llReservations.addView(dateView);
            }
        }
    }

    /**
     * The chosen service (id, price in cents, length in minutes) is shown and sent with the next
     * reservation.
     */
    @Override
    public void onServiceClicked(OPA opa, String id, int amount, int time) {
        selectedServiceId = id;
        String serviceName = "";
        // There is no break, so with repeated ids the last match wins; with no match the name
        // stays empty.
        for (PAService service : opa.getServices()) {
            if (TextUtils.equals(service.getId(), id)) {
                serviceName = service.getName();
            }
        }
        // Locale.US keeps "%d" and "%.2f" in ASCII digits with a dot as the decimal mark. For name
        // "Massage", 30 minutes and amount 1250 the text is "Massage, 30 min" plus the currency
        // string and "12.50".
        String details = String.format(Locale.US, "%s, %d min", serviceName, time);
        // A free service (amount 0 or less) shows no price.
        if (amount > 0) {
            details += String.format(Locale.US, ", %s %.2f", getString(R.string.dollor), amount / 100.0);
        }
        tvSelectedService.setText(getString(R.string.pa_selected_service, details));
        tvSelectedService.setVisibility(View.VISIBLE);
    }

    @Override
    public void reserveParkbydate(String parkid, String date, String time) {
        JsonObject body = new JsonObject();
        // parkid comes from String.valueOf(place.id) in showPlace, so it always parses back to a
        // number.
        body.addProperty("place_id", Integer.parseInt(parkid));
        body.addProperty("date", date);
        body.addProperty("time", time);
        // service_id is left out of the body when no service has been chosen.
        if (selectedServiceId != null) {
            body.addProperty("service_id", selectedServiceId);
        }
        send(ApiClient.getClient().create(ApiInterface.class).reserveTimeSlot(body));
    }

    /**
     * The adapter calls this only for a booked slot that carries the user's reservation.
     */
    @Override
    public void CancelReservationofPark(String parkid, String date, String time) {
        // Finds the slot by date and then by time, and cancels the first match that holds a
        // reservation. If nothing matches, no request is sent.
        for (ReservationModel reservationModel : place.getReservations()) {
            if (TextUtils.equals(reservationModel.getDate(), date)) {
                for (TimeSlot slot : reservationModel.getTimeSlots()) {
                    if (TextUtils.equals(slot.getTime(), time) && slot.getReservation() != null) {
                        cancelReservation(slot.getReservation().getId());
                        return;
                    }
                }
            }
        }
    }

    private void cancelReservation(int reservationId) {
        send(ApiClient.getClient().create(ApiInterface.class).cancelReservation(reservationId));
    }

    /**
     * Loads the place again.
     */
    @Override
    public void replacefragment() {
        // Goes through send, so the loader shows and showPlace redraws from the fresh answer.
        getPlaceDetails();
    }
}
