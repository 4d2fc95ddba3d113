/*
 * Checks that a session token stored after the API client was built is still sent. A single client
 * is created while no session is stored and is refused with 401. It then succeeds as the seeded
 * parent once sign-in has stored a token.
 */
package com.elraren.classcallparent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elraren.classcallparent.AppTestSupport;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.pref.ParentPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ParentAuthInterceptorTest {

    @Test
    public void tokenStoredAfterClientWasBuiltIsSentAndNoTokenIsRefused() throws Exception {
        AppTestSupport.server();
        // Clearing the prefs first makes the first call anonymous, whatever an earlier test
        // stored.
        new ParentPrefs(AppTestSupport.app()).clear();
        ParentApiService api = ApiClient.get(AppTestSupport.app()).create(ParentApiService.class);

        Response<ParentAuthResponse> anonymous = api.authMe().execute();
        assertEquals(401, anonymous.code());

        // The api was built before this sign-in saved the token, so the successful call below
        // shows the token is read after the client was built.
        AppTestSupport.signInSeedParent();
        Response<ParentAuthResponse> me = api.authMe().execute();
        assertTrue(me.isSuccessful() && me.body().ok);
        assertEquals(AppTestSupport.SEED_EMAIL, me.body().parent.email);
    }
}
