package cj.youdao.ydasr.common

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object HttpManager {

    private val mOkHttpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Posts the body asynchronously; the callback runs on an OkHttp thread.
     */
    fun postRequest(url: String, body: RequestBody, callback: Callback) {
        val request = Request.Builder().url(url).post(body).build()
        mOkHttpClient.newCall(request).enqueue(callback)
    }
}
