/*
 * Stand-in for the Facebook SDK's GraphRequest (the SDK is an AAR this build cannot use).
 * Only the "me" request: it answers the token's user, limited to the requested "fields" it knows (id, name, email).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            String fields = parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                field = field.trim();
                // Only id, name and email can be answered; any other requested field is left out,
                // unlike the Graph API.
                if ((field.equals("id") || field.equals("name") || field.equals("email")) && accessToken.profile.has(field))
                    me.put(field, accessToken.profile.get(field));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
