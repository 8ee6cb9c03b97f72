/*
 * Shows announcements in a horizontal list and, when an announcement's button is tapped, opens the
 * screen it points to. newInstance stores the context and list in static fields that onViewCreated
 * later hands to AnnouncementAdapter. For that reason newInstance has to be called before the view
 * is created, and the latest call sets the list for every instance. The fragment itself is the
 * adapter's click callback, and navigation goes through the hosting MainActivity or the inherited
 * stack controller.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.AnnouncementAdapter;
import com.quadazo.pecansquarelifeapp.model.AnnouncementModel;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementFragment extends BaseFragment implements AnnouncementAdapter.onAnnouncementButtonClick {

    private static RecyclerView recyclerView;
    private static Context context;
    /**
     * Static, so it outlives any single fragment; newInstance replaces the list rather than adding
     * to it.
     */
    private static List<AnnouncementModel> announcementModelList = new ArrayList<>();
    private AnnouncementFragment announcementFragment;
    public AnnouncementFragment() { }

    public static AnnouncementFragment newInstance(Context con, List<AnnouncementModel> tempList) {
        AnnouncementFragment fragment = new AnnouncementFragment();
        context = con;
        announcementModelList = tempList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_announcement_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            recyclerView = view.findViewById(R.id.announcement_recycler);
            announcementFragment = this;

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The fragment is passed twice: once as the onAnnouncementButtonClick listener and
            // once through announcementFragment.
            AnnouncementAdapter adapter = new AnnouncementAdapter(getContext(), announcementModelList, this,announcementFragment);
            recyclerView.setAdapter(adapter);

            ImageView ivBack = view.findViewById(R.id.ivBackFromDetails);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes back through BaseFragment's stack controller; with no controller
                    // attached, the tap does nothing.
                    popFragment();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onButtonClick(AnnouncementModel announcementModel) {
        // An announcement with no target opens the user request list instead of a detail screen.
        if (announcementModel.getTargetArn() == null || TextUtils.isEmpty(announcementModel.getTargetArn())){
            pushFragment(UserRequestListFragment.newInstance());
            return;
        }

        // The target ARN has the form "<type>:<id>"
        String id = announcementModel.getTargetArn().split(":")[1];
        String idType = announcementModel.getTargetArn().split(":")[0];

        // For a target of "event:12", idType is "event" and id is "12", which opens
        // EventDetailFragment for event 12. A type other than event, place or club leaves the
        // screen unchanged.
        switch (idType) {
            case "event":
                gotoEvent(id);
                break;
            case "place":
                gotoPark(id);
                break;
            case "club":
                gotoClub(id);
                break;
        }
    }

    /**
     * Clubs and parks share PADetailsFragment and differ only in the title string passed with the
     * parsed id.
     */
    private void gotoClub(String id) {
        ((MainActivity) getActivity()).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), getResources().getString(R.string.clubs)), true);
    }

    private void gotoPark(String id) {
        ((MainActivity) getActivity()).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), getResources().getString(R.string.parks_amp_amenities)), true);
    }

    private void gotoEvent(String id) {
        ((MainActivity) getActivity()).replaceFragment(EventDetailFragment.newInstance(Integer.parseInt(id)), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to MainActivity and hides its logo title and toolbar while this screen is
        // in front.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }
}
