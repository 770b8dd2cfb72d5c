package com.intel.unite.unite4.EnterpriseServer;

import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorResponseByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.RangerDto;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths are relative to the Retrofit base URL, which must end in "/".
 */
public interface IRangerApiService {

    @GET("server-configuration")
    Call<RangerDto> getServerConfigRetrofit();

    /**
     * The caller supplies Content-Type and Token on every call.
     */
    @POST("moderators/requests/ad-authentication")
    Call<ModeratorResponseByAdDto> requestModeratorStatusByAd(@Header("Content-Type") String contentType,
                                                              @Header("Token") String token,
                                                              @Body ModeratorRequestByAdDto requestDto);

    /**
     * Body {"email", "machineName", optional "otp"}; answers {"data": {"token", "status", "email"}},
     * or an error status with {"error": message}.
     */
    @POST("devices/authorization-tokens")
    Call<RangerDto> requestAuthorizationToken(@Body Map<String, String> request);

    /**
     * Answers {"data": {"status": "Active" | "Inactive" | "Expired", "email"}}; 404 for an unknown token.
     */
    @GET("devices/authorization-tokens/status")
    Call<RangerDto> getAuthorizationTokenStatus(@Header("Token") String token);

    @GET("devices/properties")
    Call<RangerDto> getDeviceProperties(@Header("Token") String token);

    /**
     * Answers {"data": [hub, ...]}, each hub an object of Hub.fromArrayMap's keys; 404 when no hub has
     * the PIN.
     */
    @GET("hubs")
    Call<JsonObject> lookupPin(@Header("Token") String token, @Query("pin") String pin);

    /**
     * Answers {"data": {"meetingId", "inProgress": true | false, "hub": hub}}.
     */
    @GET("meetings/{meetingId}")
    Call<JsonObject> getMeeting(@Header("Token") String token, @Path("meetingId") String meetingId);

    /**
     * Answers {"data": {"isModerator": "true" | "false"}}.
     */
    @GET("moderators/status")
    Call<RangerDto> getModerationStatus(@Header("Token") String token, @Query("email") String email);

    /**
     * Body {"email", "name"}.
     */
    @POST("moderators/requests")
    Call<RangerDto> requestModeratorStatus(@Header("Token") String token, @Body Map<String, String> request);

    /**
     * Posts a log's JSON to its API, such as "logs" or "metrics".
     */
    @POST("{api}")
    Call<Void> submitLog(@Path("api") String api, @Header("Token") String token, @Body RequestBody log);
}
