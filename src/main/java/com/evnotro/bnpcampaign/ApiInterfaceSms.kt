/*
 * Describes the SMS gateway's single form-encoded POST, which takes two credentials, a phone
 * number and a message. Its relative path is appended to the base URL set in
 * getInterfaceServiceSms.
 */
package com.evnotro.bnpcampaign

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiInterfaceSms {
    @FormUrlEncoded
    @POST("api/sendms/")
    fun sendSms(@Field("userkey") userkey: String,
                     @Field("passkey") passkey: String,
                     @Field("nohp") nohp: String,
                     @Field("pesan") pesan: String): Call<ResponseBody>
}
