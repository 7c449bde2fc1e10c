@file:JvmName("ApiInterfaceKt")

package com.evnotro.bnpcampaign

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun getInterfaceServiceSms(): ApiInterfaceSms {
    val retrofit = Retrofit.Builder().baseUrl(System.getProperty("bnpcampaign.sms.url", "http://sms-gateway.example/")).addConverterFactory(GsonConverterFactory.create()).build()
    return retrofit.create(ApiInterfaceSms::class.java)
}

fun getInterfaceService(): ApiInterface {

    val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

    val retrofit = Retrofit.Builder().baseUrl(System.getProperty("bnpcampaign.server.url", "http://203.0.113.10:9012/")).addConverterFactory(GsonConverterFactory.create()).client(client).build()
    return retrofit.create(ApiInterface::class.java)
}
