// Stand-in for the Kakao SDK's OAuthToken: the access token that log-in gives.
package com.kakao.sdk.auth.model

data class OAuthToken(val accessToken: String)
