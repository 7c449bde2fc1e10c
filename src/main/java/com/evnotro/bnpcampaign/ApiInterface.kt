/*
 * Declares the form-encoded POST endpoints of the campaign server and builds Retrofit clients for
 * it and for the SMS gateway. Each builder call makes a new Retrofit instance whose base URL comes
 * from a system property, with a built-in default as fallback. Every endpoint returns an
 * unexecuted Call of the raw ResponseBody. Callers must run execute or enqueue themselves and
 * parse the body, since the Gson converter has no typed result to convert here.
 */
@file:JvmName("ApiInterfaceKt")

package com.evnotro.bnpcampaign

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiInterface {
    /**
     * Paths that start with a slash resolve against the host root, so any path part of the base
     * URL is dropped.
     */
    @FormUrlEncoded
    @POST("/auth")
    fun authenticate(@Field("pin") pin: String,
                     @Field("phone") phone: String,
                     @Field("code") code: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/updatebio")
    fun updateBio(@Field("pin") pin: String,
                  @Field("phone") phone: String,
                  @Field("nama") nama: String,
                  @Field("nik") nik: String,
                  @Field("jenis_kelamin") jenis_kelamin: String,
                  @Field("alamat") alamat: String,
                  @Field("photo") photo: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/bio")
    fun getBio(@Field("pin") pin: String,
                     @Field("phone") phone: String,
                     @Field("provinsi") provinsi: String,
                     @Field("kota") kota: String,
                     @Field("kecamatan") kecamatan: String,
                     @Field("kelurahan") kelurahan: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/dpt")
    fun getDpt(@Field("provinsi") provinsi: String,
                     @Field("kota") kota: String,
                     @Field("kecamatan") kecamatan: String,
                     @Field("kelurahan") kelurahan: String): Call<ResponseBody>

    /**
     * All ten fields are sent as strings, so latitude and longitude must already be text before
     * the call.
     */
    @FormUrlEncoded
    @POST("/updatedpt")
    fun updateDpt(@Field("_id") _id: String,
                  @Field("dukungan") dukungan: String,
                  @Field("keterangan") keterangan: String,
                  @Field("nik") nik: String,
                  @Field("telpon") telpon: String,
                  @Field("alamat") alamat: String,
                  @Field("user_id") user_id: String,
                  @Field("photo") photo: String,
                  @Field("latitude") latitude: String,
                  @Field("longitude") longitude: String): Call<ResponseBody>
}

fun getInterfaceServiceSms(): ApiInterfaceSms {
    // This client keeps OkHttp's default timeouts, unlike the server client below.
    val retrofit = Retrofit.Builder().baseUrl(System.getProperty("bnpcampaign.sms.url", "http://sms-gateway.example/")).addConverterFactory(GsonConverterFactory.create()).build()
    return retrofit.create(ApiInterfaceSms::class.java)
}

fun getInterfaceService(): ApiInterface {

    // Connecting gives up after 10 seconds, a stalled read after 30 and a stalled write after 15.
    val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

    val retrofit = Retrofit.Builder().baseUrl(System.getProperty("bnpcampaign.server.url", "http://203.0.113.10:9012/")).addConverterFactory(GsonConverterFactory.create()).client(client).build()
    return retrofit.create(ApiInterface::class.java)
}
