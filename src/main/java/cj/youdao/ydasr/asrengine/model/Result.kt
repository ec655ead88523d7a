/*
 * Holds an optional St and an optional integer seg_id, both nullable.
 */
package cj.youdao.ydasr.asrengine.model

data class Result(
    val st: St?,
    val seg_id: Int?
)
