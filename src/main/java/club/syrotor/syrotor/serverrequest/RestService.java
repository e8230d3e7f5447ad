/*
 * Builds a new Retrofit client for RequestApi on each call, with Gson turning JSON bodies into the
 * model classes.
 */
package club.syrotor.syrotor.serverrequest;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestService {

	private static final String BASE_URL = "http://conference.example:31721/";

	public static RequestApi getConferenceApi(Context context) {
		return new Retrofit.Builder()
				.baseUrl(BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.build()
				.create(RequestApi.class);
	}
}
