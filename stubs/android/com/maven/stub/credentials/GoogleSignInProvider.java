/*
 * Stand-in for Google's sign-in provider of androidx.credentials (credentials-play-services-auth
 * asks Google Play services, which cannot be had here). It is found the way that library's provider
 * is: the manifest names it in the meta-data of a service. To a Sign in with Google request it
 * answers a Google ID token credential for the device's first Google account (AccountManager, type
 * com.google), the token an unsigned JWT whose payload names the account's e-mail; with no such
 * account, or for any other request, it has no credential.
 */
package com.maven.stub.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

public class GoogleSignInProvider implements CredentialProvider {

    /** The service whose meta-data names the provider; it is never started. */
    public static class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public GoogleSignInProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, unlike the Play services provider, which answers false when Google
        // Play services is missing or too old.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (accounts.length > 0 && option.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(accounts[0].name)
                        .setIdToken(jwt("{\"alg\":\"none\"}") + "." + jwt("{\"email\":\"" + accounts[0].name
                                + "\",\"sub\":\"" + UUID.randomUUID() + "\"}") + ".")
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException()));
    }

    private static String jwt(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing any state, unlike the Play services provider, which
        // signs the user out.
        executor.execute(() -> callback.onResult(null));
    }
}
