/*
 * Shows the image of the memory held in GoogleMapFragment's static memoryObject. onCreateView
 * inflates the marker layout and takes that reference. onViewCreated then loads the memory's
 * upload URL into the card image with Picasso. The image reflects whatever memory was stored at
 * the moment the view was created.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.Memory;
import com.squareup.picasso.Picasso;

public class InfoMemoryFragment extends BaseFragment {
    private Memory memory;

    public InfoMemoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.memory_marker_layout, container, false);
        // Only the reference is taken here; reassigning the static field later does not change
        // what this instance shows.
        memory= GoogleMapFragment.memoryObject;
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            ImageView card_memory_image = view.findViewById(R.id.card_memory_image);
            // The image is requested only when a memory exists and its upload URL is non-null and
            // non-empty. Otherwise the image view keeps its layout default.
            if(memory!=null &&memory.getUpload().getUrl()!=null && !memory.getUpload().getUrl().isEmpty()){
                Picasso.get().load(String.format("%s",memory.getUpload().getUrl())).into(card_memory_image);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
