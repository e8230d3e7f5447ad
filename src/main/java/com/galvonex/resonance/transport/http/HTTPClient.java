/*
 * Implements HTTPApi by delegating to a Retrofit proxy built once in the constructor over an
 * OkHttp client aimed at the given endpoint. The void return with a Callback makes Retrofit run
 * each call asynchronously and report the result to that callback.
 */
package com.galvonex.resonance.transport.http;

import com.galvonex.resonance.model.Credentials;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Body;

public class HTTPClient implements HTTPApi {

     private HTTPApi httpApi;

     public HTTPClient(String endpoint) {
          this.httpApi = createRestAdapter(endpoint).create(HTTPApi.class);
     }

    /**
     * API that send HTTP REST requests.
     * @return API client.
     */
    private RestAdapter createRestAdapter(String endpoint) {
         // A new OkHttpClient per HTTPClient, with no timeouts or interceptors set here, so the
         // library defaults apply.
         OkHttpClient httpClient = new OkHttpClient();

         RestAdapter.Builder builder = new RestAdapter.Builder();
         builder.setClient(new OkClient(httpClient));
         builder.setEndpoint(endpoint);
         // bodies carry app and client secrets, so they are not logged
         builder.setLogLevel(RestAdapter.LogLevel.BASIC);

         return builder.build();
     }


     /**
      * Forwards request and callback unchanged to the generated proxy.
      */
     @Override
     public void registerClient(@Body RegistrationRequest request, Callback<Credentials> callback) {
          httpApi.registerClient(request, callback);
     }
}
