/*
 * Rewrites outgoing form POST requests as JSON bodies enriched with app, device and sensor data.
 * intercept copies the form fields into a map and adds a pipe-joined common field "c". For URLs
 * containing either listed path it also adds device "d", runtime "r", optional sensor "s" and
 * per-key change fields. putDiffParam runs last because it saves and compares the whole map
 * through AdLocalCache.lastDeviceBody. Other requests pass through unchanged.
 */
package com.ralterix.android.statistics.network

import android.os.Build
import com.google.gson.reflect.TypeToken
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.utils.AdLog
import com.ralterix.android.statistics.utils.DisplayHelper
import com.ralterix.android.statistics.utils.round4
import com.ralterix.android.statistics.utils.toNumberString
import com.ralterix.android.sysinfo.BatteryStatusProvider
import com.ralterix.android.sysinfo.CpuDataNativeProvider
import com.ralterix.android.sysinfo.CpuDataProvider
import com.ralterix.android.sysinfo.OsDataProvider
import com.ralterix.android.sysinfo.RamDataProvider
import com.ralterix.android.sysinfo.SensorDataProvider
import com.ralterix.android.sysinfo.StorageDataProvider
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class AdInterceptor : Interceptor {
    companion object {
        private const val SEPARATOR = "|"

        /**
         * Compares two pipe-separated strings position by position, keeping the cached value where
         * it differs and an empty string where it matches or is missing. For example, cache
         * "a|b|c" and current "a|x" give "" then "b", so the result is "|b". Cache positions
         * beyond the current length are dropped, and a blank cache yields "".
         */
        private fun diff(cache: String, current: String): String {
            if (cache.isBlank()) {
                return ""
            }
            val cacheList: List<String> = cache.split(SEPARATOR)
            val currentList: List<String> = current.split(SEPARATOR)
            val oldValues: List<String> = currentList
                .mapIndexed { index, s -> cacheList.getOrNull(index).let { if (it.isNullOrEmpty() || it == s) "" else it } }
            return oldValues.joinToString(SEPARATOR)
        }

        /**
         * URL substrings that select the requests that receive device, runtime and sensor fields;
         * each is matched with contains against the full URL string.
         */
        private val deviceParamsPaths = setOf("v5/ad/oaidOrSerialIdBlackV7", "v5/ad/getAdSwitchV7")

        /**
         * Keeps hardware and build values in a fixed order, since diff compares them by position.
         * Memory and storage totals are in base 32. Storage falls back to internal state when
         * external is null, and becomes an empty string when both are null.
         */
        private fun deviceParamsList(): List<String> {
            val batteryInfo = BatteryStatusProvider.getBatteryStatus(AdSdk.appContext)
            val storageInfo = StorageDataProvider.externalStorageState
                ?: StorageDataProvider.internalStorageState
            return listOf(
                CpuDataNativeProvider.cpuName,
                CpuDataProvider.abi,
                CpuDataProvider.getNumberOfCores().toString(),
                RamDataProvider.getTotalMemory(AdSdk.appContext).toString(32),
                storageInfo?.total?.toString(32) ?: "",
                DisplayHelper.getScreenWidth(AdSdk.appContext).toString(),
                DisplayHelper.getScreenHeight(AdSdk.appContext).toString(),
                DisplayHelper.getDensity(AdSdk.appContext).toString(),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT.toString(),
                Build.BOOTLOADER,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.BOARD,
                OsDataProvider.getVmVersion(),
                OsDataProvider.getKernel(),
                batteryInfo.tech.toString(),
                batteryInfo.capacity.toString(),
            )
        }

        /**
         * Holds the same two paths as deviceParamsPaths, but is checked separately to decide
         * whether putDiffParam runs.
         */
        private val diffPaths = setOf("v5/ad/oaidOrSerialIdBlackV7", "v5/ad/getAdSwitchV7")

        /**
         * Collects values that change between requests; booleans pass through toNumberString, and
         * sizes are in base 32 like the static list.
         */
        private fun deviceRuntimeParams(): List<String> {
            val batteryInfo = BatteryStatusProvider.getBatteryStatus(AdSdk.appContext)
            val storageInfo = StorageDataProvider.externalStorageState
                ?: StorageDataProvider.internalStorageState
            return listOf(
                RamDataProvider.getAvailableMemory(AdSdk.appContext).toString(32),
                RamDataProvider.getThreshold(AdSdk.appContext).toString(32),
                storageInfo?.available?.toString(32) ?: "",
                batteryInfo.voltage.toString(),
                batteryInfo.levelPercentage.toString(),
                batteryInfo.isCharging.toNumberString(),
                batteryInfo.chargingType.toString(),
                batteryInfo.health.toString(),
                OsDataProvider.isAdbEnabled(AdSdk.appContext).toNumberString(),
                OsDataProvider.isDeviceRooted().toNumberString(),
                OsDataProvider.hasProxy(AdSdk.appContext).toNumberString(),
                OsDataProvider.hasVpn(AdSdk.appContext).toNumberString(),
                OsDataProvider.hasSimCard(AdSdk.appContext).toNumberString(),
                OsDataProvider.getSimState(AdSdk.appContext).toString(),
            )
        }

        private fun gzip(content: String): ByteArray {
            val baos = ByteArrayOutputStream()
            // Closing the writer through use finishes the GZIP stream and writes its trailer
            // before the bytes are read.
            GZIPOutputStream(baos).writer().buffered().use { writer ->
                writer.write(content)
            }
            return baos.toByteArray()
        }
    }

    /**
     * Overwrites any incoming "c" field. The start, register and current times are in base 32, and
     * the current time is in seconds.
     */
    private fun putCommonParam(params: HashMap<String, String>) {
        params["c"] = listOf(
            // [channel]
            AdSdk.adConfig.channelInfoProvider.channel,
            // [realChannel]
            AdSdk.adConfig.channelInfoProvider.realChannel,
            // [version]
            AdSdk.adConfig.appInfoProvider.version,
            // [appClient]
            AdSdk.adConfig.appInfoProvider.appClient,
            // [projectId]
            AdSdk.adConfig.appInfoProvider.projectId,
            // [deviceStartTime] use 32 radix encode
            AdLocalCache.deviceStartTime.toString(32),
            // [deviceModel]
            Build.MODEL,
            // [registerTime] use 32 radix encode
            AdLocalCache.registerTime.toString(32),
            // [currTime] use 32 radix encode
            (System.currentTimeMillis() / 1000).toString(32),
            // [androidId]
            AdLocalCache.androidId,
        ).joinToString(SEPARATOR)
    }

    private fun putDeviceInfo(params: HashMap<String, String>) {
        params["d"] = deviceParamsList().joinToString(SEPARATOR)
        params["r"] = deviceRuntimeParams().joinToString(SEPARATOR)
    }

    private fun putSensorInfo(params: HashMap<String, String>) {
        // runBlocking holds the OkHttp calling thread until the acceleration read completes.
        val values = runBlocking {
            SensorDataProvider.getLinearAccelerationValues(AdSdk.appContext)
        }
        params["s"] = listOf(
            values.first.round4(),
            values.second.round4(),
            values.third.round4(),
        ).joinToString(SEPARATOR)
    }

    /**
     * Saves the current map before comparing, so the next request is compared with this one. The
     * first call, with no cache, adds nothing. Keys absent from the cache are skipped. For
     * example, "r" changing from "1|2" to "1|3" adds "_r" = "|2".
     */
    private fun putDiffParam(params: HashMap<String, String>) {
        val cache = AdLocalCache.lastDeviceBody
        // Params does not yet hold the "_" keys here, so they are never saved into the cache.
        AdLocalCache.lastDeviceBody = GsonFactory.gson.toJson(params)
        if (cache.isNullOrEmpty()) {
            return
        }
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        val lastParams: HashMap<String, String> = GsonFactory.gson.fromJson(cache, type)
        val diffMap = hashMapOf<String, String>()
        params.forEach {
            val key = it.key
            val value = it.value
            val cacheValue = lastParams[key]
            if (cacheValue != null && cacheValue != value) {
                AdLog.d("CJAdSdk.AdHttp", "key [$key] changed, cache value $cacheValue , new value $value")
                diffMap["_$key"] = diff(cacheValue, value)
            }
        }
        params.putAll(diffMap)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request();
        // Only form-encoded POST bodies are rebuilt; JSON or multipart bodies go out as they are.
        if (request.method == "POST" && request.body is FormBody) {
            val oldBody: FormBody = request.body as FormBody
            val params = HashMap<String, String>()
            for (i in 0 until oldBody.size) {
                // Encoded names and values are copied, so any percent-encoding stays in the JSON
                // strings. Duplicate names keep only the last value.
                params[oldBody.encodedName(i)] = oldBody.encodedValue(i)
            }
            // The common field is added before the diff step, so its changes, such as the current
            // time, also produce a "_c" entry.
            putCommonParam(params)
            // "oaidOrSerialIdBlackV7" 和 "getAdSwitchV7" 接口需要
            if (deviceParamsPaths.any { path -> request.url.toString().contains(path) }) {
                putDeviceInfo(params)
                // Sensor data is attached only for the device-data paths, and only when the SDK
                // allows it.
                if (AdSdk.sensorInfoAppendable()) {
                    putSensorInfo(params)
                }
            }
            // "oaidOrSerialIdBlackV7" 和 "getAdSwitchV7" 接口需要
            if (diffPaths.any { path -> request.url.toString().contains(path) }) {
                putDiffParam(params)
            }
            // Every value is a string, so the body is one flat JSON object.
            val originJson = GsonFactory.gson.toJson(params)
            AdLog.d("CJAdSdk.AdHttp", "origin json $originJson")
            // create new Request Body
            val newBody: RequestBody =
                originJson.toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
            // 把新的requestBody设置到Request中，注意使用post方法
            return chain.proceed(request.newBuilder().post(newBody).build())
        }
        // Passes through every non-POST request, and every POST whose body is not a FormBody,
        // unchanged.
        return chain.proceed(request)
    }

}
