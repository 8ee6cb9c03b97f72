/*
 * Shows a titled vertical list of gallery items passed in through the fragment arguments, and
 * opens a full-screen slider when an item is tapped. newInstance packs the list and the title into
 * a Bundle. onCreateView inflates the layout, and Init reads the Bundle back and attaches an
 * ImageGalleryGridAdapter that reports taps to this fragment. onbtnClick hides the host
 * MainActivity's logo title and toolbar, then pushes an ImageSliderFragment at the tapped
 * position. onResume hides them again whenever the fragment comes back to the front.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.ImageGalleryGridAdapter;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends BaseFragment implements ImageGalleryGridAdapter.onBtnClicked{

    /**
     * Starts as an empty list so the adapter still gets a non-null list when no arguments were
     * set; Init replaces it with the deserialized list otherwise.
     */
    List<SmartButtonModel.ImageGallery> listImages = new ArrayList<>();
    public static final String ARGS_IMAGEGALLERYLIST="image_gallery_list";
    private static final String ARGS_TITLE = "title";
    private RecyclerView recycler_view;
    private AppCompatTextView galleryPageName;
    /**
     * The list is cast to Serializable, so callers must pass a serializable List implementation
     * such as ArrayList, or the cast throws ClassCastException.
     */
    public static ImageGalleryFragment newInstance(List<SmartButtonModel.ImageGallery> listimages,String title) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_IMAGEGALLERYLIST, (Serializable) listimages);
        args.putString(ARGS_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imagegallery, container, false);
        Init(view);
        return view;
    }

    /**
     * Needs the inflated root, since every view lookup here goes through v.
     */
    private void Init(View v) {
        Bundle args = getArguments();
        if (args != null) {
             listImages = (List<SmartButtonModel.ImageGallery>)args.getSerializable(ARGS_IMAGEGALLERYLIST);
        }
        recycler_view = v.findViewById(R.id.recycler_view);
        galleryPageName =v.findViewById(R.id.gallery_page_name);
        galleryPageName.setText(args.getString(ARGS_TITLE));
        recycler_view.setHasFixedSize(true);
        // Items are laid out in one vertical, non-reversed column.
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        // Passing this as the listener routes every item tap from the adapter into onbtnClick.
        recycler_view.setAdapter(new ImageGalleryGridAdapter(getContext(),listImages,this));
        v.findViewById(R.id.ivBackFromDetails).setOnClickListener(view -> popFragment());

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            try {
                // Only the home/up item is handled: it clears CommonUtils.notNeeded and then pops
                // this fragment. Every other item falls through to the superclass.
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

    @Override
    public void onbtnClick(List<SmartButtonModel.ImageGallery> listGallery,int position) {
        hideLgoTitle(false);
        showtoolbar(false);
       Fragment fragment = ImageSliderFragment.newInstance(listGallery,position);
       post(() -> pushFragment(fragment));
    }
    /**
     * Both helpers act only when the host is a MainActivity and do nothing in any other activity;
     * the argument is forwarded unchanged, so passing false hides the logo title.
     */
    private void hideLgoTitle(boolean status) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showLogoTitle(status);
    }  private void showtoolbar(boolean stat) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showHideToolBar(stat);
    }
    @Override
    public void onResume() {
        super.onResume();
        showtoolbar(false);
        hideLgoTitle(false);
    }
}
