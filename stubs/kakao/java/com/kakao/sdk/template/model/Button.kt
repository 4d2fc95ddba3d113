// Stand-in for the Kakao SDK's message template Button: a titled link under a shared message.
package com.kakao.sdk.template.model

data class Button(val title: String, val link: Link)
