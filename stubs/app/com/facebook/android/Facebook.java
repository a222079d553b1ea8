/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK as the app's modified
 * copy had it (not served anywhere). It keeps the session (access token and expiry), makes real
 * HTTPS requests to graph.facebook.com / api.facebook.com, and signs in the way the SDK's sign-in
 * dialog did: it opens Facebook's authorize address and takes the token from the redirect to
 * fbconnect://success. There is no web view here, so the page is fetched directly and the
 * listener is called on the main thread, as the dialog would. DialogListener carries the modified
 * SDK's onSSLError and onBackKey.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLException;

public class Facebook {

    public static final String REDIRECT_URI = "fbconnect://success";
    public static final String CANCEL_URI = "fbconnect://cancel";
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    protected static String OAUTH_URL = "https://graph.facebook.com/oauth/authorize";
    protected static String GRAPH_BASE_URL = "https://graph.facebook.com/";
    protected static String RESTSERVER_URL = "https://api.facebook.com/restserver.php";

    private String mAccessToken = null;
    private long mAccessExpires = 0;
    private String mAppId;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
        }
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        authorize(activity, permissions, -1, listener);
    }

    /**
     * The Facebook app's single sign-on is not on this device, so every activity code takes the
     * dialog path.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        final Bundle params = new Bundle();
        params.putString("client_id", mAppId);
        if (permissions.length > 0) {
            params.putString("scope", android.text.TextUtils.join(",", permissions));
        }
        params.putString("type", "user_agent");
        params.putString("redirect_uri", REDIRECT_URI);
        params.putString("display", "touch");
        final String url = OAUTH_URL + "?" + Util.encodeUrl(params);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final Runnable result = dialog(url, listener);
                main.post(result);
            }
        }.start();
    }

    private Runnable dialog(final String url, final DialogListener listener) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (location != null && location.startsWith(REDIRECT_URI)) {
                final Bundle values = Util.parseUrl(location);
                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                if (error == null) {
                    return new Runnable() {
                        public void run() {
                            setAccessToken(values.getString(TOKEN));
                            setAccessExpiresIn(values.getString(EXPIRES));
                            if (isSessionValid()) {
                                listener.onComplete(values);
                            } else {
                                listener.onFacebookError(new FacebookError("Failed to receive access token."));
                            }
                        }
                    };
                }
                if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                    return cancel(listener);
                }
                String description = values.getString("error_description");
                final FacebookError fe = new FacebookError(description != null ? description : error);
                return new Runnable() {
                    public void run() {
                        listener.onFacebookError(fe);
                    }
                };
            }
            if (location != null && location.startsWith(CANCEL_URI)) {
                return cancel(listener);
            }
            final DialogError de = new DialogError("Unexpected answer " + conn.getResponseCode());
            return new Runnable() {
                public void run() {
                    listener.onError(de);
                }
            };
        } catch (SSLException e) {
            return new Runnable() {
                public void run() {
                    listener.onSSLError();
                }
            };
        } catch (final IOException e) {
            return new Runnable() {
                public void run() {
                    listener.onError(new DialogError(e.getMessage()));
                }
            };
        }
    }

    private Runnable cancel(final DialogListener listener) {
        return new Runnable() {
            public void run() {
                listener.onCancel();
            }
        };
    }

    /**
     * Only single sign-on answers through onActivityResult, and it is never started here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        Bundle b = new Bundle();
        b.putString("method", "auth.expireSession");
        String response = request(null, b, "GET");
        setAccessToken(null);
        setAccessExpires(0);
        return response;
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        return request(graphPath, parameters, "GET");
    }

    /**
     * graphPath is a path under graph.facebook.com or, as the app passes for FQL, an absolute URL;
     * null addresses the REST server. The token goes along while the session is valid.
     */
    public String request(String graphPath, Bundle params, String httpMethod)
            throws MalformedURLException, IOException {
        params.putString("format", "json");
        if (isSessionValid()) {
            params.putString(TOKEN, getAccessToken());
        }
        String url;
        if (graphPath == null) {
            url = RESTSERVER_URL;
        } else if (graphPath.startsWith("https://") || graphPath.startsWith("http://")) {
            url = graphPath;
        } else {
            url = GRAPH_BASE_URL + graphPath;
        }
        return Util.openUrl(url, httpMethod, params);
    }

    public boolean isSessionValid() {
        return (getAccessToken() != null)
                && ((getAccessExpires() == 0) || (System.currentTimeMillis() < getAccessExpires()));
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public void setAccessExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            setAccessExpires(System.currentTimeMillis() + Integer.parseInt(expiresIn) * 1000L);
        }
    }

    public static interface DialogListener {

        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();

        /** The sign-in page's certificate was refused. */
        public void onSSLError();

        /** The user left the sign-in dialog with the Back key. */
        public void onBackKey();
    }
}
