// Stand-in for the Kakao SDK friend picker's list listener: receives a list result or an error.
package com.kakao.sdk.friend.core.m;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface h extends Function2<List<?>, Throwable, Unit> {
}
