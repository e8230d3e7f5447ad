/*
 * Retrofit description of registration: POSTs a RegistrationRequest to /register and delivers the
 * returned Credentials through the callback.
 */
package com.galvonex.resonance.transport.http;

import com.galvonex.resonance.model.Credentials;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface HTTPApi {

     @POST("/register")
     void registerClient(@Body RegistrationRequest request, Callback<Credentials> callback);

}
