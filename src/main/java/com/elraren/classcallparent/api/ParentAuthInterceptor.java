package com.elraren.classcallparent.api;

import android.content.Context;

import com.elraren.classcallparent.pref.ParentPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the parent token stored in ParentPrefs to each request as "Authorization: Bearer ...".
 * The token is read at each request, so a log-in after the client was built is picked up.
 */
public class ParentAuthInterceptor implements Interceptor {

    private final Context appContext;

    public ParentAuthInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = new ParentPrefs(appContext).getToken();
        if (token == null || token.trim().isEmpty()) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Authorization", "Bearer " + token.trim())
                .build());
    }
}
