/*
 * Holds collected domain strings together with failure strings as one immutable value.
 */
package com.zenletor

data class DomainListResult(
    val domains: List<String>,
    val failures: List<String>
)
