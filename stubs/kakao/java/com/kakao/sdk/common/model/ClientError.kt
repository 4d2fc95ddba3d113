// Stand-in for the Kakao SDK's client-side error and its causes.
package com.kakao.sdk.common.model

class ClientError(val reason: ClientErrorCause, val msg: String = reason.name) : RuntimeException(msg)

enum class ClientErrorCause {
    Cancelled,
    IllegalArgument,
    NotSupported,
    TokenNotFound,
    Unknown
}
