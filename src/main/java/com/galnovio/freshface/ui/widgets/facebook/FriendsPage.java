/*
 * Fetches friends' status pages from m.facebook.com with a session cookie. getFriend finds a link
 * in an already loaded page by its access keys, decodes the HTML entities in it and requests that
 * page, returning the raw text. getMyFriendsStatus requests a given path and hands the UTF-8 body
 * to GetFriendsStatus, which parses it into status strings and also keeps them in its static list.
 * Both methods use the shared url_con field, so one instance should not run two requests at once.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendsPage {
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
	 * get url
	 */
	public String getFriendsStatusUrl(String contentArea) {
		String url = "";
		String friend_url = "";
		// pt takes the text from access key 8 to access key 9, and only the last match is kept.
		// pt1 then takes the last href run inside it, and the replacements cut the tag prefix and
		// the quote, e.g. '<a href="/x.php?a=1" accesskey' gives "/x.php?a=1". If nothing matches,
		// the result is an empty string.
		Pattern pt = Pattern.compile("accesskey=\"8\".*?accesskey=\"9\"");
		Pattern pt1 = Pattern.compile("<a href=.*?accesskey");

		Matcher mt = pt.matcher(contentArea);
		while (mt.find()) {
			url = mt.group();
		}
		// replace url
		Matcher mt1 = pt1.matcher(url);
		while (mt1.find()) {
			friend_url = mt1.group().replaceAll("<a href=\"", "").replaceAll(
					"\" accesskey", "");
		}
		return friend_url;
	}

	/****** translate url *****/
	public String decodeHtmlSpecialCharacter(String html) {
		// Order matters. &amp; is decoded before &lt;, &gt; and &nbsp;, so "&amp;lt;" ends as "<".
		// "&amp;quot;" ends as "&quot;".
		return html.replaceAll("&copy;", "(C)").replaceAll("&reg;", "(R)")
				.replaceAll("&trade;", "(TM)").replaceAll("&quot;", "\"")
				.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll(
						"&gt;", ">").replaceAll("&nbsp;", " ");
	}

	/**
	 * Returns null on any failure, since the exception is swallowed and returnString is never set.
	 */
	public String getFriend(String page, String cookie) {
		String returnString = null;
		try {
			String param = "";
			byte[] postdata = param.getBytes();
			// The extracted href is still HTML-escaped, e.g. &amp; between query parameters, so it
			// is decoded before it becomes a URL.
			URL url = new URL("https://m.facebook.com"
					+ decodeHtmlSpecialCharacter(getFriendsStatusUrl(page)));
			url_con = (HttpURLConnection) url
					.openConnection();
			url_con.setRequestMethod("GET");
			url_con.addRequestProperty("Host", "m.facebook.com");
			url_con.addRequestProperty("Connection", "keep-Alive");
			url_con.addRequestProperty("Cookie", cookie);
			url_con.setDoOutput(true);
			url_con.getOutputStream().write(postdata);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			url_con.connect();
			StringBuffer resp = new StringBuffer(1024 * 10);
			InputStream in = url_con.getInputStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);

			while (true) {
				// readLine drops line breaks, so the result is the page with all of its lines
				// joined without separators.
				String temp = br.readLine();
				if (temp == null) {
					break;
				}
				resp.append(temp);
			}
			// Encodes with the platform default charset and decodes as UTF-8; the text comes
			// through unchanged because Android's default charset is UTF-8.
			returnString = new String(resp.toString().getBytes(), "UTF-8");
		} catch (Exception e) {
		} finally {
			if (url_con != null) {
				url_con.disconnect();
			}
		}
		return returnString;
	}

	public List<String> getMyFriendsStatus(String lcation, String cookie)
			throws SocketTimeoutException {
		ArrayList<String> list = new ArrayList<String>();

		try {
			setUrlStr(new StringBuilder("https://m.facebook.com").append(lcation)
					.toString());

			String param = "";
			byte[] postdata = param.getBytes();
			url = new URL(urlStr);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("GET");
			url_con.addRequestProperty("Host", "m.facebook.com");
			url_con.addRequestProperty("Connection", "keep-alive");
			url_con.addRequestProperty("Cookie", cookie);
			url_con.setDoOutput(true);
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
					// When the next chunk does not fit, a buffer of twice the capacity is made and
					// the bytes written so far are copied in, so bodies over 32 KB are kept whole.
					// For example, at position 32768 with a 1024-byte chunk, the new buffer holds
					// 65536 bytes, and its position stays 32768.
					if (buffer.remaining() < len) {
						buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.array(), 0, buffer.position());
					}
					buffer.put(bff, 0, len);
					len = in.read(bff);
				}
				// flip sets the limit to the number of bytes written, so data holds exactly the
				// body.
				buffer.flip();
				byte[] data = new byte[buffer.limit()];
				buffer.get(data);

				String resp = new String(data, "UTF-8");

				// getFriendsStatus also stores this list in GetFriendsStatus's static field, which
				// FriendsStatusActivity reads; any response other than 200 leaves the list empty.
				list = (ArrayList<String>) new GetFriendsStatus()
						.getFriendsStatus(resp);
			}
		} catch (SocketTimeoutException e) {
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
