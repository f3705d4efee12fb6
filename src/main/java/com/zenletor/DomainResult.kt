/*
 * Pairs a possibly null URL with a flag marking region blocking.
 */
package com.zenletor

data class DomainResult(
    val url: String?,
    val regionBlocked: Boolean
)
