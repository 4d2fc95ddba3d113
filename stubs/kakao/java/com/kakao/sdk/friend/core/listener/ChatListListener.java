// Stand-in for the Kakao SDK friend picker's ChatListListener: receives the user scopes answer (a list) or an error.
package com.kakao.sdk.friend.core.listener;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface ChatListListener extends Function2<List<?>, Throwable, Unit> {
}
