/*
 * Builds a new Apache HTTP client on every call, each with its own thread-safe connection manager,
 * plain and TLS schemes on the standard ports, HTTP/1.1 with UTF-8 content and fixed timeouts.
 * getBodyAsString turns a response entity into text.
 */
package com.galnovio.freshface.ui.widgets;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Base of the widgets' web clients. Each request thread makes its own client with
 * createHttpClient and shuts its connection manager down when done.
 */
public abstract class WebClient {

    protected DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Feeds added by the user may be https.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // Requests with a body go out at once instead of waiting for a 100 Continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        // 30 seconds to connect and 60 seconds of silence on an open socket before the request
        // fails with a timeout.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // The connection manager belongs to this client alone, so shutting it down affects no
        // other request.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(ccm, params);
    }

    /**
     * The whole body as text, decoded with the charset the entity names, or UTF-8.
     */
    protected String getBodyAsString(HttpEntity entity) throws IOException {
        // The entity's stream is consumed by this call.
        return EntityUtils.toString(entity, HTTP.UTF_8);
    }
}
