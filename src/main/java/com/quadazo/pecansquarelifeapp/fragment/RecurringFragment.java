/*
 * Lists events opened from the profile and turns a row's "more" tap into the event's detail
 * screen. newInstance stores the section key. onViewCreated binds a CommunityAdapter to the
 * ListView and, only for the "ProfileMyEvents" key, requests the user's events. The answer fills
 * the adapter and switches between the list and the empty-state text.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.CommunityAdapter;
import com.quadazo.pecansquarelifeapp.model.Event;
import com.quadazo.pecansquarelifeapp.model.EventsResponse;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;

/**
 * List of events opened from the profile. "ProfileMyEvents" lists the events the user takes part
 * in; a row opens the event's details.
 */
public class RecurringFragment extends BaseFragment implements CommunityAdapter.Listener {

    /**
     * Argument key for the section name passed to newInstance.
     */
    private static final String ARGS_FROM_WHICH = "from_which";
    /**
     * The only section value that loads anything. With any other value no request is made and the
     * list and empty text stay as the layout sets them.
     */
    private static final String PROFILE_MY_EVENTS = "ProfileMyEvents";

    private ListView lvEvents;
    private TextView tvNoRecords;
    private CommunityAdapter communityAdapter;

    public static RecurringFragment newInstance(String fromWhich) {
        RecurringFragment fragment = new RecurringFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_FROM_WHICH, fromWhich);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvEvents = view.findViewById(R.id.lvRecurringEvents);
        tvNoRecords = view.findViewById(R.id.tvRecurringNoRecords);
        // The adapter receives both this fragment, for onBtnMoreClicked, and the ListView itself.
        communityAdapter = new CommunityAdapter(requireContext(), this, lvEvents);
        lvEvents.setAdapter(communityAdapter);
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> popFragment());

        // The constant is on the left, so a missing argument compares as false instead of
        // throwing.
        if (PROFILE_MY_EVENTS.equals(getArguments().getString(ARGS_FROM_WHICH))) {
            getMyEvents();
        }
    }

    private void getMyEvents() {
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        ApiClient.getClient()
                .create(ApiInterface.class)
                .getMyEvents()
                .enqueue(new ApiCallback<EventsResponse>(activity) {
                    @Override
                    public void onSuccess(EventsResponse eventsResponse) {
                        activity.showLoader(false);
                        communityAdapter.setEvents(eventsResponse.events);
                        // The count is read after setEvents, so it reflects the new answer. With
                        // zero events the list is hidden and the no-records text is shown.
                        boolean isEmpty = communityAdapter.getCount() == 0;
                        lvEvents.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                        tvNoRecords.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onBtnMoreClicked(Event event) {
        // Only the event's id is passed; EventDetailFragment loads the rest itself.
        pushFragment(EventDetailFragment.newInstance(event.id));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns, so the logo title and toolbar stay hidden here.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }
}
