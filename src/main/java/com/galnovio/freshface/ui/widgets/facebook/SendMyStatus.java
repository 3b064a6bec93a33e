/*
 * Posts a status update for a logged-in session. It builds a form body from BaseContent.formId,
 * the URL-encoded status and a fixed update field, then sends it with the session cookie. A 200
 * reply is read in full and parsed the same way GetIndexPage does, which refreshes
 * BaseContent.userinfo and returns the friends' statuses. A 302 reply gathers the new cookies and
 * passes the redirect target to Forward. One instance is created lazily and shared through
 * getInstance, and each call overwrites its connection fields.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SendMyStatus {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SendMyStatus sendMyStatus = null;

	private String urlStr;
	private URL url;
	private HttpURLConnection url_con;
	private String response_content;

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public String getResponse_content() {
		return response_content;
	}

	public static SendMyStatus getInstance() {
		if (sendMyStatus == null) {
			sendMyStatus = new SendMyStatus();
		}
		return sendMyStatus;
	}

	public List<String> sendMyStatus(String lcation, String cookie, String status)
			throws SocketTimeoutException {
		ArrayList<String> list = new ArrayList<String>();
		try {
			this.setUrlStr("http://m.facebook.com/a/home.php?r84fb915d&refid=7");
			// formId is the value GetIndexPage parsed from the page. String.valueOf turns a null
			// status into the text "null" before encoding.
			String param = "post_form_id=" + BaseContent.formId + "&status="
					+ URLEncoder.encode(String.valueOf(status), "UTF-8")
					+ "&update=%E6%9B%B4%E6%96%B0%E7%8A%B6%E6%80%81";
			byte[] postdata = param.getBytes();
			url = new URL(this.urlStr);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.addRequestProperty("Host", "m.facebook.com");
			url_con.addRequestProperty("User-Agent", BaseContent.User_Agent);
			url_con.addRequestProperty("Connection", "keep-alive");
			url_con.addRequestProperty("Cookie", cookie);
			url_con.addRequestProperty("Content-Length", param.length() + "");
			url_con.setConnectTimeout(30 * 1000);
			url_con.setDoOutput(true);
			OutputStream out = url_con.getOutputStream();
			out.write(postdata);
			out.flush();
			out.close();
			url_con.connect();
			int code = url_con.getResponseCode();
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				InputStream in = url_con.getInputStream();
				// Same read loop as GetIndexPage: starts at 32 KB and doubles whenever the next
				// chunk does not fit.
				ByteBuffer buffer = ByteBuffer.allocate(1024 * 32);// 32k
				byte[] bff = new byte[1024];
				int hadread = in.read(bff);
				while (hadread > -1)// -1没有东西读
				{
					if (buffer.remaining() < hadread) {
						buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.array(), 0, buffer.position());
					}
					buffer.put(bff, 0, hadread);
					hadread = in.read(bff);
				}
				buffer.flip();
				byte[] data = new byte[buffer.limit()];
				buffer.get(data);
				String responseString = new String(data, "UTF-8");
				GetFriendsStatus gf = new GetFriendsStatus();
				BaseContent.userinfo = gf.getUserStatus(responseString);
				String friendsStatusUrl = gf.getFriendsStatusUrl(responseString);
				String decodedUrl = gf.decodeHtmlSpecialCharacter(friendsStatusUrl);
				FriendsPage fp = new FriendsPage();
				list = (ArrayList<String>) fp.getMyFriendsStatus(decodedUrl, cookie);
				// Only this branch fills the returned list; a redirect or any other code returns
				// it empty.
				BaseContent.isLogin=true;
				break;
			// Each Set-Cookie value is prefixed with "; ", so two cookies a=1 and b=2 become ";
			// a=1; b=2". This string is passed to Forward along with the Location target.
			case HttpURLConnection.HTTP_MOVED_TEMP:
				String location = url_con.getHeaderField("Location");
				Map<String, List<String>> aMap = url_con.getHeaderFields();
				List<String> Cookie = aMap.get("set-cookie");
				Iterator<String> it = Cookie.iterator();
				StringBuffer newCookie = new StringBuffer();
				while (it.hasNext()) {
					newCookie.append("; " + it.next());
				}
				
				new Forward().sendMyStatus(location,newCookie.toString());
				break;
			// Other status codes leave the list empty.
			default:
				break;
			}
			
		} catch (SocketTimeoutException e) {
			// Timeouts are rethrown so callers can report them; other exceptions are swallowed and
			// the list built so far is returned.
			throw new SocketTimeoutException();
		} catch (Exception e) {
		}finally {
			if (url_con != null) {
				url_con.disconnect();
			}
		}
		return list;
	}

}
