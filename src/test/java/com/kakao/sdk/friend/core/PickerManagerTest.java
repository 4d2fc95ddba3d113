/*
 * Exercises PickerManager's five entry points. The first test passes out-of-range counts and
 * expects every callback to receive an IllegalArgument ClientError. The second test makes valid
 * calls one at a time against the local HTTPS host, waiting for each callback in turn. For each
 * call it checks that the request sent carries the transaction id of the resulting PickerRequest,
 * that the expected query reached the server, and that the parsed response is stored under that id
 * in the shared repository. Whatever each callback receives is appended to results, so a value's
 * position in the list identifies its call.
 */
package com.kakao.sdk.friend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.friend.core.datasource.PickerRepository;
import com.kakao.sdk.friend.core.i.PickerRequest;
import com.kakao.sdk.friend.core.internal.InternalChatParams;
import com.kakao.sdk.friend.core.internal.InternalFriendsParams;
import com.kakao.sdk.friend.core.internal.InternalTabParams;
import com.kakao.sdk.friend.core.internal.PickerViewType;
import com.kakao.sdk.friend.core.manager.InternalPickerManager;
import com.kakao.sdk.friend.core.model.CustomSection;
import com.kakao.sdk.friend.core.model.PickerFriendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // plain JSSE, which trusts the test certificate through javax.net.ssl.trustStore
public class PickerManagerTest {
    /**
     * Robolectric's application serves as the launching context for the activity-based pickers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PickerManager manager = new PickerManager("appkey", "tok", "ka");
    /**
     * await() conditions read its size while callbacks append to it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Lets a Java lambda act as a Kotlin function returning Unit while recording the value its
     * callback received.
     */
    private Unit add(Object result) {
        results.add(result);
        return Unit.INSTANCE;
    }

    /**
     * Only the filter and the min/max counts vary in these tests; the other three arguments stay
     * null.
     */
    private static InternalFriendsParams friends(PickerFriendFilter filter, Integer min, Integer max) {
        return new InternalFriendsParams(null, filter, null, min, max);
    }

    @Test
    public void invalidParamsReachTheCallbackAsClientError() {
        // Both are out of range: a minimum of 5 above a maximum of 2, and a minimum of 0 for the
        // chat picker.
        InternalFriendsParams minOverMax = friends(PickerFriendFilter.NONE, 5, 2);
        InternalChatParams zeroMin = new InternalChatParams(null, null, 0, null);
        manager.createEmbedChatMemberPicker(true, 7L, minOverMax, null, null, (f, e) -> add(e));
        manager.createEmbedFriendPicker(minOverMax, false, null, null, null, (f, e) -> add(e));
        manager.startActivityForChat(context, PickerViewType.FULL, zeroMin, false, (u, c, e) -> add(e));
        manager.startActivityForTab(context, false, PickerViewType.FULL,
                new InternalTabParams(null, minOverMax, zeroMin), (u, c, e) -> add(e));
        manager.startActivityForFriend(context, false, PickerViewType.POPUP, minOverMax, null, null, (u, e) -> add(e));

        // Counted without any waiting, so every validation error must have reached its callback
        // before its call returned.
        assertEquals(5, results.size());
        for (Object error : results) {
            assertEquals(ClientErrorCause.IllegalArgument, ((ClientError) error).getReason());
        }
    }

    @Test
    public void validRequestFetchesThroughRepositoryAndStoresUnderItsTransactionId() throws Exception {
        // Bodies stay on the shared server after this test ends; other tests overwrite the same
        // paths.
        KapiTestServer kapi = KapiTestServer.get();
        kapi.bodies.put("/v1/api/talk/friends",
                "{\"member_names\":{\"u1\":\"Kim\"},\"friends\":{\"elements\":[{\"uuid\":\"u1\"}]},\"total_count\":1}");
        kapi.bodies.put("/v1/api/talk/chats", "{\"chats\":[{\"id\":7}]}");
        kapi.bodies.put("/v1/api/talk/chat/members", "{\"member_names\":{\"u2\":\"Lee\"},\"extras\":{}}");
        // Repository the manager stores fetched data into, which lets later lookups by transaction
        // id find that data.
        PickerRepository repo = InternalPickerManager.Companion.getSharedRepository();

        // Embedded friend picker: a single pick skips the count check
        manager.createEmbedFriendPicker(new InternalFriendsParams(null, PickerFriendFilter.INVITABLE, Arrays.asList(82), 5, 2),
                true, Arrays.asList("u9"), new CustomSection("Best", Arrays.asList("u1")), Arrays.asList("u1"),
                (fragment, e) -> add(fragment != null ? fragment.getRequest() : e));
        // Waiting on the count ensures the first call has finished before its request and stored
        // data are read.
        KapiTestServer.await(() -> results.size() == 1);
        PickerRequest request = (PickerRequest) results.get(0);
        KapiTestServer.Req req = kapi.last("/v1/api/talk/friends");
        // The header and the PickerRequest share one id, which links the server call to the stored
        // data.
        assertEquals(request.getTransactionId(), req.transactionId);
        // Query expected from INVITABLE, the fixed limit of 10000 and the single usable scope 82.
        assertEquals("friend_filter=INVITABLE&limit=10000&usable_scope=82", req.query);
        // The body holds one friend element, so the stored list for this id has size 1.
        assertEquals(1, ((List<?>) repo.getFriends$classcallparent().get(request.getTransactionId())).size());
        assertEquals(Arrays.asList("u9"), request.getPreselectedIds());
        assertEquals(Arrays.asList("u1"), request.getExcludedIds());

        // Embedded chat member picker
        manager.createEmbedChatMemberPicker(false, 7L, friends(PickerFriendFilter.NONE, null, null), null, true,
                (fragment, e) -> add(fragment != null ? fragment.getRequest() : e));
        KapiTestServer.await(() -> results.size() == 2);
        request = (PickerRequest) results.get(1);
        assertEquals(request.getTransactionId(), kapi.last("/v1/api/talk/chat/members").transactionId);
        // Parsed from the member_names object of the chat-members body.
        assertEquals(Collections.singletonMap("u2", "Lee"), repo.getMemberNames$classcallparent().get(request.getTransactionId()));
        assertTrue(request.getMultiSelectable());

        // Chat picker: regular chats when no filter is given; its screen is not in the stand-in SDK
        manager.startActivityForChat(context, PickerViewType.FULL, new InternalChatParams(null, null, null, null), true,
                (u, c, e) -> add(e));
        KapiTestServer.await(() -> results.size() == 3);
        // The callback here receives an error rather than a request, so the transaction id is
        // taken from the recorded header.
        req = kapi.last("/v1/api/talk/chats");
        assertEquals("usable_scope=1&limit=10000", req.query);
        assertNotNull(repo.getChats$classcallparent().get(req.transactionId));
        // The chats were stored under that id even though the callback reports NotSupported.
        assertEquals(ClientErrorCause.NotSupported, ((ClientError) results.get(2)).getReason());

        // Tab picker: friends, with the nested friend filter
        manager.startActivityForTab(context, false, PickerViewType.POPUP, new InternalTabParams("Tabs",
                friends(PickerFriendFilter.REGISTERED, null, null), new InternalChatParams(null, null, null, null)),
                (u, c, e) -> add(e));
        KapiTestServer.await(() -> results.size() == 4);
        // Query built from the nested friend params: REGISTERED and no usable_scope, because that
        // list is null.
        req = kapi.last("/v1/api/talk/friends");
        assertEquals("friend_filter=REGISTERED&limit=10000", req.query);
        assertNotNull(repo.getFriends$classcallparent().get(req.transactionId));
    }
}
