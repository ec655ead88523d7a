/*
 * Pairs a list of DomainModel results with an integer errorCode; both fields are mutable.
 */
package cj.youdao.ydasr.asrengine.model

data class HostModel(
    var result: List<DomainModel>,
    var errorCode: Int
)
