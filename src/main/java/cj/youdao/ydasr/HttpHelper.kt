/*
 * Asks a host service for the recognition domain and stores the chosen host in shared preferences.
 * getHosts builds a query string, DES-encodes it and posts it as both a URL parameter and a form
 * field. The callback parses the JSON reply into HostModel, passes the first domain to
 * Utils.getFasterHost and saves the outcome. It falls back to a fixed default host when the domain
 * list is empty or the JSON is malformed.
 */
package cj.youdao.ydasr

import android.content.Context
import android.text.TextUtils
import android.util.Log
import cj.youdao.ydasr.asrengine.model.HostModel
import cj.youdao.ydasr.asrengine.utils.desEncode
import cj.youdao.ydasr.asrengine.utils.SharedPreferencesUtils
import cj.youdao.ydasr.asrengine.utils.Utils
import cj.youdao.ydasr.common.Consts
import cj.youdao.ydasr.common.HttpManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

class HttpHelper(val context: Context, val appKey: String) {

    fun getHosts() {
        var param = ""
        param += "&q=" + URLEncoder.encode("9", "UTF-8")
        param += "&appKey=" + URLEncoder.encode(appKey, "UTF-8")
        val formBody = FormBody.Builder()
                .add("s", param.desEncode("DES_KEY_PLACEHOLDER"))
                .build()
        val url = Consts.hostUrls + "s=" + param.desEncode("DES_KEY_PLACEHOLDER") + "&et=0"
        HttpManager.postRequest(url, formBody, object : Callback {
            // Network failures are only logged, and the stored host is left unchanged.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Youdao", e.message ?: "")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                Log.d("###########", response.message)
                val result = response.body?.string()
                // An empty or missing body skips the save entirely, so no fallback host is written
                // in that case.
                if (!TextUtils.isEmpty(result)) {
                    val fasterHost = try {
                        val hostModel = Gson().fromJson(result, HostModel::class.java)
                        val domains = hostModel.result
                        if (domains.isNotEmpty())
                            Utils.getFasterHost(domains[0].domain)
                        else "openapi.youdao.com"
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        Log.e("Youdao", "host result:$result")
                        "openapi.youdao.com"
                    }
                    SharedPreferencesUtils.saveFasterHost(context, fasterHost)
                }
            }
        })
    }
}
