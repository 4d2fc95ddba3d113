/*
 * Exercises the PickerClientKt extension functions against UserApiClient and the token manager
 * under Robolectric. logIn clears the stored token and optionally logs in again, so each step
 * starts from a known token state; agreed reads back whether a scope has been granted.
 * selectFriend must report a missing token once without asking for scopes, and with a token obtain
 * the friends scope before reporting the picker as unsupported. updateScopes and
 * updateTokenAndScopes must each end in one error or success callback.
 */
package com.kakao.sdk.friend.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kakao.sdk.auth.TokenManagerProvider;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.friend.core.PickerClient;
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams;
import com.kakao.sdk.friend.core.model.PickerFriendFilter;
import com.kakao.sdk.friend.core.model.ViewType;
import com.kakao.sdk.user.UserApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PickerClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    private Unit add(Object result) {
        results.add(result);
        return Unit.INSTANCE;
    }

    /**
     * The login callback's result is ignored; later calls see whatever token it left behind.
     */
    private static void logIn(boolean in) {
        TokenManagerProvider.getInstance().getManager().setToken(null);
        if (in) UserApiClient.getInstance().loginWithKakaoAccount(RuntimeEnvironment.getApplication(), (t, e) -> Unit.INSTANCE);
    }

    /**
     * Relies on the scopes callback running before the call returns; if it ran later the array
     * would still hold false.
     */
    private static boolean agreed(String scope) {
        boolean[] agreed = {false};
        UserApiClient.getInstance().scopes(Collections.singletonList(scope), (info, e) -> {
            agreed[0] = info.getScopes().get(0).getAgreed();
            return Unit.INSTANCE;
        });
        return agreed[0];
    }

    /**
     * Throws ClassCastException if the error is not a ClientError.
     */
    private static ClientErrorCause reason(Object error) {
        return ((ClientError) error).getReason();
    }

    @Test
    public void selectFriendAsksForTheFriendsScopeAfterTheTokenStep() {
        OpenPickerFriendRequestParams params = new OpenPickerFriendRequestParams("Pick", PickerFriendFilter.NONE, null, 1, 5);
        logIn(false);
        // Only the error is collected; the callback runs before the call returns, so results can
        // be checked at once.
        PickerClientKt.selectFriend(PickerClient.getInstance(), context, params, ViewType.FULL, true, (u, e) -> add(e));
        // The missing token is reported once; no refresh and no scope is asked for
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof IllegalStateException);

        logIn(true);
        // The friends scope starts unagreed, so a grant seen after the next call comes from
        // selectFriend.
        assertFalse(agreed("friends"));
        results.clear();
        PickerClientKt.selectFriend(PickerClient.getInstance(), context, params, ViewType.POPUP, true, (u, e) -> add(e));
        assertTrue(agreed("friends"));
        // The picker screen itself is not part of the stand-in SDK
        assertEquals(1, results.size());
        assertEquals(ClientErrorCause.NotSupported, reason(results.get(0)));
    }

    @Test
    public void updateScopesAndUpdateTokenAndScopesCallBackOnSuccessAndFailure() {
        logIn(false);
        PickerClientKt.updateScopes(context, Collections.singletonList("talk_message"), e -> add(e), () -> add("ok"));
        PickerClientKt.updateTokenAndScopes(PickerClient.getInstance(), context, Collections.singletonList("talk_message"),
                e -> add(e), () -> add("ok"));
        assertEquals(2, results.size());
        // Without a token, updateScopes reports TokenNotFound while updateTokenAndScopes throws an
        // IllegalStateException into its error callback.
        assertEquals(ClientErrorCause.TokenNotFound, reason(results.get(0)));
        assertTrue(results.get(1) instanceof IllegalStateException);

        logIn(true);
        results.clear();
        PickerClientKt.updateScopes(context, Collections.singletonList("talk_message"), e -> add(e), () -> add("ok"));
        assertTrue(agreed("talk_message"));
        PickerClientKt.updateTokenAndScopes(PickerClient.getInstance(), context, Collections.singletonList("talk_calendar"),
                e -> add(e), () -> add("ok"));
        assertTrue(agreed("talk_calendar"));
        // Each successful call reports "ok" once and no error.
        assertEquals(List.of("ok", "ok"), results);
    }
}
