package com.quadazo.pecansquarelifeapp.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.ConditionalRolesResModel;

import java.util.ArrayList;

/**
 * The user's community passes; one can be picked (tapping it again drops it). The pick is kept in
 * the static selectedPass (0 = none), and its fob id is stored as the pass fob id that the
 * Bluetooth access sends before the account's own.
 */
public class CommunityPassesAdapter extends RecyclerView.Adapter<CommunityPassesAdapter.ViewHolder> {

    /**
     * Static, so the pick outlives this adapter and is shared by every list of passes. A pass
     * whose id is 0 would show as picked when none is.
     */
    public static int selectedPass = 0;

    private final Context mContext;
    private final ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsRoles;
    private final boolean readOnly;

    /**
     * @param readOnly true lists the passes without letting the user pick one.
     */
    public CommunityPassesAdapter(Context mContext, ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsRoles, boolean readOnly) {
        this.mContext = mContext;
        this.lsRoles = lsRoles;
        this.readOnly = readOnly;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_community_pass, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConditionalRolesResModel.ConditionalRolesData pass = lsRoles.get(position);
        holder.tvPassName.setText(pass.name);
        // Set on every bind because holders are recycled.
        holder.rbPass.setChecked(pass.id == selectedPass);
        // In read-only mode no listener is set, so the stored pick and pass fob id stay as they
        // are.
        if (readOnly) {
            return;
        }
        holder.itemView.setOnClickListener(v -> {
            // Tapping the picked pass again drops it and clears the stored fob id.
            if (selectedPass == pass.id) {
                selectedPass = 0;
                UserPreferences.getInstance().setPassFobID("");
            } else {
                selectedPass = pass.id;
                // A pass without a fob id stores an empty string, the same value stored when no
                // pass is picked.
                UserPreferences.getInstance().setPassFobID(pass.fobId != null ? pass.fobId : "");
            }
            // The whole list is rebound because the row of the previous pick is not tracked.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return lsRoles.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbPass;
        TextView tvPassName;

        public ViewHolder(View v) {
            super(v);
            rbPass = v.findViewById(R.id.rbPass);
            tvPassName = v.findViewById(R.id.tvPassName);
        }
    }
}
