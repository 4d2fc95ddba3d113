// Stand-in for the Kakao SDK's CertType: the certificate login types.
package com.kakao.sdk.auth.model

enum class CertType(val value: String) {
    K2220("K2220"),
    K3220("K3220")
}
