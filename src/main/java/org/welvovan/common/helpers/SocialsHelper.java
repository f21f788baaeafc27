/*
 * Fetches share or like counts for a URL from several social service endpoints and adds them
 * together. Each getter puts the UTF-8 encoded URL into the request, reads the response as text,
 * finds a fixed marker and parses the text between that marker and a terminator as an int. A
 * missing response, a missing marker or an empty span leaves that service at 0, and the number is
 * parsed by getIntDef with default 0. The two summing methods therefore add whatever each service
 * gave.
 */
package org.welvovan.common.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalTypeUtils;

public class SocialsHelper {
	static final String TWITT_COUNT = "http://urls.api.twitter.com/1/urls/count.json?url=";
	private static final String RESP_TWITT_COUNT = "\"count\":";
	
	private static final String RESP_JSON_END = "}";
	private static final String RESP_JSON_NEXT = ",";
	
	static final String FB_LIKES_COUNT = "http://graph.facebook.com/";
	private static final String RESP_FB_LIKES_COUNT = "\"shares\":";
	
	static final String VK_SHARES_COUNT = "http://vk.com/share.php?act=count&index=1&url=";
	private static final String RESP_VK_COUNT = "VK.Share.count(1,";
	private static final String RESP_VK_COUNT_END = ")";
	
	static final String GPLUS_COUNT = "https://plusone.google.com/u/0/_/+1/fastbutton?count=true&url=";
	private static final String RESP_GPLUS_COUNT = "<div id=\"aggregateCount\" class=\"V1\">";
	private static final String RESP_GPLUS_COUNT_END = "</div>";

	/**
	 * For example, in {"count":42,"url":"..."} the scan starts after the marker, the comma
	 * precedes the brace, so "42" is parsed.
	 */
	public static int getTwittCount(String url) {
		int result = 0;
		try {
			
			String resp = GlobalLinksUtils.getStringFromUri(TWITT_COUNT+URLEncoder.encode(url, "utf-8"));
			if(resp!=null){
				int i = resp.indexOf(RESP_TWITT_COUNT);
				if(i>=0){
					i = i+RESP_TWITT_COUNT.length();
					int end = resp.indexOf(RESP_JSON_NEXT, i);
					int end2 = resp.indexOf(RESP_JSON_END, i);
					// indexOf returns -1 when absent, hence the >0 tests. When only the comma is
					// found, end keeps its index.
					if(end>0 && end2>0) end = Math.min(end, end2);
					else if(end2>0){
						end = end2;
					}
					if(end>i){
						String twitts = resp.substring(i, end);
						result = GlobalTypeUtils.getIntDef(twitts.trim(), 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same parsing as getTwittCount with a shares marker; the encoded URL is appended directly to
	 * the base path.
	 */
	public static int getFacebookLikesCount(String url) {
		int result = 0;
		try {
			
			String resp = GlobalLinksUtils.getStringFromUri(FB_LIKES_COUNT+URLEncoder.encode(url, "utf-8"));
			if(resp!=null){
				int i = resp.indexOf(RESP_FB_LIKES_COUNT);
				if(i>=0){
					i = i+RESP_FB_LIKES_COUNT.length();
					int end = resp.indexOf(RESP_JSON_NEXT, i);
					int end2 = resp.indexOf(RESP_JSON_END, i);
					if(end>0 && end2>0) end = Math.min(end, end2);
					else if(end2>0){
						end = end2;
					}
					if(end>i){
						String twitts = resp.substring(i, end);
						result = GlobalTypeUtils.getIntDef(twitts.trim(), 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The reply is call-like text, so the number runs up to the closing parenthesis:
	 * "VK.Share.count(1, 17);" gives " 17", trimmed to 17.
	 */
	public static int getVKSharesCount(String url) {
		int result = 0;
		try {
			String resp = GlobalLinksUtils.getStringFromUri(VK_SHARES_COUNT+URLEncoder.encode(url, "utf-8"));
			if(resp!=null){
				int i = resp.indexOf(RESP_VK_COUNT);
				if(i>=0){
					i = i+RESP_VK_COUNT.length();
					int end = resp.indexOf(RESP_VK_COUNT_END, i);
					if(end>i){
						String twitts = resp.substring(i, end);
						result = GlobalTypeUtils.getIntDef(twitts.trim(), 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static int getGooglePlusCount(String url) {
		int result = 0;
		try {
			String resp = GlobalLinksUtils.getStringFromUri(GPLUS_COUNT+URLEncoder.encode(url, "utf-8"));
			if(resp!=null){
				int i = resp.indexOf(RESP_GPLUS_COUNT);
				if(i>=0){
					i = i+RESP_GPLUS_COUNT.length();
					int end = resp.indexOf(RESP_GPLUS_COUNT_END, i);
					if(end>i){
						String twitts = resp.substring(i, end);
						// Spaces are removed so a grouped count such as "1 234" parses as 1234.
						result = GlobalTypeUtils.getIntDef(twitts.replace(" ", "").trim(), 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static int getSocialsCount(String url){
		if (url == null) return 0;
		if (!url.startsWith("http"))
			url = "http://" + url;

		return getTwittCount(url) + getFacebookLikesCount(url)
				+ getGooglePlusCount(url);
	}
	
	public static int getRussianSocialsCount(String url){
		if (url == null) return 0;
		if (!url.startsWith("http"))
			url = "http://" + url;

		return getTwittCount(url) + getFacebookLikesCount(url)
				+ getVKSharesCount(url) + getGooglePlusCount(url);
	}
}
