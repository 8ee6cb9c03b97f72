/*
 * Supplies a ViewPager with one ImageView per gallery entry: instantiateItem builds the view, adds
 * it to the container and returns it as the page key, isViewFromObject matches by identity, and
 * destroyItem removes that same view.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;

import java.util.List;

/**
 * One page per gallery image, showing the full image.
 */
public class ImageSliderPagerAdapter extends PagerAdapter {

    private final List<SmartButtonModel.ImageGallery> listImages;

    public ImageSliderPagerAdapter(List<SmartButtonModel.ImageGallery> listImages) {
        this.listImages = listImages;
    }

    @Override
    public int getCount() {
        return listImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        // FIT_CENTER scales the image to fit inside the page without cropping.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide loads the URL asynchronously, so the page can appear before its image does.
        Glide.with(container.getContext())
                .load(listImages.get(position).getUrl())
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
