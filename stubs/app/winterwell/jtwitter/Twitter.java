/*
 * Stand-in for winterwell.jtwitter.Twitter, the status service client library that no registry serves here.
 * Written from the quick tweet widget's calls alone (SenderThread, QuickTweetSettings): new Twitter(name, password),
 * setSource, updateStatus and getUserTimeline. It talks to the status service at http://status.freshface.test/
 * (stand-in server: com.galnovio.stubs.StatusServer) over HTTP with Basic credentials, and throws when the service
 * refuses or can't be reached.
 */
package winterwell.jtwitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Twitter {
    /**
     * Every call goes to this fixed address, not to Twitter's API as JTwitter does.
     */
    static final String SERVICE = "http://status.freshface.test/";

    private final String name;
    private final String password;
    private String source;

    public Twitter(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /** The name of the client, sent along with each posted status. */
    public void setSource(String source) {
        this.source = source;
    }

    /** The texts of the user's own statuses, newest first; fails when the credentials are refused. */
    public List<String> getUserTimeline() throws IOException {
        String body = request("GET", "statuses/user_timeline.json", null);
        try {
            JSONArray statuses = new JSONArray(body);
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < statuses.length(); i++) {
                texts.add(statuses.getJSONObject(i).getString("text"));
            }
            return texts;
        } catch (JSONException e) {
            throw new IOException("bad timeline: " + e.getMessage());
        }
    }

    /** Posts a status as the user. */
    public void updateStatus(String status) throws IOException {
        String form = "status=" + URLEncoder.encode(status, "UTF-8");
        if (source != null) {
            form += "&source=" + URLEncoder.encode(source, "UTF-8");
        }
        request("POST", "statuses/update.json", form);
    }

    private String request(String method, String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((name + ":" + password).getBytes("UTF-8")));
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("status service refused: " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
