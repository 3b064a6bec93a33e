/*
 * Fetches a page over GET with a session cookie, reads the whole body into a growing buffer and
 * decodes it as UTF-8. It then passes the text to GetFriendsStatus, which pulls out the user's own
 * status, the friends-status link and a form id, and to FriendsPage, which loads the friends'
 * statuses from that link. Results are stored in static fields of BaseContent and in
 * canSendStatus, where later code reads them. A socket timeout is rethrown to the caller; any
 * other failure is swallowed and returns the list built so far.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GetIndexPage {

	private String urlStr;
	private URL url;
	private HttpURLConnection url_con;
	private String response_content;
	/**
	 * Set true only after a 200 reply here; SendMyStatusLogin sets it false when its login post
	 * returns 200.
	 */
	public static boolean canSendStatus = false;

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public String getResponse_content() {
		return response_content;
	}

	public List<String> getFridensInfo(String lcation, String cookie)
			throws SocketTimeoutException {
		ArrayList<String> list = new ArrayList<String>();
		try {
			String param = "";
			byte[] postdata = param.getBytes();
			setUrlStr(lcation);
			url = new URL(this.urlStr);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("GET");
			url_con.addRequestProperty("Host", "m.facebook.com");
			url_con.addRequestProperty("Connection", "Keep-Alive");
			url_con.addRequestProperty("Cookie", cookie);
			url_con.setDoOutput(true);
			url_con.setConnectTimeout(30 * 1000);
			// An empty body is written, so the request carries only its headers, including the
			// session cookie.
			OutputStream out = url_con.getOutputStream();
			out.write(postdata);
			out.flush();
			out.close();
			url_con.connect();
			int code = url_con.getResponseCode();
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				InputStream in = url_con.getInputStream();
				ByteBuffer buffer = ByteBuffer.allocate(1024 * 32);// 32k
				byte[] bff = new byte[1024];
				int hadread = in.read(bff);
				while (hadread > -1)// -1没有东西读
				{
					// The buffer starts at 32 KB and doubles when the next chunk does not fit,
					// keeping the bytes read so far; e.g. with 32768 bytes stored and a 1024-byte
					// read, remaining is 0 < 1024, so a 65536-byte buffer is made.
					if (buffer.remaining() < hadread) {
						buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.array(), 0, buffer.position());
					}
					buffer.put(bff, 0, hadread);
					hadread = in.read(bff);
				}
				// flip sets the limit to the number of bytes written, so data gets exactly the
				// body.
				buffer.flip();
				byte[] data = new byte[buffer.limit()];
				buffer.get(data);
				String responseString = new String(data, "UTF-8");

				GetFriendsStatus gf = new GetFriendsStatus();

				// 获取个人首页状态
				BaseContent.userinfo = gf.getUserStatus(responseString);

				// 获取朋友的状态
				String friendsStatusUrl = gf.getFriendsStatusUrl(responseString);
				String decodedUrl = gf.decodeHtmlSpecialCharacter(friendsStatusUrl);
				FriendsPage fp = new FriendsPage();
				list = (ArrayList<String>) fp.getMyFriendsStatus(decodedUrl, cookie);

				BaseContent.formId = new GetFriendsStatus()
						.getFormId(responseString);
				BaseContent.isLogin=true;
				canSendStatus = true;
				break;
			// Any status other than 200 marks the session logged out and returns the empty list.
			default:
				BaseContent.isLogin=false;
				break;
			}
		} catch (SocketTimeoutException e) {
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
