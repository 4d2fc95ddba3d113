/*
 * Checks PickerRepository against the local HTTPS host. Each request method is tested for the
 * headers and query it sends and for where its parsed answer is stored: maps keyed by the
 * transaction id passed in. The test also checks that clear() drops only one id's entries and that
 * a failed request stores nothing. Calls run one after another, and awaitResults waits for the nth
 * callback so each request has finished before its data is read. Callbacks record a Throwable,
 * null on success.
 */
package com.kakao.sdk.friend.core.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kakao.sdk.friend.core.KapiTestServer;
import com.kakao.sdk.friend.core.model.PickerFriendFilter;
import com.kakao.sdk.friend.core.network.model.PickerScopeGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // plain JSSE, which trusts the test certificate through javax.net.ssl.trustStore
public class PickerRepositoryTest {
    /**
     * Each callback appends its error, or null on success, so the list's size counts finished
     * calls and its entries tell success from failure.
     */
    private final List<Throwable> results = new CopyOnWriteArrayList<>();
    private final Function1<Throwable, Unit> callback = e -> {
        results.add(e);
        return Unit.INSTANCE;
    };

    /**
     * Waits for exactly n entries, so a callback that fired twice would overshoot and time out.
     */
    private void awaitResults(int n) throws InterruptedException {
        KapiTestServer.await(() -> results.size() == n);
    }

    @Test
    public void requestsCarryAuthLimitAndScopes_handlersStoreByTransaction_clearRemoves() throws Exception {
        KapiTestServer kapi = KapiTestServer.get();
        kapi.bodies.put("/v1/api/talk/friends",
                "{\"member_names\":{\"u1\":\"Kim\"},\"friends\":{\"elements\":[{\"uuid\":\"u1\"}]},\"total_count\":1}");
        kapi.bodies.put("/v1/api/talk/chats", "{\"chats\":[{\"id\":7},{\"id\":8}]}");
        kapi.bodies.put("/v1/api/talk/chat/members", "{\"member_names\":{\"u2\":\"Lee\"},\"extras\":{\"u2\":{\"host\":true}}}");
        kapi.bodies.put("/v2/app/users/scopes", "[{\"id\":\"friends\"}]");
        // A fresh repository rather than the shared one, so entries left by other tests cannot
        // satisfy these lookups.
        PickerRepository repo = new PickerRepository();

        repo.requestFriends("tok", "ka", "f1", PickerFriendFilter.REGISTERED, Arrays.asList(82, 1), callback);
        awaitResults(1);
        KapiTestServer.Req req = kapi.last("/v1/api/talk/friends");
        assertEquals("Bearer tok", req.auth);
        assertEquals("ka", req.ka);
        assertEquals("f1", req.transactionId);
        // Both scopes, 82 and 1, are expected joined by a comma in one usable_scope value.
        assertEquals("friend_filter=REGISTERED&limit=10000&usable_scope=82,1", req.query);
        assertEquals(Collections.singletonMap("u1", "Kim"), repo.getMemberNames$classcallparent().get("f1"));
        assertEquals(1, ((List<?>) repo.getFriends$classcallparent().get("f1")).size());
        // Paging stores the body's total_count, which is 1.
        assertEquals(1, repo.getFriendsPaging$classcallparent().get("f1"));

        repo.requestChatList("tok", "ka", "c1", null, callback);
        awaitResults(2);
        // Given a null filter, the repository sends only the limit parameter.
        assertEquals("limit=10000", kapi.last("/v1/api/talk/chats").query);
        // The body lists two chats, ids 7 and 8.
        assertEquals(2, ((List<?>) repo.getChats$classcallparent().get("c1")).size());

        repo.requestChatMembers("tok", "ka", "m1", 7L, true, callback);
        awaitResults(3);
        assertEquals("Bearer tok", kapi.last("/v1/api/talk/chat/members").auth);
        assertEquals(Collections.singletonMap("u2", "Lee"), repo.getMemberNames$classcallparent().get("m1"));
        assertTrue(((Map<?, ?>) repo.getMemberExtras$classcallparent().get("m1")).containsKey("u2"));

        // Sent with the app key rather than the user token; the ids are expected as "[10,20]" and
        // the final 1 as admin=1.
        repo.requestUserScopes("appkey", "ka", "s1", PickerScopeGroup.FRIEND,
                new ArrayList<>(Arrays.asList(10L, 20L)), 1, (scopes, error) -> {
                    results.add(error);
                    return Unit.INSTANCE;
                });
        awaitResults(4);
        req = kapi.last("/v2/app/users/scopes");
        assertEquals("KakaoAK appkey", req.auth);
        assertEquals("scope_group=FRIEND&target_ids=[10,20]&admin=1", req.query);
        // Every one of the four calls succeeded, so each callback recorded null.
        assertEquals(Arrays.asList(null, null, null, null), results);

        repo.clear("f1");
        repo.clear("m1");
        assertNull(repo.getFriends$classcallparent().get("f1"));
        assertNull(repo.getFriendsPaging$classcallparent().get("f1"));
        assertNull(repo.getMemberNames$classcallparent().get("m1"));
        assertNull(repo.getMemberExtras$classcallparent().get("m1"));
        // The chats for c1 remain, showing that clear() only drops entries for the id it is given.
        assertTrue(repo.getChats$classcallparent().containsKey("c1"));

        // A failed request reaches the callback and stores nothing
        kapi.codes.put("/v1/api/talk/friends", 500);
        try {
            repo.requestFriends("tok", "ka", "e1", PickerFriendFilter.NONE, null, callback);
            awaitResults(5);
        } finally {
            kapi.codes.clear();
        }
        // The failed call reaches the callback as Retrofit's HttpException, which carries the
        // status.
        assertEquals(500, ((HttpException) results.get(4)).code());
        assertFalse(repo.getFriends$classcallparent().containsKey("e1"));
        assertFalse(repo.getMemberNames$classcallparent().containsKey("e1"));
    }
}
