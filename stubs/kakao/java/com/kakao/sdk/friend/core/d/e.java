// Stand-in for the Kakao SDK friend picker's chat list handler: receives the result or an error.
package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerChats;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface e extends Function2<PickerChats, Throwable, Unit> {
}
