// Stand-in for the Kakao SDK's WebSharerClient: builds the Kakao web sharer URL (on the host that
// KakaoSdk.hosts.sharer sets) that carries the app key and the message template as JSON.
package com.kakao.sdk.share

import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.template.model.Link
import com.kakao.sdk.template.model.TextTemplate
import org.json.JSONArray
import org.json.JSONObject

class WebSharerClient {

    /**
     * Takes only a TextTemplate. The SDK's makeDefaultUrl takes any default template plus optional
     * server callback arguments, and this one has no way to put such arguments in the URL.
     */
    fun makeDefaultUrl(defaultTemplate: TextTemplate): Uri {
        val template = JSONObject()
            .put("object_type", "text")
            .put("text", defaultTemplate.text)
            .put("link", linkJson(defaultTemplate.link))
        defaultTemplate.buttons?.let { buttons ->
            template.put("buttons", JSONArray(buttons.map { JSONObject().put("title", it.title).put("link", linkJson(it.link)) }))
        }
        defaultTemplate.buttonTitle?.let { template.put("button_title", it) }
        val params = JSONObject().put("link_ver", "4.0").put("template_object", template)
        return Uri.Builder()
            .scheme("https")
            .authority(KakaoSdk.hosts.sharer)
            .path("talk/friends/picker/easylink")
            .appendQueryParameter("app_key", KakaoSdk.appKey)
            .appendQueryParameter("validation_action", "default")
            .appendQueryParameter("validation_params", params.toString())
            .build()
    }

    private fun linkJson(link: Link): JSONObject = JSONObject()
        .putOpt("web_url", link.webUrl)
        .putOpt("mobile_web_url", link.mobileWebUrl)
        .putOpt("android_execution_params", link.androidExecutionParams?.let(::query))
        .putOpt("ios_execution_params", link.iosExecutionParams?.let(::query))

    private fun query(params: Map<String, String>): String =
        params.entries.joinToString("&") { Uri.encode(it.key) + "=" + Uri.encode(it.value) }

    companion object {
        @JvmStatic
        val instance: WebSharerClient by lazy { WebSharerClient() }
    }
}
