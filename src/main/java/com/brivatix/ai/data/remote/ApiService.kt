/*
 * Declares the player's HTTP endpoints as Retrofit calls, all POSTs relative to the client's base
 * URL. Each method returns an unexecuted Call that the caller must execute or enqueue, then handle
 * its response.
 */
package com.brivatix.ai.data.remote

import com.google.gson.JsonObject
import com.brivatix.ai.adslot.pop.ProofOfPlayRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit interface for remote server communication.
 */
interface ApiService {

    @POST("player/connection")
    fun sendPlayerInformation(@Body jsonData: RequestBody): Call<JsonObject>

    @POST("player/pop-key")
    fun requestPopKey(@Body connectionData: RequestBody): Call<ResponseBody>

    /**
     * Multipart endpoints take prebuilt parts, so callers choose each file's field name and media
     * type.
     */
    @Multipart
    @POST("player/screenshot")
    fun uploadProofScreenshot(@Part files: List<MultipartBody.Part>): Call<ResponseBody>

    @POST("player/content-proof-of-play")
    fun reportContentProofOfPlay(@Body connectionData: RequestBody): Call<ResponseBody>

    /**
     * Unlike the RequestBody endpoints, this body is a typed object that the configured Retrofit
     * converter serializes.
     */
    @POST("player/ad-campaign-proof-of-play")
    fun reportAdCampaignProofOfPlay(@Body requestBody: ProofOfPlayRequest): Call<ResponseBody>

    @Multipart
    @POST("player-diagnostics/upload")
    fun uploadDiagnosticLog(@Part files: List<MultipartBody.Part>): Call<ResponseBody>
}
