// Stand-in for the Kakao SDK's ApiCallback: a Retrofit callback that hands the body, or the
// failure (an HttpException for an error status), to onComplete.
package com.kakao.sdk.network;

import kotlin.jvm.internal.DefaultConstructorMarker;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {
    public final boolean logging;

    public ApiCallback(boolean logging) {
        this.logging = logging;
    }

    /** The Kotlin default-argument form: bit 1 of mask means logging takes its default (false). */
    public ApiCallback(boolean logging, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) == 0 && logging);
    }

    public abstract void onComplete(T result, Throwable error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) onComplete(response.body(), null);
        else onComplete(null, new HttpException(response));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onComplete(null, t);
    }
}
