/*
 * Stand-in for Google's sign-in service on the device: a Robolectric shadow of the framework's
 * android.credentials.CredentialManager, named in robolectric.properties so that every Robolectric
 * run uses it. The real androidx.credentials and googleid libraries sit between it and the app.
 * By default it answers as a device with no Google account. Only a test's own call (or a try's)
 * sets one; it then issues an unsigned ID token (header.payload.) that ServerStandIn reads.
 */
package pro.galnerix.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInStandIn {
    private static String email;
    private static String name;

    /** Puts a Google account on the simulated device; null email removes it. */
    public static void setAccount(String accountEmail, String displayName) {
        email = accountEmail;
        name = displayName;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (email == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.")));
            return;
        }
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String header = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject().put("iss", ServerStandIn.ISSUER).put("email", email).put("name", name)
                    .put("iat", System.currentTimeMillis() / 1000);
            String idToken = header + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            Bundle data = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build().getData();
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception failure) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, failure.toString())));
        }
    }
}
