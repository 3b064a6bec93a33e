/*
 * Posts an empty body to a path on m.facebook.com with the caller's cookie and the headers from
 * BaseContent. On HTTP 200 the response body is read into a buffer, but nothing is added to the
 * returned list. A timeout is rethrown as a new SocketTimeoutException; any other failure is
 * swallowed and the empty list is returned.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Forward {
	private String response_content;
	private URL url;
	private String urlStr;
	private HttpURLConnection url_con;

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public String getResponse_content() {
		return response_content;
	}

	/**
	 * lcation is appended to the host string as is, so it must be a path that starts with a slash.
	 */
	public List<String> sendMyStatus(String lcation, String cookie)
			throws SocketTimeoutException {
		ArrayList<String> list = new ArrayList<String>();

		try {
			setUrlStr("https://m.facebook.com" + lcation);

			String param = "";
			byte[] postdata = param.getBytes();
			url = new URL(urlStr);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.addRequestProperty("Host", "m.facebook.com");
			url_con.addRequestProperty("User-Agent", BaseContent.User_Agent);
			url_con.addRequestProperty("Accept", BaseContent.Accept);
			url_con.addRequestProperty("Connection", "keep-alive");
			url_con.addRequestProperty("Cookie", cookie);
			url_con.setDoOutput(true);
			// Only the connect phase has a 30-second limit; no read timeout is set.
			url_con.setConnectTimeout(30 * 1000);
			url_con.getOutputStream().write(postdata);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			url_con.connect();
			switch (url_con.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				/** 读写缓存 */

				InputStream in = url_con.getInputStream();
				ByteBuffer buffer = ByteBuffer.allocate(1024 * 32);
				byte[] bff = new byte[1024];

				int len = in.read(bff);
				while (len > -1) {
					buffer.put(bff, 0, len);
					len = in.read(bff);
				}
				buffer.flip();
				byte[] data = new byte[buffer.limit()];
				buffer.get(data);
			}
		} catch (SocketTimeoutException e) {
			// The new exception drops the original message and cause, so callers only learn that a
			// timeout happened.
			throw new SocketTimeoutException();

		} catch (Exception e) {

		} finally {
			if (url_con != null) {
				url_con.disconnect();
			}
		}
		return list;
	}

}
