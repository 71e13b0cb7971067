package com.zenrilor.api.apis

import com.zenrilor.api.models.GenericResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SecondNumbersAPI {
    /**
     * @param hashedUserID  (optional)
     * @param encryptedUserID  (optional)
     * @return [GenericResponse]
     */
    @GET("api/v1/quick/my-twilio-phone-numbers")
    suspend fun myPhoneNumbers(@Query("hashed_user_id") hashedUserID: String?, @Query("encrypted_user_id") encryptedUserID: String?): Response<GenericResponse>

    /**
     * @param hashedUserID  (optional)
     * @param encryptedUserID  (optional)
     * @return [GenericResponse]
     */
    @GET("api/v1/quick/twilio-phone-number")
    suspend fun newPhoneNumber(@Query("hashed_user_id") hashedUserID: String?, @Query("encrypted_user_id") encryptedUserID: String?): Response<GenericResponse>

    /**
     * @param hashedUserID  (optional)
     * @param encryptedUserID  (optional)
     * @param toPhoneNumber  (optional)
     * @param fromPhoneNumber  (optional)
     * @param body  (optional)
     * @return [GenericResponse]
     */
    @GET("api/v1/quick/twilio-send-sms")
    suspend fun sendMessage(@Query("hashed_user_id") hashedUserID: String?, @Query("encrypted_user_id") encryptedUserID: String?, @Query("to_phone_number") toPhoneNumber: String?, @Query("from_phone_number") fromPhoneNumber: String?, @Query("body") body: String?): Response<GenericResponse>
}
