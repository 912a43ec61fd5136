/*
 * Declares the Retrofit suspend calls for the field service, each returning its payload wrapped in
 * ApiResp: login and logout, the current user, creating, reading and deleting logs, paged personal
 * and team log lists, date-filtered members and team summary, image upload, app version and
 * reverse geocoding.
 */
package com.velrevio.field.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface FieldApi {

    @POST("field/auth/login")
    suspend fun login(@Body req: LoginReq): ApiResp<LoginData>

    @POST("field/auth/logout")
    suspend fun logout(): ApiResp<Any?>

    @GET("field/auth/me")
    suspend fun me(): ApiResp<EmployeeData>

    @POST("field/logs")
    suspend fun createLog(@Body req: CreateLogReq): ApiResp<FieldLogVO>

    /**
     * Retrofit substitutes id into the path and URL-encodes it.
     */
    @DELETE("field/logs/{id}")
    suspend fun deleteLog(@Path("id") id: String): ApiResp<Any?>

    @GET("field/logs/{id}")
    suspend fun logDetail(@Path("id") id: String): ApiResp<FieldLogVO>

    /**
     * When date or keyword is null, Retrofit leaves that parameter out of the query; scope,
     * pageNum and pageSize are always sent.
     */
    @GET("field/logs/my")
    suspend fun myLogs(
        @Query("scope") scope: String,
        @Query("date") date: String?,
        @Query("keyword") keyword: String?,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): ApiResp<PageData<FieldLogVO>>

    @GET("field/members")
    suspend fun members(
        @Query("date") date: String?
    ): ApiResp<List<MemberVO>>

    @GET("field/logs/team/summary")
    suspend fun teamSummary(
        @Query("date") date: String?
    ): ApiResp<SummaryVO>

    @GET("field/logs/team")
    suspend fun teamLogs(
        @Query("date") date: String?,
        @Query("keyword") keyword: String?,
        @Query("userId") userId: String?,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): ApiResp<PageData<FieldLogVO>>

    /**
     * The caller builds the file part, including its field name and content type.
     */
    @Multipart
    @POST("field/upload/image")
    suspend fun uploadImage(@Part file: MultipartBody.Part): ApiResp<UploadData>

    @GET("field/app/version")
    suspend fun appVersion(): ApiResp<AppVersionVO>

    /**
     * Longitude is passed before latitude.
     */
    @GET("field/geo/reverse")
    suspend fun reverseGeo(
        @Query("longitude") longitude: Double,
        @Query("latitude") latitude: Double
    ): ApiResp<GeoData>
}
