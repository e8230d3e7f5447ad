package club.syrotor.syrotor.serverrequest;

import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.ResponseHeader;
import club.syrotor.syrotor.model.SmallConfInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The conference server's REST API.
 */
public interface RequestApi {

	@GET("conference/{qrCode}")
	Call<ResponseHeader<ConferenceNew>> getQrCodeConfNew(@Path("qrCode") String qrCode);

	/**
	 * Answers with the given conferences that are still running.
	 */
	@POST("conference/check")
	Call<ResponseHeader<List<SmallConfInfo>>> checkQrCodeConfNew(@Body List<String> qrCodes);

	/**
	 * Answers with the conference when the hall's beacon code belongs to it.
	 */
	@GET("conference/{qrCode}/resonance/{resonanceCode}")
	Call<ResponseHeader<ConferenceNew>> checkResonance(@Path("resonanceCode") String resonanceCode, @Path("qrCode") String qrCode);
}
