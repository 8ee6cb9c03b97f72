/*
 * Shows gallery thumbnails in a RecyclerView, each loaded by Glide from its thumbnail URL into a
 * card. A card tap hands the whole gallery list and the tapped position to the onBtnClicked
 * callback, which decides what to open.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryGridAdapter extends RecyclerView.Adapter<ImageGalleryGridAdapter.Viewholder> {
    Context mContext;
    List<SmartButtonModel.ImageGallery> listGallery = new ArrayList<>();
    private final onBtnClicked onBtnClick;


    public interface onBtnClicked {
        void onbtnClick(List<SmartButtonModel.ImageGallery> galleryList, int postion);
    }

    public ImageGalleryGridAdapter(Context context, List<SmartButtonModel.ImageGallery> list, onBtnClicked onBtnClick) {
        this.mContext = context;
        // The caller's list is kept by reference, so after the caller changes it, this adapter
        // must be notified before the grid matches.
        this.listGallery = list;
        this.onBtnClick = onBtnClick;
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_image_grid, parent, false);
        return new Viewholder(listItem);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, final int position) {
        SmartButtonModel.ImageGallery image = listGallery.get(position);
        Glide.with(mContext)
                .load(image.getThumbnail_url())
                .into(holder.view_item_iv);
        // The position captured here is the one at bind time; each bind of a recycled holder
        // replaces the listener.
        holder.cv_image.setOnClickListener(v -> {
            onBtnClick.onbtnClick(listGallery, position);
        });
    }

    @Override
    public int getItemCount() {
        return listGallery.size();
    }


    /**
     * Looks up the image and card once per inflated item, so binding only sets the content.
     */
    public class Viewholder extends RecyclerView.ViewHolder {

        ImageView view_item_iv;
        CardView cv_image;

        public Viewholder(View itemView) {
            super(itemView);
            view_item_iv = itemView.findViewById(R.id.view_item_iv);
            cv_image = itemView.findViewById(R.id.cv_image);

        }
    }
}
