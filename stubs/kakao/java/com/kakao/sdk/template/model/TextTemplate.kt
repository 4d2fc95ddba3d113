// Stand-in for the Kakao SDK's TextTemplate: a text message with its link and buttons.
package com.kakao.sdk.template.model

data class TextTemplate(
    val text: String,
    val link: Link,
    val buttons: List<Button>?,
    val buttonTitle: String?
)
