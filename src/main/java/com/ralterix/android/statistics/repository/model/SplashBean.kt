/*
 * Splash ad data: a jump target, up to three image URLs and shake settings.
 */
package com.ralterix.android.statistics.repository.model

data class SplashBean(
    var jump_type: String?,
    var jump_url: String?,
    var img1_url: String?,
    var img2_url: String?,
    var img3_url: String?,
    var is_shake: String,
    var trigger: Int,
    var angle: Int
) {
    /**
     * 是否开启摇一摇
     * @return true-开启，false-关闭
     */
    fun isShakeEnabled(): Boolean {
        // Only the exact string "1" turns shaking on.
        return is_shake == "1"
    }
}
