/*
 * Sends the banner request as JSON to the banner API on the IO dispatcher and publishes the parsed
 * answer, or the error that stopped it, as a Result through splashEvent. Each call starts its own
 * coroutine in viewModelScope, so the request is cancelled when the view model is cleared.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.data.BannerResponse
import co.kr.garrera.android.model.RequestBannerVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/** The main screen's splash campaign: asks the banner API (setting `banner_api_base_url`) for the splash banner. */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /** The banner API's answer, or its failure. */
    val splashEvent = MutableLiveData<Result<BannerResponse>>()

    fun loadSplashBanner(request: RequestBannerVO = RequestBannerVO()) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The path is appended as is, so the base URL resource has to end with a slash.
                val url = getApplication<Application>().getString(R.string.banner_api_base_url) + "api/v1/banners"
                val body = AppGlobals.gson.toJson(request).toRequestBody("application/json".toMediaType())
                // use closes the response on both the success path and the throw path.
                http.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("banner API answered ${response.code}")
                    // A non-2xx code, a null body (through !!) or unparsable JSON throws, and
                    // runCatching turns any of these into a failed Result.
                    AppGlobals.gson.fromJson(response.body!!.string(), BannerResponse::class.java)
                }
            }
            // postValue is used because this runs on an IO thread, where setValue would throw.
            splashEvent.postValue(result)
        }
    }

    companion object {
        /**
         * One client is shared by the banner load and LogSendTask, so both reuse its connection
         * pool and threads.
         */
        val http = OkHttpClient()
    }
}
