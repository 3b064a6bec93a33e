/*
 * Talks to a remote store service over HTTP. Each operation builds a ClientTask subclass, which
 * picks its URL by the OP_ index, may supply an XML request body and parses the response in
 * onFinished. doInBackground sends a POST when there is a body and a GET otherwise, adding the
 * session id and encrypting the body with the session key when the task allows it. onPostExecute
 * sorts the outcome into a send failure, a 401 (which clears the session), any other status of 300
 * or more, or success, and reports it through the null-checked clientDid helpers. login must
 * succeed before the profile, personality and purchase calls, because it stores the session id and
 * key that those requests and their encrypted replies depend on.
 */
package com.galnovio.freshface.client;

import android.text.TextUtils;

import com.galnovio.freshface.utils.AsyncTask;
import com.galnovio.freshface.utils.Crypter;
import com.galnovio.freshface.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AHomeClient {
    /**
     * These index into URLS and are also the op value reported to listeners, so the order here
     * must match the order of URLS.
     */
    public static final int OP_LOGIN = 0;
    public static final int OP_REGISTER = 1;
    public static final int OP_GET_PROFILE = 2;
    public static final int OP_GET_PERSONALITY = 3;
    public static final int OP_GET_CATEGORY = 4;
    public static final int OP_GET_SUB_CATEGORY = 5;
    public static final int OP_GET_PURCHASABLE_ITEMS = 6;
    public static final int OP_PURCHASE_ITEMS = 7;

    /**
     * These index into TYPE_STRINGS, and resolveType maps a type string back to one of these
     * values.
     */
    public static final int TYPE_THEME = 0;
    public static final int TYPE_WIDGET = 1;

    /**
     * These index into SORT_BY_STRINGS to build the sort_by element in getPurchasableItems.
     */
    public static final int SORT_BY_TIME = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_RATING = 2;
    public static final int SORT_BY_PRICE = 3;
    public static final int SORT_BY_DOWNLOAD = 4;

    /**
     * Reported when there is no HTTP status, for example when sending failed or onFinished threw.
     */
    public static final int SC_UNKNOWN = -1;

    /**
     * X_SESSION_ID is sent on session requests, and login reads both headers from its response.
     */
    private static final String X_SESSION_ID = "X-SessionId";
    private static final String X_SESSION_KEY = "X-SessionKey";

    private static final String TYPE_STRINGS[] = {
        "theme", "widget"
    };

    private static final String SORT_BY_STRINGS[] = {
        "time", "name", "rating", "price", "download"
    };

    /**
     * Holds one URL per OP_ constant, read as URLS[mOp]; the login URL's host also scopes the HTTP
     * credentials.
     */
    private static final String[] URLS = {
        "http://api.store.example/passport/login.php",
        "http://api.store.example/passport/register.php",
        "http://api.store.example/download/getProfile.php",
        "http://api.store.example/download/getPersonality.php",
        "http://api.store.example/download/getCategory.php",
        "http://api.store.example/download/getSubCategory.php",
        "http://api.store.example/download/getItems.php",
        "http://api.store.example/download/purchaseItems.php"
    };

    /**
     * A single Crypter shared by every task for body encryption, reply decryption and the register
     * and login key handling.
     */
    private static final Crypter sCrpyter = new Crypter();

    /**
     * Set by login and cleared by clearSession; while the id or key is null, requests go without
     * the header or the encryption.
     */
    private String mSessionId;
    private byte[] mSessionKey;
    private String mUserAgent;

    /**
     * Each task copies this when it is built, so changing the listener later does not affect a
     * task already running.
     */
    private AHomeClientListener mListener;

    private String mUsername;
    private String mPassword;

    /**
     * Holds only the newest task, because every operation overwrites it; cancel and forceCancel
     * act on this task alone.
     */
    private ClientTask mThread;
    /**
     * Written by every task's doInBackground and holds the last request that was built.
     */
    private HttpUriRequest mLastOp;

    /**
     * Builds a new client for each task. Only the http scheme on port 80 is registered, connect
     * and read timeouts are 30 s, and expect-continue is off.
     */
    private DefaultHttpClient createHttpClient() {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));

        HttpParams param = new BasicHttpParams();
        HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(param, "UTF-8");
        AuthParams.setCredentialCharset(param, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(param, false);
        HttpConnectionParams.setConnectionTimeout(param, 30000);
        HttpConnectionParams.setSoTimeout(param, 30000);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(param, supportedSchemes);
        DefaultHttpClient client = new DefaultHttpClient(ccm, param);
        // Credentials are offered only when a username is set, and only to the login URL's host on
        // any port, realm or scheme.
        if (!TextUtils.isEmpty(mUsername)) {
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(URI.create(URLS[OP_LOGIN]).getHost(), AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
                    new UsernamePasswordCredentials(mUsername, mPassword));
        }
        return client;
    }

    /**
     * Builds the key that decrypts the session key from the login reply: MD5 applied twice to
     * username:password. When either part is empty, the empty string is hashed instead.
     */
    private byte[] getKey() {
        String auth = "";
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
            auth = mUsername + ":" + mPassword;
        }
        byte[] md5s = DigestUtils.md5(auth);
        return DigestUtils.md5(md5s);
    }

    /**
     * The defaults send a GET with the session id and ignore the reply; subclasses override
     * getRequestBody, shouldAddSessionId and onFinished.
     */
    private class ClientTask extends AsyncTask<Void, Void, HttpResponse> {
        int mOp;
        /**
         * cancel and forceCancel set this to null so that later callbacks from this task reach no
         * one.
         */
        AHomeClientListener mClientListener;
        private DefaultHttpClient mClient;
        /**
         * Keeps the exception caught in doInBackground; it supplies the failure message when no
         * response came back.
         */
        private Exception mError;

        ClientTask(int op, AHomeClientListener listener) {
            mOp = op;
            mClientListener = listener;
        }

        protected boolean shouldAddSessionId() {
            return true;
        }

        protected void onFinished(HttpResponse response) throws Exception{
        }

        protected String getRequestBody() {
            return null;
        }

        /**
         * Any exception is stored in mError and null is returned, so onPostExecute reports it as
         * SC_UNKNOWN. This includes an exception from getRequestBody, such as an out-of-range
         * TYPE_STRINGS index.
         */
        @Override
        protected HttpResponse doInBackground(Void... params) {
            HttpResponse response = null;
            mClient = createHttpClient();
            try {
                String body = getRequestBody();
                // A null or empty body means GET; every overridden getRequestBody returns
                // non-empty XML, so those operations POST.
                boolean isPost = !TextUtils.isEmpty(body);

                mLastOp = isPost ? new HttpPost(URLS[mOp]) : new HttpGet(URLS[mOp]);
                if (shouldAddSessionId() && !TextUtils.isEmpty(mSessionId)) {
                    mLastOp.addHeader(X_SESSION_ID, mSessionId);
                }
                if (!TextUtils.isEmpty(mUserAgent)) {
                    mLastOp.addHeader("User-Agent", mUserAgent);
                }
                if (isPost) {
                    HttpPost op = (HttpPost)mLastOp;
                    // The body is encrypted only for session tasks after login has stored a key;
                    // register, category and item listing requests send plain UTF-8.
                    if (shouldAddSessionId() && mSessionKey != null) {
                        byte[] bytes = Utilities.getUTF8Bytes(body);
                        byte[] e = sCrpyter.encrypt(bytes, mSessionKey);
                        op.setEntity(new ByteArrayEntity(e));
                    } else {
                        op.setEntity(new StringEntity(body, "UTF-8"));
                    }
                }
                response = mClient.execute(mLastOp);
            } catch (Exception e) {
                mError = e;
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            clientDidStart(mClientListener, mOp);
        }

        /**
         * Checks run in this order: null response, then 401, then any status of 300 or more, then
         * onFinished. For example, a 404 skips onFinished and reaches the listener as (op, 404,
         * getHttpError's message).
         */
        @Override
        protected void onPostExecute(HttpResponse response) {
            try {
                if (response == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
                            mError == null ? "Unknown error" : mError.getLocalizedMessage());
                    return;
                }

                int sc = response.getStatusLine().getStatusCode();
                if (sc == HttpStatus.SC_UNAUTHORIZED) {
                    // Drops the id and key so that no later request sends an old session before
                    // the user logs in again.
                    clearSession();
                    clientDidRequireAuthentication(mClientListener);
                    return;
                }

                if (sc >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    String message = getHttpError(sc);
                    clientDidFailWithError(mClientListener, mOp, sc, message);
                    return;
                }

                // An exception inside a subclass's onFinished, such as one from a parser, becomes
                // an SC_UNKNOWN failure instead of escaping.
                try {
                    onFinished(response);
                } catch (Exception e) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, e.getLocalizedMessage());
                }
            } finally {
                // Each task owns its client, so shutting down its manager releases that task's
                // connections; this runs on every path, including the early returns.
                mClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Reads the whole entity in 2 KB chunks and returns null instead of throwing if the read
         * fails.
         */
        byte[] getResponseBody(HttpEntity entity) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] outputBuf = new byte[2048];
                int nbytes = 0;

                InputStream is = entity.getContent();
                while ((nbytes = is.read(outputBuf)) != -1) {
                    baos.write(outputBuf, 0, nbytes);
                }
                return baos.toByteArray();
            } catch (Exception e) {
            }
            return null;
        }

        String getResponseBodyAsString(HttpEntity entity) {
            byte[] b = getResponseBody(entity);
            return Utilities.getUTF8String(b);
        }

        /**
         * Returns null when the body can't be read or no session key is held, as before login;
         * otherwise it decrypts with the session key and decodes UTF-8.
         */
        String getDecryptedResponseBody(HttpEntity entity) {
            byte[] b = getResponseBody(entity);
            if (b == null) {
                return null;
            }
            if (mSessionKey == null)
                return null;
            return Utilities.getUTF8String(sCrpyter.decrypt(b, mSessionKey));
        }
    }

    /**
     * Cancels only if the current task was built with this listener; a task started for another
     * listener keeps running. The listener is cleared first, so no callback arrives even if the
     * task still completes.
     */
    public void cancel(AHomeClientListener listener) {
        if (mThread != null && mThread.mClientListener == listener) {
            mThread.mClientListener = null;
            try {
                mThread.cancel(true);
            } catch (Exception e) {
            }
            mThread = null;
        }
    }

    /**
     * Does the same as cancel, but for the current task whatever its listener.
     */
    public void forceCancel() {
        if (mThread != null) {
            mThread.mClientListener = null;
            try {
                mThread.cancel(true);
            } catch (Exception e) {
            }
            mThread = null;
        }
    }

    /**
     * Swaps each adjacent pair in place, so {1,2,3,4} becomes {2,1,4,3}; the length must be even,
     * as the 16-byte MD5 digest is.
     */
    private void swapBytes(byte[] b) {
        for (int i = 0; i < b.length; i += 2) {
            byte tmp = b[i];
            b[i] = b[i + 1];
            b[i + 1] = tmp;
        }
    }

    /**
     * Flips every bit in place by XOR with 0xff, so 0x0F becomes 0xF0 and 0x00 becomes 0xFF.
     */
    private void reverseBits(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)(b[i] ^ 0xff);
        }
    }

    /**
     * The match ignores case, so "Widget" gives TYPE_WIDGET; null or any unknown string falls back
     * to TYPE_THEME.
     */
    public static int resolveType(String typeString) {
        for (int i = 0; i < TYPE_STRINGS.length; i++) {
            if (TYPE_STRINGS[i].equalsIgnoreCase(typeString)) {
                return i;
            }
        }
        return TYPE_THEME;
    }

    /**
     * Sends no session header and no encryption. Success only means a status below 300, because
     * the reply body is never read.
     */
    void register(final String username, final String password, final String email) {
        mThread = new ClientTask(OP_REGISTER, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                clientDidRegistered(mClientListener);
            }

            @Override
            protected String getRequestBody() {
                // The password is encrypted with a key derived from the username's MD5
                byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(username));
                // Both steps change the 16 digest bytes in place, swapping pairs first and then
                // flipping bits, before the result becomes the key.
                swapBytes(key);
                reverseBits(key);

                byte[] enc = sCrpyter.encrypt(Utilities.getUTF8Bytes(password), key);
                // Base64 turns the binary ciphertext into text that can sit inside the XML
                // element.
                enc = Base64.encodeBase64(enc);

                StringBuilder buf = new StringBuilder();
                // Username and email are HTML-escaped; the password needs no escaping because
                // Base64 output has no <, > or & characters.
                buf.append("<request version=\"1\">")
                .append("<username>").append(TextUtils.htmlEncode(username)).append("</username>")
                .append("<password>").append(Utilities.getUTF8String(enc)).append("</password>");
                if (!TextUtils.isEmpty(email)) {
                    buf.append("<email>").append(TextUtils.htmlEncode(email)).append("</email>");
                }
                buf.append("</request>");

                return buf.toString();
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }
        };
        mThread.execute();
    }

    /**
     * Sends a GET with no body and no session header; authentication relies on the credentials
     * that createHttpClient registers for the login host.
     */
    void login() {
        mThread = new ClientTask(OP_LOGIN, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                Header sidHeader = response.getFirstHeader(X_SESSION_ID);
                Header sksHeader = response.getFirstHeader(X_SESSION_KEY);
                // Both headers must be present; if not, the listener gets a 401 failure even
                // though the HTTP status was below 300.
                if (sidHeader == null || sksHeader == null) {
                    clientDidFailWithError(mClientListener, mOp, HttpStatus.SC_UNAUTHORIZED, null);
                    return;
                }

                mSessionId = sidHeader.getValue();
                String b64key = sksHeader.getValue();
                byte[] encKeyData = Base64.decodeBase64(Utilities.getUTF8Bytes(b64key));
                // The key arrives Base64-encoded and encrypted under getKey(); a null decrypt
                // result is reported as a 401 failure.
                mSessionKey = sCrpyter.decrypt(encKeyData, getKey());
                if (mSessionKey == null) {
                    clientDidFailWithError(mClientListener, mOp, HttpStatus.SC_UNAUTHORIZED, null);
                    return;
                }
                // Recorded only after both session values have been stored.
                SessionManager.setLastLoginTime();
                clientDidLogin(mClientListener);
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }
        };
        mThread.execute();
    }

    /**
     * Keeps the default session header, and the reply is decrypted with the key that login stored.
     */
    void getProfile() {
        mThread = new ClientTask(OP_GET_PROFILE, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                // This is null when no session key is held, and the parser is then given null.
                String body = getDecryptedResponseBody(response.getEntity());
                UserProfile profile = XMLParser.parseUserProfile(body);
                if (profile == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetProfile(mClientListener, profile);
                }
            }
        };
        mThread.execute();
    }

    void getPersonality() {
        mThread = new ClientTask(OP_GET_PERSONALITY, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getDecryptedResponseBody(response.getEntity());
                Personality profile = XMLParser.parsePersonality(body);
                if (profile == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetPersonality(mClientListener, profile);
                }
            }
        };
        mThread.execute();
    }

    /**
     * Needs no session. type must be TYPE_THEME or TYPE_WIDGET; any other value makes body
     * building throw, which is reported as SC_UNKNOWN.
     */
    void getCategory(final int localVersion, final int type) {
        mThread = new ClientTask(OP_GET_CATEGORY, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Categories c = XMLParser.parseCategories(body);
                if (c == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    // Sorted by name ignoring case before delivery, so "apps" comes before "Books"
                    // whatever order the server sent.
                    Collections.sort(c.categories, new Comparator<Category>() {
                        @Override
                        public int compare(Category object1, Category object2) {
                            return object1.name.compareToIgnoreCase(object2.name);
                        }
                    });
                    clientDidGetCategory(mClientListener, c);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                .append("<local_version>").append(localVersion).append("</local_version>")
                .append("<type>").append(TYPE_STRINGS[type]).append("</type>")
                .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Only category.id goes into the body; the category object is handed back to the listener
     * unchanged with the result.
     */
    void getSubCategory(final int localVersion, final int type, final Category category) {
        mThread = new ClientTask(OP_GET_SUB_CATEGORY, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                SubCategories c = XMLParser.parseSubCategories(body);
                if (c == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    Collections.sort(c.subCategories, new Comparator<SubCategory>() {
                        @Override
                        public int compare(SubCategory object1, SubCategory object2) {
                            return object1.name.compareToIgnoreCase(object2.name);
                        }
                    });
                    clientDidGetSubCategory(mClientListener, category, c);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                .append("<local_version>").append(localVersion).append("</local_version>")
                .append("<category_id>").append(category.id).append("</category_id>")
                .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * For example, sortBy SORT_BY_RATING with ascend false sends
     * <sort_by>rating</sort_by><sort_order>desc</sort_order>. sortBy must be 0 to 4 and
     * category.type must be 0 or 1.
     */
    void getPurchasableItems(final SubCategory category, final int page, final int pageSize,
            final int sortBy, final boolean ascend) {
        mThread = new ClientTask(OP_GET_PURCHASABLE_ITEMS, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                PurchasableItems c = XMLParser.parsePurchasableItems(body);
                if (c == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetPurchasableItems(mClientListener, c);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                .append("<category_id>").append(category.id).append("</category_id>")
                .append("<type>").append(TYPE_STRINGS[category.type]).append("</type>")
                .append("<page>").append(page).append("</page>")
                .append("<pagesize>").append(pageSize).append("</pagesize>")
                .append("<sort_by>").append(SORT_BY_STRINGS[sortBy]).append("</sort_by>")
                .append("<sort_order>").append(ascend ? "asc" : "desc").append("</sort_order>")
                .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Keeps the session header, so the body is encrypted when a key exists and the reply is
     * decrypted. Type widget with ids {3,7} gives
     * <type>widget</type><item_id>3</item_id><item_id>7</item_id>, and an empty array sends only
     * the type.
     */
    void purchaseItems(final SubCategory category, final int[] itemIds) {
        mThread = new ClientTask(OP_PURCHASE_ITEMS, mListener) {
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getDecryptedResponseBody(response.getEntity());
                PurchaseResult result = XMLParser.parsePurchaseResult(body);
                if (result == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidPurchasedItems(mClientListener, result);
                }
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                .append("<type>").append(TYPE_STRINGS[category.type]).append("</type>");
                for (int i : itemIds) {
                    buf.append("<item_id>").append(i).append("</item_id>");
                }
                buf.append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * These helpers drop the call when the listener is null, which is how a cancelled task goes
     * silent.
     */
    private void clientDidPurchasedItems(AHomeClientListener listener,
            PurchaseResult result) {
        if (listener != null) {
            listener.clientDidPurchaseItems(this, result);
        }
    }

    private void clientDidGetPurchasableItems(AHomeClientListener listener,
            PurchasableItems c) {
        if (listener != null) {
            listener.clientDidGetPurchasableItems(this, c);
        }
    }

    private void clientDidGetSubCategory(AHomeClientListener listener, Category category,
            SubCategories c) {
        if (listener != null) {
            listener.clientDidGetSubCategory(this, category, c);
        }
    }

    private void clientDidStart(AHomeClientListener listener, int op) {
        if (listener != null) {
            listener.clientDidStart(this, op);
        }
    }

    private void clientDidGetCategory(AHomeClientListener listener, Categories categories) {
        if (listener != null) {
            listener.clientDidGetCategory(this, categories);
        }
    }

    private void clientDidRegistered(AHomeClientListener listener) {
        if (listener != null) {
            listener.clientDidRegistered(this);
        }
    }

    private void clientDidGetPersonality(AHomeClientListener listener, Personality c) {
        if (listener != null) {
            listener.clientDidGetPersonality(this, c);
        }
    }

    private void clientDidGetProfile(AHomeClientListener listener, UserProfile profile) {
        if (listener != null) {
            listener.clientDidGetProfile(this, profile);
        }
    }

    private void clientDidLogin(AHomeClientListener listener) {
        if (listener != null) {
            listener.clientDidLogin(this);
        }
    }

    private void clientDidFailWithError(AHomeClientListener listener, int op, int sc, String message) {
        if (listener != null) {
            listener.clientDidFailWithError(this, op, sc, message);
        }
    }

    private void clientDidRequireAuthentication(AHomeClientListener listener) {
        if (listener != null) {
            listener.clientDidRequireAuthentication(this);
        }
    }

    private String getHttpError(int sc) {
        return null;
    }

    String getUsername() {
        return mUsername;
    }

    void setUsername(String username) {
        mUsername = username;
    }

    void setPassword(String password) {
        mPassword = password;
    }

    void setListener(AHomeClientListener listener) {
        mListener = listener;
    }

    AHomeClientListener getListener() {
        return mListener;
    }

    String getSessionId() {
        return mSessionId;
    }

    /**
     * Also runs on any 401. Afterwards, tasks send no session header and getDecryptedResponseBody
     * returns null.
     */
    void clearSession() {
        mSessionId = null;
        mSessionKey = null;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }
}
