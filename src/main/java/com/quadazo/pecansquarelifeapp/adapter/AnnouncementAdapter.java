/*
 * Each row is inflated once per holder and reused; every bind rewrites all three views and
 * replaces the button's click listener, so a recycled row never reports the announcement it showed
 * before. The list is kept by reference and read on each bind, so the row count is its size at
 * that moment.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.fragment.AnnouncementFragment;
import com.quadazo.pecansquarelifeapp.model.AnnouncementModel;

import java.util.List;

/**
 * One card per announcement: title, text and a button whose tap is handed to the listener.
 */
public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.ViewHolder> {

    private final Context context;
    private final List<AnnouncementModel> announcementList;
    private final onAnnouncementButtonClick onAnnouncementButtonClick;

    public interface onAnnouncementButtonClick {
        void onButtonClick(AnnouncementModel announcementModel);
    }

    /**
     * The fragment is the screen that shows the list; the button taps go to the listener.
     */
    public AnnouncementAdapter(Context context, List<AnnouncementModel> announcementList,
                               onAnnouncementButtonClick onAnnouncementButtonClick, AnnouncementFragment fragment) {
        this.context = context;
        // Stored as given, not copied; a caller changing the list must notify the adapter itself.
        this.announcementList = announcementList;
        this.onAnnouncementButtonClick = onAnnouncementButtonClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the adapter's context; attachToRoot is false because the RecyclerView adds
        // the view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_announcement, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AnnouncementModel announcementModel = announcementList.get(position);
        holder.tvTitle.setText(announcementModel.getTitle());
        holder.tvText.setText(announcementModel.getText());
        holder.btnAnnouncement.setText(announcementModel.getBtnText());
        // The lambda captures the model bound here, so the listener receives the announcement this
        // row shows now.
        holder.btnAnnouncement.setOnClickListener(v -> onAnnouncementButtonClick.onButtonClick(announcementModel));
    }

    @Override
    public int getItemCount() {
        return announcementList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView tvText;
        private final Button btnAnnouncement;

        public ViewHolder(View itemView) {
            super(itemView);
            // The three views are looked up once per holder, not on every bind.
            tvTitle = itemView.findViewById(R.id.tvAnnouncementTitle);
            tvText = itemView.findViewById(R.id.tvAnnouncementText);
            btnAnnouncement = itemView.findViewById(R.id.btnAnnouncement);
        }
    }
}
