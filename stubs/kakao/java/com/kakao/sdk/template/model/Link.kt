// Stand-in for the Kakao SDK's message template Link: where a shared message leads.
package com.kakao.sdk.template.model

data class Link(
    val webUrl: String?,
    val mobileWebUrl: String?,
    val androidExecutionParams: Map<String, String>?,
    val iosExecutionParams: Map<String, String>?
)
