/*
 * Declares the upload server's Retrofit calls and one shared client for them. Set baseUrl before
 * the first create() or getService(); the lazy client is built once from it, so later changes to
 * baseUrl are not seen.
 */
package app.api

import co.kr.garrera.android.imageselect.secretdata.SeFileResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/** The upload server: a ticket per media kind, then each file sent to the ticket's uploadUrl. */
interface UploadApi {
    /**
     * count, path and contentType go out as query parameters, and Gson decodes the reply into
     * SeFileResponse.
     */
    @GET("v1/upload/image/ticket")
    suspend fun requestImageTicket(@Query("count") count: Int, @Query("path") path: String, @Query("contentType") contentType: String): SeFileResponse

    @GET("v1/upload/video/ticket")
    suspend fun requestVideoTicket(@Query("count") count: Int, @Query("path") path: String, @Query("contentType") contentType: String): SeFileResponse

    @PUT
    suspend fun uploadImage(@Url uploadUrl: String, @Body body: RequestBody): Response<ResponseBody>

    @PUT
    suspend fun uploadVideo(@Url uploadUrl: String, @Body body: RequestBody): Response<ResponseBody>
}

object UploadApiFactory {
    /** The upload_api_base_url setting; ImageSelectViewModel sets it. */
    lateinit var baseUrl: String

    /**
     * Reading baseUrl here throws if it is unset, and Retrofit rejects a base URL that does not
     * end in "/".
     */
    private val api: UploadApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UploadApi::class.java)
    }

    fun create(): UploadApi = api

    fun getService(): UploadApi = api
}
