/*
 * Shows linked family members as checkbox rows and toggles each member's id in a static list.
 * Because the list is static, it is shared by every instance and outlives the adapter and the
 * screen until another class clears it. Each bind reads the check state from that list, not from
 * the view.
 */
package com.quadazo.pecansquarelifeapp.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.LinkedFamilyMembersModel;

import java.util.ArrayList;

/**
 * The family members linked to the user; any of them can be ticked to check in too. The ticked
 * ids are kept in the static lsSelectedFamilyMembersId, which CheckInFragment sends and clears.
 */
public class FamilyMembersAdapter extends RecyclerView.Adapter<FamilyMembersAdapter.ViewHolder> {

    /**
     * Ids are kept in tap order, and each id appears at most once because an id is added only when
     * it is absent.
     */
    public static ArrayList<Integer> lsSelectedFamilyMembersId = new ArrayList<>();

    private final Context mContext;
    private final ArrayList<LinkedFamilyMembersModel.UsersList> lsFamilyMembers;

    public FamilyMembersAdapter(Context mContext, ArrayList<LinkedFamilyMembersModel.UsersList> lsFamilyMembers) {
        this.mContext = mContext;
        this.lsFamilyMembers = lsFamilyMembers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_family_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinkedFamilyMembersModel.UsersList member = lsFamilyMembers.get(position);
        // A null first or last name shows as the text "null", from Java string concatenation.
        holder.tvMemberName.setText(member.firstName + " " + member.lastName);
        // This is set on every bind because a recycled checkbox keeps the state of the row it
        // showed before.
        holder.cbMember.setChecked(lsSelectedFamilyMembersId.contains(member.id));
        holder.itemView.setOnClickListener(v -> {
            if (lsSelectedFamilyMembersId.contains(member.id)) {
                // Integer.valueOf makes this remove(Object), which drops the id itself.
                // remove(int) would treat the id as an index.
                lsSelectedFamilyMembersId.remove(Integer.valueOf(member.id));
            } else {
                lsSelectedFamilyMembersId.add(member.id);
            }
            // Only this row is rebound, since no other row's state depends on this member.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return lsFamilyMembers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbMember;
        TextView tvMemberName;

        public ViewHolder(View v) {
            super(v);
            cbMember = v.findViewById(R.id.cbMember);
            tvMemberName = v.findViewById(R.id.tvMemberName);
        }
    }
}
