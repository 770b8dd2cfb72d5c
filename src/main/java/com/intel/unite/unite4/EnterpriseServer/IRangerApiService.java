package com.intel.unite.unite4.EnterpriseServer;

import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorResponseByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.RangerDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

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
}
