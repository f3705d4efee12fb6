package com.zenletor

private data class DomainListResult(
    val domains: List<String>,
    val failures: List<String>
)
