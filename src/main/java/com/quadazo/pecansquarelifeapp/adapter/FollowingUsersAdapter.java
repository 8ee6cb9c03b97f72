/*
 * Shows a searchable list of users, each row giving name, bio, events, clubs, contact details, a
 * follower count or roles, an avatar and a follow switch. Two lists are kept: followingUsers is
 * what the list displays, and followingUsersForFilter is the full set that searches read from. The
 * add, remove and clear methods change both lists, while the filter only replaces followingUsers.
 * getView fills a row from one user, picking the layout by follow state, and a switch click posts
 * a toggle request through MainActivity, so the context passed in must be a MainActivity.
 */
package com.quadazo.pecansquarelifeapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.model.CommonResponse;
import com.quadazo.pecansquarelifeapp.model.FollowingUser;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CircleTransform;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class FollowingUsersAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Not final because publishResults swaps in each filter result list, so a reference taken
     * earlier points to a detached list.
     */
    private ArrayList<FollowingUser> followingUsers;
    /**
     * Full set read by the filter; an empty query copies it back into the shown list.
     */
    private final ArrayList<FollowingUser> followingUsersForFilter;
    private final Listener listener;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private FilterUnfollowData unFollowFilter;


    public interface Listener {
        void onBtnEditClicked(FollowingUser user, boolean isToMove);
    }

    public FollowingUsersAdapter(Context context, Listener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        followingUsers = new ArrayList<>();
        followingUsersForFilter = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Appends to both lists only the users whose getFollowed() is true, e.g. three users with two
     * followed adds two rows. When the shown list is empty on entry, the search copy is cleared
     * first, so users kept only there are dropped; otherwise earlier users stay and the new ones
     * follow them.
     */
    public void addUsers(ArrayList<FollowingUser> followingUsers) {
        if (this.followingUsers.isEmpty()) {
            this.followingUsers.clear();
            followingUsersForFilter.clear();
        }
        for (FollowingUser f : followingUsers) {
            if (f.getFollowed()) {
                this.followingUsers.add(f);
                followingUsersForFilter.add(f);
            }
        }
        this.followingUsers.trimToSize();
        followingUsersForFilter.trimToSize();
        this.notifyDataSetChanged();
    }

    /**
     * Replaces both lists with every given user, followed or not, so each row's layout is picked
     * by that user's own follow state.
     */
    public void addUnFollowUsers(ArrayList<FollowingUser> users) {
        this.followingUsers.clear();
        followingUsersForFilter.clear();
        this.followingUsers.addAll(users);
        followingUsersForFilter.addAll(users);
        this.followingUsers.trimToSize();
        followingUsersForFilter.trimToSize();
        this.notifyDataSetChanged();
    }

    /**
     * Removes the user from the shown list and from the search copy, so no later search brings the
     * row back.
     */
    public void removeUser(FollowingUser user) {
        followingUsers.remove(user);
        followingUsersForFilter.remove(user);
        notifyDataSetChanged();
    }

    /**
     * Empties both lists, so a following addUsers call starts from nothing.
     */
    public void clearUsers() {
        followingUsers.clear();
        followingUsersForFilter.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return followingUsers.size();
    }

    @Override
    public FollowingUser getItem(int position) {
        return followingUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is filtered or a user is
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return.
        return 2;
    }

    /**
     * Followed and unfollowed users have their own row layouts, so a recycled row is only handed
     * back for a user of the same follow state.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getFollowed() ? 0 : 1;
    }

    @Override
    public Filter getFilter() {
        if (unFollowFilter == null)
            unFollowFilter = new FilterUnfollowData();
        return unFollowFilter;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Because of getItemViewType, a non-null convertView comes from a layout of the same
        // follow state as rowData.
        final FollowingUser rowData = getItem(position);
        // Shared by the events and clubs text; it is cleared before being reused for the clubs.
        StringBuilder sb = new StringBuilder();
        final Holder holder;
        View view = null;
        // Both layouts are searched for the same ids, and the holder caches the lookups so
        // recycled rows skip findViewById.
        if (convertView == null) {
            holder = new Holder();
            if (rowData.getFollowed() == true) {
                view = inflater.inflate(R.layout.row_following_user_adapter, parent, false);

            } else {
                view = inflater.inflate(R.layout.row_unfollowing_user_adapter, parent, false);
            }
            holder.nameTextView = view.findViewById(R.id.row_following_user_tv_name);
            holder.tvUserBio = view.findViewById(R.id.tvUserBio);
            holder.tvEventsAttending = view.findViewById(R.id.tvEventsAttending);
            holder.tvClubsAndGrps = view.findViewById(R.id.tvClubsAndGrps);
            holder.phoneTextview = view.findViewById(R.id.row_following_user_tv_pohone);
            holder.emailTextview = view.findViewById(R.id.row_following_user_tv_email);
            holder.addressTextView = view.findViewById(R.id.row_following_user_tv_address);
            holder.followerTextView = view.findViewById(R.id.row_following_user_tv_followers);
            holder.iconImageView = view.findViewById(R.id.row_following_user_iv_icon);
            holder.view_main = view.findViewById(R.id.view_main);
            holder.view_main2 = view.findViewById(R.id.view_main2);
            holder.lay_email = view.findViewById(R.id.lay_email);
            holder.lay_phone = view.findViewById(R.id.lay_phone);
            holder.lay_address = view.findViewById(R.id.lay_address);
            holder.lay_image = view.findViewById(R.id.lay_image);
            holder.lay_image2 = view.findViewById(R.id.lay_image2);
            holder.listItem = view.findViewById(R.id.list_item);
            holder.followAndUnFollowCheckBox = view.findViewById(R.id.follower_user);
            holder.llEventsAttending = view.findViewById(R.id.llEventsAttending);
            holder.llClubsAndGrps = view.findViewById(R.id.llClubsAndGrps);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }
        // First and last names joined by a space; with only a last name, e.g. "Smith", the text is
        // " Smith" with a leading space.
        String name = "";

        if (rowData.firstName != null && !rowData.firstName.isEmpty())
            name += rowData.firstName;

        if (rowData.lastName != null && !rowData.lastName.isEmpty())
            name += " " + rowData.lastName;

        holder.nameTextView.setText(name);
        // Each optional section is hidden first and shown only when there is data, because a
        // recycled row may still show the previous user's section.
        holder.tvUserBio.setVisibility(View.GONE);
        if (rowData.bio!=null && rowData.bio.length()>0) {
            holder.tvUserBio.setVisibility(View.VISIBLE);
            holder.tvUserBio.setText(rowData.bio);
        }
        holder.llEventsAttending.setVisibility(View.GONE);
        if (rowData.event_details!=null && rowData.event_details.length>0) {
            holder.llEventsAttending.setVisibility(View.VISIBLE);
            // Joins entries with " - " and none after the last, e.g. ["Fair", "Gala"] becomes
            // "Fair - Gala".
            for (int i = 0; i < rowData.event_details.length; i++) {
                sb.append(rowData.event_details[i]);
                if(i<rowData.event_details.length - 1)
                    sb.append(" - ");
            }
            holder.tvEventsAttending.setText(sb);
        }
        holder.llClubsAndGrps.setVisibility(View.GONE);
        if (rowData.clubs_details!=null && rowData.clubs_details.length>0) {
            holder.llClubsAndGrps.setVisibility(View.VISIBLE);
            // Drops the event text written above before building the clubs line.
            sb.setLength(0);
            for (int i = 0; i < rowData.clubs_details.length; i++) {
                sb.append(rowData.clubs_details[i]);
                if(i<rowData.clubs_details.length - 1)
                    sb.append(" - ");
            }
            holder.tvClubsAndGrps.setText(sb);
        }

        if (rowData.phone != null) {
            holder.view_main2.setVisibility(View.VISIBLE);
        } else if (rowData.email != null) {
            holder.view_main2.setVisibility(View.VISIBLE);
        } else if (rowData.address != null) {
            holder.view_main2.setVisibility(View.GONE);
        } else {
            holder.view_main2.setVisibility(View.GONE);
        }
        if (rowData.phone != null) {
            holder.phoneTextview.setVisibility(View.VISIBLE);
            holder.lay_phone.setVisibility(View.VISIBLE);
            holder.phoneTextview.setText(rowData.phone);
        } else {
            holder.phoneTextview.setVisibility(View.GONE);
            holder.lay_phone.setVisibility(View.GONE);
        }
        // This block sets view_main2 in both branches and the check below can only hide it, so
        // view_main2 ends visible exactly when email is set.
        if (rowData.email != null) {
            holder.emailTextview.setVisibility(View.VISIBLE);
            holder.lay_email.setVisibility(View.VISIBLE);
            holder.view_main2.setVisibility(View.VISIBLE);
            holder.emailTextview.setText(rowData.email);
        } else {
            holder.emailTextview.setVisibility(View.GONE);
            holder.lay_email.setVisibility(View.GONE);
            holder.view_main2.setVisibility(View.GONE);
        }

        // view_main follows the address alone.
        if (rowData.address != null) {
            holder.lay_address.setVisibility(View.VISIBLE);
            holder.addressTextView.setText(rowData.address);
            holder.view_main.setVisibility(View.VISIBLE);

        } else {
            holder.lay_address.setVisibility(View.GONE);
            holder.view_main.setVisibility(View.GONE);
        }
        if (rowData.address == null && rowData.email == null) {
            holder.view_main.setVisibility(View.GONE);
            holder.view_main2.setVisibility(View.GONE);
        }

        // When the settings identifier is "user_role" in any letter case, the roles are shown
        // joined by commas, e.g. ["Admin", "Member"] gives "Admin,Member"; otherwise the follower
        // count is shown.
        if (rowData.getSettings_identifier() != null && !TextUtils.isEmpty(rowData.getSettings_identifier()) && rowData.getSettings_identifier()
                .equalsIgnoreCase("user_role")) {
            String strRole = TextUtils.join(",", rowData.getRoles());
            holder.followerTextView.setText(strRole);
        } else {
            // Singular only for exactly one: 0 gives "0 Followers", 1 gives "1 Follower", 7 gives
            // "7 Followers".
            if (rowData.followers == 0) {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%s", "0 Followers"));
            } else if (rowData.followers == 1) {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", rowData.followers, "Follower"));

            } else {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", rowData.followers, "Followers"));
            }
        }
        // Picks the photo container or the placeholder by null alone; the branches below handle an
        // empty string, which ends with the placeholder shown.
        if (rowData.getPicture() != null) {
            holder.lay_image.setVisibility(View.VISIBLE);
            holder.lay_image2.setVisibility(View.GONE);
        } else {
            holder.lay_image2.setVisibility(View.VISIBLE);
        }

        // Both branches for a non-empty picture load it the same way: shrunk to fit 512 by 512 but
        // never enlarged, cropped to a circle and decoded as ARGB_8888.
        if (!TextUtils.isEmpty(rowData.getPicture()) && rowData.getFollowed() == true) {
            Picasso.get()
                    .load(String.format("%s", rowData.getPicture())).resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .into(holder.iconImageView);

        } else if (!TextUtils.isEmpty(rowData.getPicture()) && rowData.getFollowed() == false) {
            Picasso.get()
                    .load(String.format("%s", rowData.getPicture())).resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .into(holder.iconImageView);

        } else if (TextUtils.isEmpty(rowData.getPicture()) && rowData.getFollowed() == false) {
            holder.lay_image2.setVisibility(View.VISIBLE);
            holder.lay_image.setVisibility(View.GONE);
        } else {
            holder.lay_image2.setVisibility(View.VISIBLE);
            holder.lay_image.setVisibility(View.GONE);
        }

        // The switch shows the stored follow state. A click stores the switch's new checked state
        // in the row data, so a redrawn row keeps it, and sends it, where it only chooses the
        // toast text.
        holder.followAndUnFollowCheckBox.setChecked(rowData.isFollowed);
        // setOnClickListener replaces the listener bound for an earlier row, so a recycled switch
        // acts on the current user.
        holder.followAndUnFollowCheckBox.setOnClickListener(v -> {
            rowData.isFollowed = holder.followAndUnFollowCheckBox.isChecked();
            doFollowUnFollowUser(String.valueOf(rowData.getId()), holder.followAndUnFollowCheckBox.isChecked());
        });

        // A row tap passes the user to the listener with isToMove always true.
        holder.listItem.setOnClickListener(v -> listener.onBtnEditClicked(rowData, true));

        return view;
    }

    /**
     * Posts an empty JSON body to "users/<id>/toggle_following", e.g. id 42 gives
     * "users/42/toggle_following", so the server decides the new state; followed only selects the
     * success toast.
     */
    private void doFollowUnFollowUser(String userId, Boolean followed) {
        // Throws ClassCastException if the adapter was built with any other kind of context.
        final MainActivity parentActivity = ((MainActivity) context);
        parentActivity.showLoader(true);
        ApiClient.getClient()
                .create(ApiInterface.class)
                .toggleUserFollowing(String.format("users/%s/toggle_following", userId), new JsonObject())
                .enqueue(new ApiCallback<CommonResponse>((MainActivity) context) {
                    @Override
                    public void onSuccess(CommonResponse commonResponse) {
                        // Hides the loader that was shown before the request was sent.
                        parentActivity.showLoader(false);
                        if (followed) {
                            CommonUtils.showSuccessToastDialog(context.getResources().getString(R.string.follow_to_person_msg), context);
                        } else {
                            CommonUtils.showSuccessToastDialog(context.getResources().getString(R.string.un_follow_to_person_msg), context);
                        }

                    }
                });


    }




    /*===============================MODEL FILTER==========================================*/
    private class FilterUnfollowData extends Filter {
        /**
         * Matches without regard to case by substring against the first name, the last name, or
         * "first last", so "ann sm" finds "Ann Smith" only through the full name. Names are
         * trimmed before matching but the query is not, and users with neither name set never
         * match.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList<FollowingUser> filterUser = new ArrayList<>();
                for (FollowingUser u : followingUsersForFilter) {
                    String userFullName = (u.firstName != null ? u.firstName : "") + " " + (u.lastName != null ? u.lastName : "");
                    if (u.firstName != null || u.lastName != null) {
                        boolean isFound = (u.firstName != null && u.firstName.toUpperCase().trim().contains(constraint.toString().toUpperCase())) || (u.lastName != null && u.lastName
                                .toUpperCase().trim().contains(constraint.toString().toUpperCase())) || (userFullName.toUpperCase().trim().contains(constraint.toString()
                                .toUpperCase()));
                        if (isFound) {
                            filterUser.add(u);
                        }
                    }
                }
                // An empty match still publishes an empty list after the no-results toast.
                if (filterUser.isEmpty()) {
                    CommonUtils.showToastDialogForNeighbor(context.getResources().getString(R.string.no_data_found_when_search_neighbor), context);
                }

                results.values = filterUser;
                results.count = filterUser.size();
            } else {
                // On an empty query the shown list becomes a copy of the search copy.
                results.values = new ArrayList<>(followingUsersForFilter);
                results.count = followingUsersForFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list itself becomes the shown list, so later removeUser calls edit it and
            // the search copy separately. The cast holds because performFiltering only stores
            // ArrayList values.
            followingUsers = (ArrayList<FollowingUser>) results.values;
            // A null or empty result leaves a new empty list, so getCount returns 0 rather than
            // failing.
            if (followingUsers != null && followingUsers.size() > 0) {
                notifyDataSetChanged();
            } else {
                followingUsers = new ArrayList<>();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's child views; it is set as the row's tag when the row is inflated and read
     * back when the row is recycled.
     */
    private class Holder {
        TextView addressTextView, emailTextview;
        TextView phoneTextview;
        private LinearLayout listItem;
        private TextView nameTextView;
        private TextView tvUserBio, tvEventsAttending, tvClubsAndGrps;
        private TextView followerTextView;
        private ImageView iconImageView;
        private SwitchCompat followAndUnFollowCheckBox;
        View view_main, view_main2;
        LinearLayout lay_email, lay_phone, lay_address, lay_image, lay_image2;
        private LinearLayout llEventsAttending, llClubsAndGrps;
    }
}
