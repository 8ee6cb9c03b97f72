/*
 * Declares the app's REST endpoints for Retrofit, which builds the implementation from these
 * annotations. Each method returns a Call that sends nothing until it is executed or enqueued;
 * ApiClient's Gson converter turns bodies into the model classes. Methods typed JsonObject or
 * ResponseBody leave the parsing to the caller. Path ids are put into the {id} part of the path,
 * and query parameters are added to the URL.
 */
package com.quadazo.pecansquarelifeapp.rest;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.model.CardModel;
import com.quadazo.pecansquarelifeapp.model.ChatModel;
import com.quadazo.pecansquarelifeapp.model.CheckinNearyByPlacesModel;
import com.quadazo.pecansquarelifeapp.model.CheckinResModel;
import com.quadazo.pecansquarelifeapp.model.CommonResponse;
import com.quadazo.pecansquarelifeapp.model.ConditionalRolesResModel;
import com.quadazo.pecansquarelifeapp.model.EventsResponse;
import com.quadazo.pecansquarelifeapp.model.FollowingUsersResponse;
import com.quadazo.pecansquarelifeapp.model.LinkedFamilyMembersModel;
import com.quadazo.pecansquarelifeapp.model.MemoryModel;
import com.quadazo.pecansquarelifeapp.model.NearByPlaces;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.model.UserResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The community server's REST calls. Paths are relative to ApiClient.getBaseUrl(); the user is
 * identified by the bearer token ApiClient adds to every request.
 */
public interface ApiInterface {

    // Session and profile

    @POST("guest_login")
    Call<UserResponse> doGuestLogin(@Body JsonObject body);

    /**
     * Posts the given JSON to "users" and is answered with a UserResponse, like the guest login.
     */
    @POST("users")
    Call<UserResponse> singUpFollow(@Body JsonObject body);

    /**
     * The fixed "me" path needs no id, because the server reads the user from the request's token.
     */
    @PUT("users/me")
    Call<UserResponse> updateUser(@Body JsonObject body);

    /**
     * Takes no parameters, so whose linked members come back depends only on the token sent.
     */
    @GET("users/linked")
    Call<LinkedFamilyMembersModel> getLinkedUsers();

    /**
     * Answers the roles as a ConditionalRolesResModel.
     */
    @GET("conditional_roles")
    Call<ConditionalRolesResModel> getConditionalRoles();

    /**
     * Sends the card the user entered.
     */
    @POST("cards/sync")
    Call<ResponseBody> SyncCard(@Body CardModel.cards card);

    // Menus, places and clubs

    @GET("menus")
    Call<ResponseBody> getCustomMenus();

    /**
     * The int is put into the path: menuId 7 requests "menus/7".
     */
    @GET("menus/{id}")
    Call<JsonObject> getMenuPlaceDetails(@Path("id") int menuId);

    /**
     * Answered as a raw JsonObject, so the caller reads the fields itself.
     */
    @GET("places")
    Call<JsonObject> getPlaces();

    @GET("places/reserved")
    Call<JsonObject> placesReserved();

    /**
     * Same path pattern as the menu details: id 3 requests "places/3".
     */
    @GET("places/{id}")
    Call<JsonObject> getPlaceDetails(@Path("id") int id);

    @GET("clubs")
    Call<JsonObject> getClubs();

    @GET("clubs/joined")
    Call<JsonObject> clubsJoined();

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null parentId sends only
     * "screen".
     */
    @GET("smart_buttons")
    Call<SmartButtonModel> getSmartButtons(@Query("screen") String screen, @Query("parent_id") String parentId);

    /**
     * The smart button id is a String here, not an int as for places and menus.
     */
    @GET("smart_buttons/{id}/places")
    Call<JsonObject> getPlacesBySmartButton(@Path("id") String smartButtonId);

    /**
     * All four values are primitives, so every request carries lat, lng, radius and accuracy,
     * including 0.0 when there is no fix.
     */
    @GET("places/nearby")
    Call<NearByPlaces> getNearByPlaces(@Query("lat") double lat, @Query("lng") double lng,
                                       @Query("radius") double radius, @Query("accuracy") double accuracy);

    // Reservations of place time slots

    @POST("reservations")
    Call<JsonObject> reserveTimeSlot(@Body JsonObject body);

