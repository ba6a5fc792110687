/*
 * Signs in with a Google ID token in three asynchronous steps. It reads the client id from the
 * server's /api/config, asks Credential Manager for a Google credential, and posts the ID token to
 * /api/auth/google. It then stores the returned access token through api.vault(). Every failure
 * path reports a Czech message with a null user, and success reports the user object with a null
 * error.
 */
package pro.galnerix.app.beta;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/**
 * Native Google identity. The Google ID token is exchanged by the server; the Android app
 * holds no Google client secret.
 */
public final class NativeAuth {
  /**
   * Receives either the signed-in user with a null error, or a null user with a display message.
   */
  public interface Result {
    void finished(JSONObject user, String error);
  }

  private final Activity activity;
  private final NativeApi api;

  public NativeAuth(Activity activity, NativeApi api) {
    this.activity = activity;
    this.api = api;
  }

  /**
   * Maps known Credential Manager failure types to specific messages. It appends the exception's
   * simple class name in brackets so unmapped subclasses can still be told apart.
   */
  static String describeFailure(GetCredentialException error) {
    String code = error.getClass().getSimpleName();
    if (error instanceof GetCredentialCancellationException) {
      return "Výběr účtu byl zrušen (" + code + ").";
    }
    if (error instanceof NoCredentialException) {
      return "Android nenašel dostupný Google účet (" + code + ").";
    }
    if (error instanceof GetCredentialProviderConfigurationException) {
      return "Poskytovatel přihlášení není správně nastavený (" + code + ").";
    }
    if (error instanceof GetCredentialUnsupportedException) {
      return "Zařízení nepodporuje tuto metodu přihlášení (" + code + ").";
    }
    if (error instanceof GetCredentialInterruptedException) {
      return "Přihlášení bylo přerušeno (" + code + ").";
    }
    return "Google nevydal přihlašovací údaje ("
        + code
        + "). Ověř Android OAuth pro pro.galnerix.app.beta a podpis aplikace.";
  }

  /**
   * Nothing is cached between calls, so each login fetches the config again and opens a new
   * credential request.
   */
  public void login(Result callback) {
    api.get(
        "/api/config",
        (config, error) -> {
          // A transport error and an empty response are treated the same: the flow stops before
          // any account picker is shown.
          if (error != null || config == null) {
            callback.finished(null, "Konfigurace přihlášení není dostupná.");
            return;
          }
          String clientId = config.optString("googleClientId", "");
          // A missing googleClientId defaults to "" and fails this suffix test, so the account
          // picker is not opened.
          if (!clientId.endsWith(".apps.googleusercontent.com")) {
            callback.finished(null, "Server zatím nemá připravené přihlášení Google.");
            return;
          }
          // This try covers building the request and starting Credential Manager; exceptions
          // raised inside the async callbacks are handled separately.
          try {
            GetSignInWithGoogleOption option =
                new GetSignInWithGoogleOption.Builder(clientId).build();
            GetCredentialRequest request =
                new GetCredentialRequest.Builder().addCredentialOption(option).build();
            CredentialManager manager = CredentialManager.create(activity);
            // The response callbacks run on the activity's main executor; the CancellationSignal
            // is created inline and not kept, so the request is not cancelled from here.
            manager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                activity.getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                  @Override
                  public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // Only a CustomCredential of the Google ID token type is accepted; any other
                    // credential type is reported as unsupported.
                    if (!(credential instanceof CustomCredential)
                        || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                      callback.finished(null, "Nepodporovaný způsob přihlášení.");
                      return;
                    }
                    try {
                      // createFrom parses the credential bundle; a malformed bundle throws and
                      // lands in the "token was not valid" catch below.
                      GoogleIdTokenCredential google =
                          GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                      // The server receives the raw ID token plus a client marker of "android".
                      JSONObject body =
                          new JSONObject()
                              .put("credential", google.getIdToken())
                              .put("client", "android");
                      api.post(
                          "/api/auth/google",
                          body,
                          (auth, authError) -> {
                            // A server message is passed through as is; a null message with a
                            // missing body gets a generic failure text.
                            if (authError != null || auth == null) {
                              callback.finished(
                                  null, authError == null ? "Neúspěšné přihlášení." : authError);
                              return;
                            }
                            String accessToken = auth.optString("access_token", "");
                            // A token under 30 characters, or a vault write that returns false,
                            // ends the login even though the server accepted it.
                            if (accessToken.length() < 30 || !api.vault().put(accessToken)) {
                              callback.finished(null, "Relaci nelze bezpečně uložit.");
                              return;
                            }
                            // The user object may be null if the response has no "user" field.
                            callback.finished(auth.optJSONObject("user"), null);
                          });
                    } catch (Exception tokenError) {
                      callback.finished(null, "Přihlašovací token nebyl platný.");
                    }
                  }

                  @Override
                  public void onError(GetCredentialException error) {
                    // Cancellation, no account, and the other Credential Manager errors are all
                    // reported through describeFailure().
                    callback.finished(null, describeFailure(error));
                  }
                });
          } catch (Exception managerError) {
            // Reached if the option, request or manager cannot be built or started on this device.
            callback.finished(null, "Správce přihlášení není dostupný na tomto zařízení.");
          }
        });
  }
}
