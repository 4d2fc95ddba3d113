// Stand-in for the Kakao SDK friend picker's friends handler: receives the result or an error.
package com.kakao.sdk.friend.core.d;

import com.kakao.sdk.friend.core.network.model.PickerUsers;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface f extends Function2<PickerUsers, Throwable, Unit> {
}