    /**
     * A DELETE with no body; the reservation is named only by its id in the path.
     */
    @DELETE("reservations/{id}")
    Call<JsonObject> cancelReservation(@Path("id") int reservationId);

    // Memories

    @GET("memories")
    Call<MemoryModel> getMemory(@Query("lat") double lat, @Query("lng") double lng,
                                @Query("accuracy") double accuracy);

    /**
     * Unlike getMemory, no accuracy is sent.
     */
    @GET("memories/mine")
    Call<MemoryModel> getMineMemory(@Query("lat") double lat, @Query("lng") double lng);

    // Members

    @GET("users/following")
    Call<FollowingUsersResponse> getFollowingUsers(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Same response type as getFollowingToMeUsers; only the last path segment differs, "following"
     * here and "followers" there.
     */
    @GET("users/{id}/following")
    Call<FollowingUsersResponse> getFollowingByMeUsers(@Path("id") String userId);

    @GET("users/{id}/followers")
    Call<FollowingUsersResponse> getFollowingToMeUsers(@Path("id") String userId);

    @GET("smart_buttons/{id}/users")
    Call<FollowingUsersResponse> getFollowingSmartButtonUsers(@Path("id") String smartButtonId);

    /**
     * Paged by "page" and "per_page", like getFollowingUsers.
     */
    @GET("smart_buttons/{id}/club_members")
    Call<FollowingUsersResponse> getClubMembers(@Path("id") String smartButtonId, @Query("page") int page,
                                                @Query("per_page") int perPage);

    /**
     * A primitive boolean is always sent, as "place_checkin=true" or "=false", unlike the nullable
     * Boolean of searchUsers.
     */
    @GET("users/checked_in")
    Call<FollowingUsersResponse> getPlaceCheckinUsers(@Query("place_checkin") boolean placeCheckin,
                                                      @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Not paged: the whole attendee list comes in one response.
     */
    @GET("smart_buttons/{id}/event_attendees")
    Call<FollowingUsersResponse> getEventAttendees(@Path("id") String smartButtonId);

    /**
     * A null club id or check-in flag leaves that filter out of the query.
     */
    @GET("users/search")
    Call<FollowingUsersResponse> searchUsers(@Query("keyword") String keyword, @Query("club_id") String clubId,
                                             @Query("place_checkin") Boolean placeCheckin);

    /**
     * Paged like getClubMembers, but the path is keyed by the club id, not by a smart button id.
     */
    @GET("clubs/{id}/members")
    Call<FollowingUsersResponse> filterUsersByClub(@Path("id") String clubId, @Query("page") int page,
                                                   @Query("per_page") int perPage);

    /**
     * The url is relative to the base url: "users/{id}/toggle_following".
     */
    @POST
    Call<CommonResponse> toggleUserFollowing(@Url String url, @Body JsonObject body);

    @GET("users/{id}")
    Call<JsonObject> getUserDetails(@Path("id") int id);

    // Check-in

    @GET("checkins/nearby_places")
    Call<CheckinNearyByPlacesModel> getNearbyPlacesCheckIn(@Query("lat") String lat, @Query("lng") String lng);

    /**
     * The check-in is sent as JSON, and the answer is a CheckinResModel.
     */
    @POST("checkins")
    Call<CheckinResModel> checkinUsers(@Body JsonObject body);

    // Events

    @GET("events/mine")
    Call<EventsResponse> getMyEvents();

    @GET("events/{id}")
    Call<JsonObject> getEventDetails(@Path("id") int id);

    @POST("event_reservations")
    Call<JsonObject> reserveEvent(@Body JsonObject body);

    /**
     * Cancelling is a POST with a JSON body, not a DELETE on an id as for place reservations.
     */
    @POST("event_reservations/cancel")
    Call<JsonObject> cancelEventReservation(@Body JsonObject body);

    // Announcements and user requests

    @GET("announcements")
    Call<JsonObject> getAnnouncements();

    /**
     * Answers the same ChatModel that sendUserRequestMessage returns after a message is added.
     */
    @GET("user_requests")
    Call<ChatModel> getUserRequests();

    /**
     * Adds a message (text, coords or upload) to one of the user's request threads; answers the
     * updated threads like getUserRequests.
     */
    @POST("user_requests/{id}/messages")
    Call<ChatModel> sendUserRequestMessage(@Path("id") int userRequestId, @Body JsonObject body);
}
