/*
 * Carries ad configuration as nullable strings. save copies them into AdConfigCache, replacing
 * nulls with defaults and turning two flags into booleans.
 */
package com.ralterix.android.statistics.repository.model

import com.ralterix.android.statistics.repository.localcache.AdConfigCache

data class AdConfigBean(
    /**
     * 是否是黑名单，0：不在黑名单，1：在黑名单即被“拦截”
     */
    val isBlack: String?,
    /**
     * 是否是合规 0：无需   1：合规
     */
    val isCompliant: String?,
    /**
     * 合规 后的章开关
     */
    val compliantAdInit: String?,
    /**
     * 业务id
     */
    val businessId: String?,
    /**
     * 0：非第一种判断结果 1：联网次数(次) 2： 联网累计时长(分钟)
     */
    val blackType: String?
){

    fun save(){
        AdConfigCache.isBlack = isBlack ?: "0"
        AdConfigCache.isCompliant = isCompliant == "1"
        // A null counts as enabled, so only a non-null value other than "1" stores false.
        AdConfigCache.compliantAdInit = compliantAdInit == null || compliantAdInit == "1"
        AdConfigCache.businessId = businessId ?: ""
        AdConfigCache.blackType = blackType ?: "0"
    }

    companion object {
        /**
         * Saving this instance stores the same cache values as saving one whose fields are all
         * null.
         */
        val Default = AdConfigBean("0","0", "1","","0")
    }
}
