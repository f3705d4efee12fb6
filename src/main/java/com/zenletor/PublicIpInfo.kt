/*
 * Pairs an IP with an optional country; formatting appends a nonblank country in parentheses.
 */
package com.zenletor

data class PublicIpInfo(
    val ip: String,
    val country: String?
) {
    fun formatted(): String {
        return if (!country.isNullOrBlank()) "$ip ($country)" else ip
    }
}
