/*
 * Pairs a numeric productId with its list of domain strings.
 */
package cj.youdao.ydasr.asrengine.model

data class DomainModel(
    var productId: Int,
    var domain: List<String>
)
