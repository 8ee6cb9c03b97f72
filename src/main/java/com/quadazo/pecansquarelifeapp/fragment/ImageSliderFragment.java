/*
 * Shows gallery images one per page in a ViewPager, starting at a chosen index. newInstance stores
 * the list and the start index in a Bundle. Init, called from onCreateView, reads them back,
 * clears the title, sets an ImageSliderPagerAdapter and then moves to the index. The cancel icon
 * and the home item both pop the fragment.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.adapter.ImageSliderPagerAdapter;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageSliderFragment extends BaseFragment {

    List<SmartButtonModel.ImageGallery> listImages = new ArrayList<>();
    public static final String ARGS_IMAGEGALLERYLIST="image_gallery_list";
    /**
     * The start index is written with putInt and read with getInt under this key.
     */
    private static final String ARGS_POS = "title";
    private ViewPager vpGalleryPager;
    /**
     * Stays 0 when there are no arguments, so the pager then opens on its first page.
     */
    private  int position=0;
    /**
     * position is an index into listimages; for example, 2 opens the third image. The list must be
     * serializable for the cast to succeed.
     */
    public static ImageSliderFragment newInstance(List<SmartButtonModel.ImageGallery> listimages,int position) {
        ImageSliderFragment fragment = new ImageSliderFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_IMAGEGALLERYLIST, (Serializable) listimages);
        args.putInt(ARGS_POS, position);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imageslider, container, false);
        Init(view);
        return view;
    }

    private void Init(View v) {
        Bundle args = getArguments();
        if (args != null) {
            listImages = (List<SmartButtonModel.ImageGallery>)args.getSerializable(ARGS_IMAGEGALLERYLIST);
            // getInt returns 0 if the key is absent.
            position = args.getInt(ARGS_POS);
            setTitle("");
        }


        vpGalleryPager = v.findViewById(R.id.vpImageSlider);
        ImageSliderPagerAdapter pagerAdapter = new ImageSliderPagerAdapter(listImages);
        vpGalleryPager.setAdapter(pagerAdapter);
        // Must come after setAdapter, because ViewPager ignores setCurrentItem while it has no
        // adapter. Out-of-range indexes are clamped to the first or last page.
        vpGalleryPager.setCurrentItem(position);
        ImageView cancel = v.findViewById(R.id.iv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            try {
                // Same handling as the gallery list: home clears CommonUtils.notNeeded and pops;
                // other items go to the superclass.
                if (android.R.id.home == item.getItemId()) {
                    CommonUtils.notNeeded = false;
                    popFragment();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
      
        return super.onOptionsItemSelected(item);
    }


}
