/*
 * Runs in the background to fetch a JSON document with one HTTP GET. On a 200 response whose
 * "version" field is non-empty, it broadcasts an intent carrying the version plus optional
 * description and link extras. Non-200 responses, missing fields and network or parse errors all
 * end without a broadcast; errors are only logged. A fresh client is built for each run, and its
 * connection manager is shut down in finally.
 */
package com.galnovio.freshface.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateChecker extends AsyncTask<Void, Void, Void> {
    /**
     * Used only to send the result broadcast.
     */
    private Context mContext;
    public static final String BROADCAST_UPDATE_INFO_RETRIEVED = "com.galnovio.freshface.broadcast.UPDATE_INFO_RETRIEVED";
    public static final String BROADCAST_START_UPDATE = "com.galnovio.freshface.broadcast.START_UPDATE";

    /**
     * Intent extra keys; EXTRA_URI carries the JSON "link" field, and the description and URI
     * extras are present only when non-empty.
     */
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_DESCRIPTION = "desc";
    public static final String EXTRA_URI = "uri";

    public UpdateChecker(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... args) {
    	// Names the worker thread so it can be identified in thread dumps and logs.
    	Thread.currentThread().setName("Update Checker");
        final DefaultHttpClient httpClient = createHttpClient();
        final HttpGet get = new HttpGet("http://updates.example/app/update.json");
        try {
        	HttpResponse response = httpClient.execute(get);
            // Any other status code ends the task silently, with no broadcast.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final String jsonBody = getBodyAsString(response.getEntity());
                JSONObject jObj = new JSONObject(new JSONTokener(jsonBody));

                // getString throws when the key is absent, which is caught below; a present but
                // empty version also stops without broadcasting.
                String version = jObj.getString("version");
                if (TextUtils.isEmpty(version)) {
                    return null;
                }

                final Intent intent = new Intent(BROADCAST_UPDATE_INFO_RETRIEVED);
                intent.putExtra(EXTRA_VERSION, version);
                // optString returns an empty string for a missing key, so receivers must handle
                // the extra being absent.
                String desc = jObj.optString("desc");
                if (!TextUtils.isEmpty(desc)) {
                    intent.putExtra(EXTRA_DESCRIPTION, desc);
                }
                String uri = jObj.optString("link");
                if (!TextUtils.isEmpty(uri)) {
                	intent.putExtra(EXTRA_URI, uri);
                }
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Log.e needs a non-null message, so exceptions without one are not logged.
            if (e.getLocalizedMessage() != null) {
            	Log.e("FreshFace", e.getLocalizedMessage());
            }
        } finally {
            // Runs on success and failure alike, closing this run's connections, since the client
            // is never reused.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Registers only the http scheme on port 80 and uses HTTP/1.1 with UTF-8 and no Expect:
     * 100-continue. Connect and read timeouts are 30 000 ms each. It retries up to 3 times, but
     * does not retry a request that was already sent.
     */
    private DefaultHttpClient createHttpClient(){
    	final SchemeRegistry supportedSchemes = new SchemeRegistry();
    	final SocketFactory sf = PlainSocketFactory.getSocketFactory();
    	supportedSchemes.register(new Scheme("http", sf, 80));
    	final HttpParams httpParams = new BasicHttpParams();
    	HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
    	HttpProtocolParams.setUseExpectContinue(httpParams, false);
    	HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    	HttpConnectionParams.setSoTimeout(httpParams, 30000);
    	final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
    	final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
    	httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
    	return httpClient;
    }

    /**
     * Reads the whole entity in 2048-byte chunks and decodes it as UTF-8. On any error it returns
     * an empty string, even if some bytes were read, which then makes the JSON parse throw.
     */
    private String getBodyAsString(HttpEntity entity){
    	String body = "";
    	try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int read = -1;
			final InputStream is = entity.getContent();
			while ((read = is.read(buf)) != -1) {
				baos.write(buf, 0, read);
			}
			body = Utilities.getUTF8String(baos.toByteArray());
		} catch (Exception e) {}
    	return body;
    }
}
