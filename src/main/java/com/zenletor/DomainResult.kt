package com.zenletor

private data class DomainResult(
    val url: String?,
    val regionBlocked: Boolean
)
