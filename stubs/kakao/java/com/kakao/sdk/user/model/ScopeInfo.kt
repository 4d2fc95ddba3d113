// Stand-in for the Kakao SDK's ScopeInfo and Scope: the user's consent to each scope.
package com.kakao.sdk.user.model

class ScopeInfo(val scopes: List<Scope>)

class Scope(val id: String, val agreed: Boolean)
