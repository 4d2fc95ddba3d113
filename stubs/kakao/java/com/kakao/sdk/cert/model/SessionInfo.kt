// Stand-in for the Kakao SDK's SessionInfo: a certificate login session.
package com.kakao.sdk.cert.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(val txId: String, val expiredAt: Long? = null)
