/*
 * Pulls friend status text out of the HTML of Facebook's mobile pages with regular expressions and
 * string searches, and decodes HTML entities. getFriendsStatus is the main path: it cuts out each
 * status block, turns it into newline-separated text and stores the result in the static list,
 * which FriendsStatusActivity reads through getListfriends. The other helpers pull single values,
 * such as a status, a link or a form id, from a page.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetFriendsStatus {
	/**
	 * Shared by all instances and replaced by each getFriendsStatus call; it is null until the
	 * first call.
	 */
	public static ArrayList<String> list = null;

	/**
	 * 
	 * @Title: ReplaceHtmlCode
	 * @Description: 清除HTML<>标签
	 * @param String
	 *            strSourceString 源字符串
	 * @return String
	 */
	public String ReplaceHtmlCode(String strSourceString) {
		// Removes a-tags and replaces small-tags with the marker "[||]", e.g. '<a
		// href="x">name</a> <small>now</small>' becomes "name [||]now[||]". Any exception gives an
		// empty string rather than the input.
		String htmlStr = strSourceString;
		String textStr = "";

		try {
			htmlStr = RegexHtmlCodeReplace(htmlStr, "a", "");
			htmlStr = RegexHtmlCodeReplace(htmlStr, "small", "[||]");
			textStr = htmlStr;
		} catch (Exception e) {
		}
		return textStr;// 返回文本字符串
	}

	/**
	 * 
	 * @Title: RegexHtmlCodeReplace
	 * @Description: 正则基本方法
	 * @param String
	 *            strSourceString 源字符串
	 * @param String
	 *            strTargetName 指定要取消标签的字符
	 * @param String
	 *            strReplaceValue 替换得值
	 * @return String
	 */
	public String RegexHtmlCodeReplace(String strSourceString,
			String strTargetName, String strReplaceValue) {
		String strRegexString = "";
		String strEndRegexString = "";
		// 如果有指定要取消字符，则将指定的追加到结束字符内
		if (!"".equals(strTargetName)) {
			// Both patterns are case-insensitive, and the opening pattern matches the tag with any
			// attributes; the replacement value goes in separately for each opening and each
			// closing tag.
			strRegexString = "<" + strTargetName + "[^>]*?" + ">";
			strEndRegexString = "<\\/" + strTargetName + ">";
		} else {
			// 如果没有，则说明是匹配所有元素html标签
			strRegexString = "<[^>]+>";
		}
		Pattern patternRegex = Pattern.compile(strRegexString,
				Pattern.CASE_INSENSITIVE);

		Matcher matcherRegex = patternRegex.matcher(strSourceString);
		// 用指定的元素内容替换掉匹配到得元素
		String strTemp = matcherRegex.replaceAll(strReplaceValue);
		patternRegex = Pattern.compile(strEndRegexString,
				Pattern.CASE_INSENSITIVE);
		matcherRegex = patternRegex.matcher(strTemp);
		return (matcherRegex.replaceAll(strReplaceValue));
	}

	public String getUserStatus(String contentArea) {
		String status = "";
		// Takes only the first block, from an anchor_fbid_ div to the first </small>. It puts a
		// newline where <small> began, then strips the other tags and &nbsp;. For example, '<div
		// id="anchor_fbid_1"><a>name</a> text<small>time</small>' becomes "name text\ntime".
		Pattern pt = Pattern.compile("<div id=\"anchor_fbid_.*?</small>");

		Matcher mt = pt.matcher(contentArea);
		if (mt.find()) {
			status = mt.group()
					.replaceAll("</a>", "")
					.replaceAll("<small>", "\n")
					.replaceAll("<.*?>","")
					.replaceAll("&nbsp;", "");
		}
		return decodeHtmlSpecialCharacter(status);
	}

	/**
	 * get url
	 */
	public String getFriendsStatusUrl(String contentArea) {
		String url = "";
		ArrayList<String> list = new ArrayList<String>();
		Pattern pt = Pattern.compile("accesskey=\"1\".*?accesskey=\"2\"");
		Pattern pt1 = Pattern.compile("<a href=.*?accesskey");
		Matcher mt = pt.matcher(contentArea);
		while (mt.find()) {
			url = mt.group();
			list.add(decodeHtmlSpecialCharacter(url));
		}
		// replace url
		Matcher mt1 = pt1.matcher(url);
		String friend_url = "";
		while (mt1.find()) {
			friend_url = mt1.group().replaceAll("<a href=\"", "").replaceAll(
					"\" accesskey", "");
		}
		// The returned value is the text from the first "/stories.php?" up to the first ">See
		// All", with the tag prefix and the quote before accesskey removed. If either marker is
		// missing, indexOf returns -1 and substring throws.
		int start = contentArea.indexOf("/stories.php?");
		int end = contentArea.indexOf(">See All");
		friend_url = contentArea.substring(start, end).replaceAll("<a href=\"", "").replaceAll("\" accesskey", "");
		return friend_url;
	}

	/****** translate url *****/
	public String decodeHtmlSpecialCharacter(String html) {
		// Like FriendsPage's version plus &#039;, but &amp; goes last, so "&amp;lt;" ends as "&lt;".
		return html.replaceAll("&copy;", "(C)").replaceAll("&reg;", "(R)")
				.replaceAll("&trade;", "(TM)").replaceAll("&quot;", "\"")
				.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll(
						"&nbsp;", " ").replaceAll("&#039;", "'").replaceAll("&amp;", "&");
	}

	public String getFormId(String contentArea) {
		// Keeps the last post_form_id match, and the replacements cut the attribute prefix and the
		// tail, e.g. 'post_form_id" value="abc" />' gives "abc"; no match gives an empty string.
		Pattern pt = Pattern.compile("post_form_id.*?/>");
		Matcher mt = pt.matcher(contentArea);
		String formId = "";
		while (mt.find()) {
			formId = mt.group().replaceAll("post_form_id\" value=\"", "")
					.replace("\" />", "");
		}
		return formId;
	}

	public void testString(String contentArea) {
		Pattern pt = Pattern
				.compile("<div class=\"nopad\".*?<div class=\"footer\">");
		Matcher mt = pt.matcher(contentArea);
		while (mt.find()) {
		}
	}

	public List<String> getFriendsStatus(String contentArea) {
		// Each call starts a new static list, so the results of earlier calls are replaced.
		list = new ArrayList<String>();
		list.add(BaseContent.userinfo);
		int i = 0, start = 0, end = 0;
		CharSequence str;
		// Each block runs from an anchor_fbid_ div up to, but not including, the next </small>,
		// and the next search starts at that end index. i is not changed inside the loop, so the
		// loop ends only when either marker is no longer found.
		while (i >= 0) {
			start = contentArea.indexOf("<div id=\"anchor_fbid_", end);
			end = contentArea.indexOf("</small>", start);
			if (start < 0 || end < 0)
				break;
			str = contentArea.subSequence(start, end);
			list.add(str.toString());
		}
		String temp = null;
		for (i = 0; i < list.size(); i++) {
			// Strips the div and link prefix up to refid=28, and turns closing anchors and
			// "&nbsp;<small>" into newlines. This gives "name\nstatus\ntime" for the activity to
			// split.
			temp = list.get(i).replaceAll("<div id.*?refid=28\">", "").replaceAll("</a>", "\n").replaceAll("&nbsp;<small>", "\n");
			list.set(i, decodeHtmlSpecialCharacter(temp));
		}
		return list;
	}
	/** 对网页包含?的特殊处理 **/
	public String decodeInterrogation(String html) {
		// Replaces every ASCII question mark with the ideographic full stop "。".
		return html.replaceAll("\\?", "。");
	}
	public static ArrayList<String> getListfriends() {
		return list;
	}
}
