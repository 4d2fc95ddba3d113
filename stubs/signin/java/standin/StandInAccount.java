package standin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in: the account that the sign-in stand-ins (Kakao, Google, Naver) sign in, and the token
 * they issue for it. The token carries the account ("standin." + base64url of
 * {"provider","id","email","name"}); the stand-in server of stubs/server reads it.
 * Settings (system properties): standin.account.id, standin.account.email, standin.account.name.
 */
public final class StandInAccount {

    private StandInAccount() {}

    public static String token(String provider) {
        try {
            JSONObject account = new JSONObject()
                    .put("provider", provider)
                    .put("id", System.getProperty("standin.account.id", "1001"))
                    .put("email", System.getProperty("standin.account.email", "social@example.com"))
                    .put("name", System.getProperty("standin.account.name", "소셜 부모"));
            byte[] json = account.toString().getBytes(StandardCharsets.UTF_8);
            return "standin." + Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
