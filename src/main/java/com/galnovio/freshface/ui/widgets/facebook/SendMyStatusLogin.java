/*
 * Logs in over HTTPS with an email and password and, on success, immediately posts a status using
 * that login's session. The login reply picks the branch. A 302 carries the session cookies and
 * redirect target, which go straight to SendMyStatus. A 200 means the login page came back, so a
 * credentials error is reported. The returned list holds only error messages, and MyStatusActivity
 * treats an empty list as success. Both getInstance and doLogin are synchronized, so concurrent
 * posts run one at a time on the shared instance.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SendMyStatusLogin {
	private static SendMyStatusLogin login = null;
	/**
	 * Replaced on every doLogin call and returned as that call's error list.
	 */
	public ArrayList<String> list;
	private String urlStr;
	private URL url;
	private HttpsURLConnection url_con;
	private String response_content;

	public static synchronized SendMyStatusLogin getInstance() {
		if (login == null) {
			login = new SendMyStatusLogin();
		}
		return login;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public String getResponse_content() {
		return response_content;
	}

	public synchronized List<String> doLogin(String email, String password, String status)
			throws SocketTimeoutException {
		setUrlStr("https://login.facebook.com/login.php?m&next=http%3A%2F%2Fm.facebook.com%2Fhome.php%3Fl3441706f");
		list = new ArrayList<String>();
		try {
			// String.valueOf turns a null email or password into the text "null" before encoding.
			String param = "email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")
					+ "&pass=" + URLEncoder.encode(String.valueOf(password), "UTF-8")
					+ "&login=%E7%99%BB%E5%BD%95";

			byte[] postdata = param.getBytes();
			url = new URL(urlStr);
			url_con = (HttpsURLConnection) url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.addRequestProperty("Host", "login.facebook.com");
			url_con.addRequestProperty("User-Agent", BaseContent.User_Agent);
			url_con.addRequestProperty("Connection", "close");
			url_con.addRequestProperty("Content-Type", BaseContent.Content_Type);
			// Uses the byte length of the encoded body that is written below.
			url_con.addRequestProperty("Content-Length", postdata.length + "");
			url_con.setDoInput(true);
			url_con.setDoOutput(true);
			OutputStream out = url_con.getOutputStream();
			out.write(postdata);
			out.flush();
			out.close();
			url_con.connect();
			int code = url_con.getResponseCode();
			switch (code) {
			// Cookies are joined as "; a=1; b=2" and passed with the Location target to
			// SendMyStatus. The friends list it returns is not added here, so this path reports no
			// errors.
			case HttpsURLConnection.HTTP_MOVED_TEMP:
				String locaString = url_con.getHeaderField("Location");
				Map<String, List<String>> map = url_con.getHeaderFields();
				List<String> Cookie = map.get("set-cookie");
				Iterator<String> it = Cookie.iterator();
				StringBuffer setcookies = new StringBuffer();
				while (it.hasNext()) {
					setcookies.append("; " + it.next());
				}
				SendMyStatus.getInstance().sendMyStatus(locaString,setcookies.toString(),status);
				break;
			case HttpsURLConnection.HTTP_OK:
				// Marks that no status can be sent, then reports the credentials error.
				GetIndexPage.canSendStatus=false;
				list.add("Username or password error, " + "please try again.");
				break;
			}
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException();
		} catch (Exception e) {
			// Any other exception becomes a network error message, so the caller gets a non-empty
			// list and shows it.
			list.add("Unable to get network address. " + "please try again later");
		}finally {
			if (url_con != null) {
				url_con.disconnect();
			}
		}
		return list;
	}
}
