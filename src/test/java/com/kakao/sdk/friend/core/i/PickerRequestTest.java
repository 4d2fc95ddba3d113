/*
 * Writes a fully populated PickerRequest, including nested friends, chats and tab params and a
 * custom section, into a Parcel and reads it back through CREATOR. The result must be a distinct
 * object that is equal to the original. The test also fixes the generated transaction id at 16
 * characters and checks that a null list and an empty list each survive the trip unchanged.
 */
package com.kakao.sdk.friend.core.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.kakao.sdk.friend.core.internal.InternalChatParams;
import com.kakao.sdk.friend.core.internal.InternalFriendsParams;
import com.kakao.sdk.friend.core.internal.InternalTabParams;
import com.kakao.sdk.friend.core.internal.PickerViewType;
import com.kakao.sdk.friend.core.model.CustomSection;
import com.kakao.sdk.friend.core.model.PickerChatFilter;
import com.kakao.sdk.friend.core.model.PickerFriendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PickerRequestTest {
    @Test
    public void survivesAParcelRoundTrip() {
        InternalFriendsParams friends = new InternalFriendsParams("Friends", PickerFriendFilter.INVITABLE, Arrays.asList(82, 1), 2, 9);
        InternalChatParams chats = new InternalChatParams(null, Arrays.asList(PickerChatFilter.OPEN, PickerChatFilter.DIRECT), null, 3);
        // The id comes from the factory's generator, so the length check below covers that
        // generator's output.
        PickerRequest request = new PickerRequest("tok", "appkey", "ka", PickerRequestFactory.INSTANCE.generateTransactionId$classcallparent(),
                true, true, PickerViewType.POPUP, new ViewSettingParams("Pick", 2, 9), friends, chats,
                new InternalTabParams("Tabs", friends, chats), null, new CustomSection("Best", Arrays.asList("u1", "u2")),
                null, Collections.emptyList());

        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // After writing, the position is at the end of the data, so it must be rewound before
        // CREATOR can read anything.
        parcel.setDataPosition(0);
        PickerRequest back = PickerRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertNotSame(request, back);
        assertEquals(request, back);
        assertEquals(16, back.getTransactionId().length());
        // Null and empty stay distinct: preselected ids stay null while excluded ids come back as
        // an empty list.
        assertNull(back.getPreselectedIds());
        assertEquals(Collections.emptyList(), back.getExcludedIds());
    }
}
