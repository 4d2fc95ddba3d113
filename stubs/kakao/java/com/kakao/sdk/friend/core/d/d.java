// Stand-in for the Kakao SDK friend picker's chat member info handler: receives the result or an error.
package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerChatMemberInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface d extends Function2<PickerChatMemberInfo, Throwable, Unit> {
}
