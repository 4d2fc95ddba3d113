package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import standin.StandInAccount;

/**
 * Stand-in for the Play services credential provider (androidx.credentials:credentials-play-services-auth
 * and the Google account on the phone, neither of which is here). The credentials library finds it
 * as it finds the real one: through the service meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
 * in the manifest, used when the platform has no credential service. It answers a Google ID option
 * with a Google ID token credential for the stand-in account (standin.StandInAccount).
 */
public final class CredentialProviderPlayServicesImpl implements CredentialProvider {

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption)) continue;
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                    .setId(System.getProperty("standin.account.email", "social@example.com"))
                    .setIdToken(StandInAccount.token("google"))
                    .build();
            // The phone hands back a plain CustomCredential holding the token's data
            CustomCredential credential = new CustomCredential(google.getType(), google.getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException()));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
