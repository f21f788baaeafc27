package org.welvovan.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Sugar for working with relative and absolute links. It also lets you
 * read resources on the Internet as a stream or as a string.
 */
public final class GlobalLinksUtils {
	public static final String CHROME_USER_AGENT =  "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11";
	public static int TIMEOUT_CONNECTION = 20000;
	
	public static ArrayList<String> URLShorteningServices = new ArrayList<String>(){
		private static final long serialVersionUID = 1L;

		{
			add("http://0rz.tw");
			add("http://1link.in");
			add("http://1url.com");
			add("http://2.gp");
			add("http://2big.at");
			add("http://2pl.us");
			add("http://2tu.us");
			add("http://2ya.com");
			add("http://3.ly");
			add("http://4ms.me");
			add("http://4sq.com");
			add("http://4url.cc");
			add("http://6url.com");
			add("http://7.ly");
			add("http://307.to");
			add("http://a.gg");
			add("http://a.nf");
			add("http://a2a.me");
			add("http://aa.cx");
			add("http://abbrr.com");
			add("http://abcurl.net");
			add("http://ad.vu");
			add("http://adf.ly");
			add("http://adjix.com");
			add("http://afx.cc");
			add("http://all.fuseurl.com");
			add("http://alturl.com");
			add("http://amzn.to");
			add("http://apne.ws)");
			add("http://ar.gy");
			add("http://arst.ch");
			add("http://atu.ca");
			add("http://azc.cc");
			add("http://b23.ru");
			add("http://b2l.me");
			add("http://bacn.me");
			add("http://bcool.bz");
			add("http://binged.it");
			add("http://bit.ly");
			add("http://bizj.us");
			add("http://bloat.me");
			add("http://bloom.bg");
			add("http://bravo.ly");
			add("http://bsa.ly");
			add("http://budurl.com");
			add("http://canurl.com");
			add("http://chilp.it");
			add("http://chzb.gr");
			add("http://cl.lk");
			add("http://cl.ly");
			add("http://clck.ru");
			add("http://cli.gs");
			add("http://cliccami.info");
			add("http://clickthru.ca");
			add("http://clop.in");
			add("http://conta.cc");
			add("http://cort.as");
			add("http://cot.ag");
			add("http://crks.me");
			add("http://ctvr.us");
			add("http://cutt.us");
			add("http://dai.ly");
			add("http://decenturl.com");
			add("http://dfl8.me");
			add("http://digbig.com");
			add("http://digg.com");
			add("http://disq.us");
			add("http://dld.bz");
			add("http://dlvr.it");
			add("http://do.my");
			add("http://doiop.com");
			add("http://dopen.us");
			add("http://easyuri.com");
			add("http://easyurl.net");
			add("http://eepurl.com");
			add("http://eweri.com");
			add("http://fa.by");
			add("http://fav.me");
			add("http://fb.me");
			add("http://fbshare.me");
			add("http://ff.im");
			add("http://fff.to");
			add("http://fire.to");
			add("http://firsturl.de");
			add("http://firsturl.net");
			add("http://flic.kr");
			add("http://flq.us");
			add("http://fly2.ws");
			add("http://fon.gs");
			add("http://freak.to");
			add("http://fuseurl.com");
			add("http://fuzzy.to");
			add("http://fwd4.me");
			add("http://fwib.net");
			add("http://feedproxy.google.com");
			add("http://g.ro.lt");
			add("http://gizmo.do");
			add("http://gl.am");
			add("http://go.9nl.com");
			add("http://go.usa.gov");
			add("http://goo.gl");
			add("http://goshrink.com");
			add("http://gowat.ch");
			add("http://gurl.es");
			add("http://hex.io");
			add("http://hiderefer.com");
			add("http://hmm.ph");
			add("http://href.in");
			add("http://hsblinks.com");
			add("http://htxt.it");
			add("http://huff.to");
			add("http://hulu.com");
			add("http://hurl.me");
			add("http://hurl.ws");
			add("http://hnsl.mn");
			add("http://bkite.com");
			add("http://buk.me");
			add("http://burnurl.com");
			add("http://c-o.in");
			add("http://clickmeter.com");
			add("http://cuturl.com");
			add("http://dwarfurl.com");
			add("http://dy.fi");
			add("http://esyurl.com");
			add("http://ewerl.com");
			add("http://fa.b");
			add("http://fhurl.com");
			add("http://go2.me");
			add("http://go2cut.com");
			add("http://gri.ms");
			add("http://hellotxt.com");
			add("http://hover.com");
			add("http://hugeurl.com");
			add("http://hurl.it");
			add("http://icanhaz.com");
			add("http://idek.net");
			add("http://ilix.in");
			add("http://inreply.to");
			add("http://is.gd");
			add("http://iscool.net");
			add("http://iterasi.net");
			add("http://its.my");
			add("http://ix.lt");
			add("http://j.mp");
			add("http://jijr.com");
			add("http://jmp2.net");
			add("http://just.as");
			add("http://kissa.be");
			add("http://kl.am");
			add("http://klck.me");
			add("http://korta.nu");
			add("http://krunchd.com");
			add("http://l9k.net");
			add("http://lat.ms");
			add("http://liip.to");
			add("http://liltext.com");
			add("http://lin.cr");
			add("http://linkbee.com");
			add("http://linkbun.ch");
			add("http://liurl.cn");
			add("http://ln-s.net");
			add("http://ln-s.ru");
			add("http://lnk.gd");
			add("http://lnk.in");
			add("http://lnk.ms");
			add("http://lnkd.in");
			add("http://lnkurl.com");
			add("http://loopt.us");
			add("http://lru.jp");
			add("http://lt.tl");
			add("http://lurl.no");
			add("http://macte.ch");
			add("http://mash.to");
			add("http://merky.de");
			add("http://metamark.net");
			add("http://migre.me");
			add("http://minilien.com");
			add("http://miniurl.com");
			add("http://minurl.fr");
			add("http://mke.me");
			add("http://moby.to");
			add("http://moourl.com");
			add("http://mrte.ch");
			add("http://myloc.me");
			add("http://myurl.in");
			add("http://n.pr");
			add("http://nbc.co");
			add("http://nblo.gs");
			add("http://ne1.net");
			add("http://njx.me");
			add("http://nn.nf");
			add("http://not.my");
			add("http://notlong.com");
			add("http://nsfw.in");
			add("http://nutshellurl.com");
			add("http://nxy.in");
			add("http://nyti.ms");
			add("http://o-x.fr");
			add("http://oc1.us");
			add("http://om.ly");
			add("http://omf.gd");
			add("http://omoikane.net");
			add("http://on.cnn.com");
			add("http://on.mktw.net");
			add("http://orz.se");
			add("http://ow.ly");
			add("http://pd.am");
			add("http://pic.gd");
			add("http://ping.fm");
			add("http://piurl.com");
			add("http://pli.gs");
			add("http://pnt.me");
			add("http://politi.co");
			add("http://poprl.com");
			add("http://post.ly");
			add("http://posted.at");
			add("http://pp.gg");
			add("http://profile.to");
			add("http://ptiturl.com");
			add("http://pub.vitrue.com");
			add("http://qicute.com");
			add("http://qlnk.net");
			add("http://qte.me");
			add("http://qu.tc");
			add("http://quip-art.com");
			add("http://r.im");
			add("http://rb6.me");
			add("http://read.bi");
			add("http://readthis.ca");
			add("http://reallytinyurl.com");
			add("http://redir.ec");
			add("http://redirects.ca");
			add("http://redirx.com");
			add("http://retwt.me");
			add("http://ri.ms");
			add("http://rickroll.it");
			add("http://riz.gd");
			add("http://rsmonkey.com");
			add("http://rt.nu");
			add("http://ru.ly");
			add("http://rubyurl.com");
			add("http://rurl.org");
			add("http://rww.tw");
			add("http://s4c.in");
			add("http://s7y.us");
			add("http://safe.mn");
			add("http://sdut.us");
			add("http://shar.es");
			add("http://sharein.com");
			add("http://sharetabs.com");
			add("http://shink.de");
			add("http://shorl.com");
			add("http://short.ie");
			add("http://short.to");
			add("http://shortlinks.co.uk");
			add("http://shortna.me");
			add("http://shorturl.com");
			add("http://shoturl.us");
			add("http://shout.to");
			add("http://show.my");
			add("http://shrinkify.com");
			add("http://shrinkr.com");
			add("http://shrinkster.com");
			add("http://shrt.fr");
			add("http://shrt.st");
			add("http://shrten.com");
			add("http://shrunkin.com");
			add("http://shw.me");
			add("http://simurl.com");
			add("http://slate.me");
			add("http://smallr.com");
			add("http://smsh.me");
			add("http://smurl.name");
			add("http://sn.im");
			add("http://snipr.com");
			add("http://snipurl.com");
			add("http://snurl.com");
			add("http://sp2.ro");
			add("http://spedr.com");
			add("http://sqrl.it");
			add("http://srnk.net");
			add("http://srs.li");
			add("http://starturl.com");
			add("http://sturly.com");
			add("http://su.pr");
			add("http://surl.co.uk");
			add("http://surl.hu");
			add("http://t.co");
			add("http://t.lh.com");
			add("http://ta.gd");
			add("http://tbd.ly");
			add("http://tcrn.ch");
			add("http://tgr.me");
			add("http://tgr.ph");
			add("http://thrdl.es");
			add("http://ti.me");
			add("http://tighturl.com");
			add("http://tiniuri.com");
			add("http://tiny.cc");
			add("http://tiny.ly");
			add("http://tiny.pl");
			add("http://tiny123.com");
			add("http://tinyarro.ws");
			add("http://tinylink.in");
			add("http://tinytw.it");
			add("http://tinyuri.ca");
			add("http://tinyurl.com");
			add("http://tinyvid.io");
			add("http://tk.");
			add("http://tl.gd");
			add("http://tmi.me");
			add("http://tnij.org");
			add("http://tny.com");
			add("http://to.");
			add("http://to.ly");
			add("http://togoto.us");
			add("http://totc.us");
			add("http://toysr.us");
			add("http://tpm.ly");
			add("http://tr.im");
			add("http://tr.my");
			add("http://tra.kz");
			add("http://traceurl.com");
			add("http://trunc.it");
			add("http://turo.us");
			add("http://tweetburner.com");
			add("http://twhub.com");
			add("http://twirl.at");
			add("http://twit.ac");
			add("http://twitclicks.com");
			add("http://twitterpan.com");
			add("http://twitterurl.net");
			add("http://twitterurl.org");
			add("http://twitthis.com");
			add("http://twiturl.de");
			add("http://twurl.cc");
			add("http://twurl.nl");
			add("http://u.mavrev.com");
			add("http://u.nu");
			add("http://u6e.de");
			add("http://u76.org");
			add("http://ub0.cc");
			add("http://ulu.lu");
			add("http://updating.me");
			add("http://ur1.ca");
			add("http://url.az");
			add("http://url.co.uk");
			add("http://url.ie");
			add("http://url4.eu");
			add("http://url360.me");
			add("http://urlao.com");
			add("http://urlborg.com");
			add("http://urlbrief.com");
			add("http://urlcover.com");
			add("http://urlcut.com");
			add("http://urlenco.de");
			add("http://urlhawk.com");
			add("http://urli.nl");
			add("http://urlkiss.com");
			add("http://urlot.com");
			add("http://urlpire.com");
			add("http://urls.im");
			add("http://urlshorteningservicefortwitter.com");
			add("http://urlx.ie");
			add("http://urlx.org");
			add("http://urlzen.com");
			add("http://usat.ly");
			add("http://use.my");
			add("http://vb.ly");
			add("http://vgn.am");
			add("http://virl.com");
			add("http://vl.am");
			add("http://w3t.org");
			add("http://w55.de");
			add("http://wapo.st");
			add("http://wapurl.co.uk");
			add("http://wipi.es");
			add("http://wp.me");
			add("http://x.se");
			add("http://x.vu");
			add("http://xaddr.com");
			add("http://xeeurl.com");
			add("http://xr.com");
			add("http://xrl.in");
			add("http://xrl.us");
			add("http://xurl.es");
			add("http://xurl.jp");
			add("http://xzb.cc");
			add("http://y.ahoo.it");
			add("http://yatuc.com");
			add("http://ye.pe");
			add("http://yep.it");
			add("http://yfrog.com");
			add("http://yhoo.it");
			add("http://yiyd.com");
			add("http://youtu.be");
			add("http://yuarel.com");
			add("http://yweb.com");
			add("http://z0p.de");
			add("http://zi.ma");
			add("http://zi.mu");
			add("http://zi.pe");
			add("http://zipmyurl.com");
			add("http://zud.me");
			add("http://zurl.ws");
			add("http://zz.gd");
			add("http://zzang.kr");
			add("http://\u203A.ws");
			add("http://\u2729.ws");
			add("http://\u273F.ws");
			add("http://\u2765.ws");
			add("http://\u2794.ws");
			add("http://\u279E.ws");
			add("http://\u27A1.ws");
			add("http://\u27A8.ws");
			add("http://\u27AF.ws");
			add("http://\u27B9.ws");
			add("http://\u27BD.ws");
		}
	};
	/**
	 * Interface to handle stream for special modes, such as using queries and headers for connection.
	 */
	public static interface OnStreamContentListener
	{
		/**
		 * Sets up special connection queries, such as HTTP "User-Agent" or "text / html" - to get only HTML code.
		 * @param inst - the connection of connection to a resource for which you want to adjust the queries before they can be used by the program.
		 */
		void setRequests(URLConnection inst);
		/**
		 * You need to check the data type of a resource being accessed to error handling. If the result of a resource is not expected, then null is returned.
		 * For example, if you expect to receive an HTML page but receiving the response in gif-format.
		 * @param contentType - received its resource type and described sets its encoding.
		 * @return <b>true</b> If the result of the resource response is expected, otherwise it returns <b>false</b>
		 */
		boolean correctContentType(String contentType);
	}
	
	public static final OnStreamContentListener onTextContentTypelistener = new OnStreamContentListener() {
		@Override
		public void setRequests(URLConnection inst) {}
		@Override
		public boolean correctContentType(String contentType) {
			// Accepts any "text/..." or "application/..." type, for example JSON or XML as well as
			// HTML. A missing content type is rejected.
			return contentType!=null && (contentType.startsWith("text") || contentType.startsWith("application"));
		}};

	
	/**
	 * Encodes URL and replaces PATH, some incorrect characters, and the characters Space and WhiteSpace to their Code.
	 * @param link to be encoded
	 * @return encoded URL
	 */
	public static String getEncodeUrl(String link){
		String result = link;
			// A '%' is taken to mean the link is already encoded, and it is then left alone.
			if(!link.contains("%")){
				try {
					URL url = new URL(link);
					// The multi-argument URI constructor quotes characters that are illegal in
					// each component. toASCIIString then percent-encodes non-ASCII characters as
					// well.
					URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
					result = uri.toASCIIString();
				} catch (Exception e) {e.printStackTrace(); }
			} 
		return result;
	}
	
	/**
	 * Percent-escapes every path segment of an absolute or host-relative URL and leaves the query
	 * and fragment as they are. Input that already holds a '%' is taken as encoded and returned
	 * unchanged, so segments are not escaped twice.
	 */
	public static String getURLPathEscape(String u) throws UnsupportedEncodingException{
		StringBuilder result;
		String path;
		boolean isend;
		int i1, i2, last, start;
		if(!u.contains("%")){
			start = 0;
			// Skips past the scheme's "//" so the first '/' found after it is the one that starts
			// the path, not the one inside "//".
			if((i1 = u.indexOf("//")) >=0) start = i1+2;
			// With no path, or a path that is only a trailing '/', there is nothing to escape and
			// the input is returned as is.
			if((start = u.indexOf('/', start))>=0 && start != u.length()-1){
				i1 = u.lastIndexOf('?');
				i2 = u.lastIndexOf('#');
				if(i1>=0 && i2>=0) last = Math.min(i1,i2);
				else if(i1>=0) last = i1;
				else if(i2>=0) last = i2;
				else last = u.length();
				result = new StringBuilder(u.substring(0, start+1));
				i1 = start;
				// Each pass encodes the text between two slashes. The slashes themselves are
				// appended literally, so they survive encoding.
				while(i1>=0 && i1<last){
					i2 = u.indexOf('/', i1+1);
					isend = i2<0 || i2>=last;
					if(isend) path = u.substring(i1+1, last);
					else path = u.substring(i1+1, i2);
					result.append(URLEncoder.encode(path,"utf-8").replace("+", "%20"));
					if(!isend) result.append('/');
					i1 = i2;
				}
				// Re-attaches the untouched query and fragment after the encoded path.
				if(last != u.length()) result.append(u.substring(last));
				u = result.toString();
			}
		}
		return u;
	}
	
	/**
	 * Gets the absolute link to a resource within the same site
	 * @param link - address of some relative or absolute site resources
	 * @param host - an absolute address to the site resource
	 * @return the absolute address of the resource on your site
	 */
	public static String getAbsolutLink(String link, String host){
		String result;
		// A null link or host gives null rather than an exception.
		if(link==null || host==null) return null;
		result = link;
		if(!result.startsWith("http")){
			if(result.length()==0 || !(result.charAt(0) == '/')) result = "/" + result;
			result = delPathSlash(host) + result;
		}
		result = result.trim();
		return result;
	}
	
	/**
	 * Gets the absolute URI resource based on the base URI.
	 * @param baseLink current page URL
	 * @param link a relative URL concerning the baseLink
	 * @return the absolute URL of the resource
	 */
	public static String getAbsolutTrueUrl(String baseLink, String link){
		String result;
		int i;
		result = link;
		// Links that already carry a scheme, or that start with "javascript", are returned
		// untouched.
		if(result.contains("://") || result.startsWith("javascript")) return result;
		if(result.startsWith("//")) result = getUrlScheme(baseLink) + result;
		else if(result.startsWith("/")) result = delPathSlash(getUrlHost(baseLink)) + result;
		else if(result.startsWith("?")){
			result = baseLink;
			if((i = result.lastIndexOf('?'))>=0) result = result.substring(0, i);
			result += link;
		} else if(result.startsWith("#")){
			result = baseLink;
			if((i = result.lastIndexOf('#'))>=0) result = result.substring(0, i);
			result += link;
		}
		else if(link.length()==0) result = baseLink;
			else result = addPathSlash( getDirName(baseLink) ) + result;
		return result;
	}

	/**
	 * Gets the name of the page opens from the URL, and so he can take the name of his folders or domains
	 * @param link - the address of site resources
	 * @param cutQueries - if at the end of the address is the queries, you can how they remove, as separate
	 * @return general name of the document or the name of the folder in the last recent past
	 */
	public static String getPageName(String link, boolean cutQueries){
		String s, ss;
		int i,y;
		s = link.trim();
		if(s.endsWith("/"))
			s = s.substring(0, s.length()-1);
		i = -1;
		if(cutQueries){
			i = link.indexOf('?');
		}
		if(i<0) i = s.length();
		y = s.lastIndexOf('/',i)+1;
		if(y<0) y=0;
		ss = s.substring(y,i);
		return ss;
	}
	
	/**
	 * Gets the name of the page opens from the URL, and so he can take the name of his folders or domains - without cutting requests.
	 * @param link - the address of site resources
	 * @return general name of the document or the name of the folder in the last recent past
	 */
	public static String getPageName(String link){
		return getPageName(link, false);
	}

	/**
	 * Cut the name of the last reached after the site.
	 * @param link - page address
	 * @return the address of the current section in which the resource is located
	 */
	public static String getDirName(String link) {
		String sResult;
		sResult = link;
		if(!sResult.endsWith("/")){
			int i = sResult.lastIndexOf("/");
			sResult = sResult.substring(0, i+1);
		}
		return sResult;
	}
	
	/**
	 * Some of the characters in the URI, which is the path, must be replaced by the transfer method.
	 * @param save_perc - It is used when there is % in the URI, and it should remain as is.
	 * @param url - the address of which will be used for the change.
	 * @return edited URL
	 */
	public static String encodeURLPath(boolean save_perc, String url){
		String result;
		result = url;
		// The replacements below are literal text substitutions on the whole string, query
		// included.
		if(save_perc) result = result.replace("%", "%25"); //First make a percentage, otherwise another encoding percentage too will be encoded
		result = result.replace("[", "%5B");
		result = result.replace("]", "%5D");
		result = result.replace(" ", "%20");
		return result; 
	}
	
	/**
	 * Return to full URL, if a shortened link has been received before.
	 * @param url to a shortened link
	 * @param allowRecurs If the link to be continued be the shortened link? Allow recursive calls of this method?
	 * @return the full URL corresponding to a shortened link, or the given URL if no redirect target was received
	 * @throws IOException
	 */
	public static String getUrlExpand(String url, boolean allowRecurs) throws IOException
	{
		String sResultString = url;
		if (!isShortUrl(sResultString)) return sResultString;
		URL oURL = new URL(sResultString);
		HttpURLConnection oConnection = (HttpURLConnection)oURL.openConnection();
		// Redirects must not be followed here, or the Location header of the shortener's reply
		// would never be seen.
		oConnection.setInstanceFollowRedirects(false);
		oConnection.connect();
		String sLocation = oConnection.getHeaderField("Location");
		oConnection.disconnect();
		// Without a Location header the response was not a redirect, and the input URL is
		// returned.
		if(sLocation != null){
			// Recursion continues only while each target is itself on the shortener list. It stops
			// at the first target that is not.
			if(allowRecurs && isShortUrl(sLocation)) sResultString = getUrlExpand(sLocation, allowRecurs);
			else sResultString = sLocation;
		}
		return sResultString;
	}
	
	/**
	 * Determines is the URL short
	 * @param uri - address to be checked
	 * @return YES if the address is a shortened link
	 */
	public static boolean isShortUrl(String uri) {
		boolean result;
		if(uri.startsWith("https://")) uri = "http://" + uri.substring(8);
		else if(!uri.equals("") && !uri.startsWith("http://")) uri = "http://" + uri;
		result = false;
		for(String surl : URLShorteningServices){
			// This is a plain prefix match against each entry, in list order, and stops at the
			// first hit.
			if(uri.startsWith(surl)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gets the scheme - http, https, ftp, ... of the link.
	 * @param url examined link
	 * @return scheme of the link
	 */
	public static String getUrlScheme(String url){
		int i = url.indexOf("//");
		return i<0? "" : url.substring(0, i);
	}
	
	/**
	 * Gets the scheme and host part of the address of a resource
	 * @param url - address of the resource
	 * @return <b>null</b> if the address has no "://" scheme separator
	 */
	public static String getUrlHost(String url){
		int i = url.indexOf("://");
		String result = null;
		if(i<0) result = null;
		else{
			result = url;
			i+=3;
			int j = url.indexOf("/", i);
			if(j>=0)
				result = url.substring(0, j);
		}
		return result;
	}

	/* Adds a trailing slash (/) if there is none */
	public static String addPathSlash(String dir){
		String result;
		result = dir.trim();
		if(!result.endsWith("/")) result = result + "/";
		return result;
	}
	
	/* Remove end of a slash (/) */
	public static String delPathSlash(String dir){
		String result;
		result = dir.trim();
		if( result.endsWith("/")) result = result.substring(0, result.length()-1);
		return result;
	}
	
	/* Extracts the trailing path segments up to the given depth. */
	public static String getPathDeepBy(String dir, int deep){
		String result,substr;
		int start,end,count;
		start = dir.lastIndexOf("/");
		count = 0;
		result = dir.substring(start);
		end = start;
		while(count<deep && end>=0){
			end = dir.lastIndexOf("/",end-1);
			// The loop stops early when there are fewer segments than requested.
			if(end<0) break;
			substr = dir.substring(end,start);
			result = substr + result;
			start = end;
			count++;
		}
		return result;
	}

	// Gets an input buffer to a given resource.
	public static InputStream getStreamFromUri(String uri, OnStreamContentListener listener)
	{
		try {
			URL urlObj = new URL(uri);
			InputStream inputBufferStream = null;
			URLConnection uc = urlObj.openConnection();
			if( uc != null ) {
				uc.setReadTimeout(TIMEOUT_CONNECTION);
				uc.setConnectTimeout(TIMEOUT_CONNECTION);
				// This is a static setting, so it changes redirect handling for every
				// HttpURLConnection in the JVM, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				// The default headers are set before the listener runs, so setRequests can
				// override them.
				uc.setRequestProperty("User-Agent", CHROME_USER_AGENT);
				// Advertising gzip and deflate obliges the reader to unwrap the body, which
				// getInputEncoding does.
				uc.setRequestProperty("Accept-Encoding", "gzip, deflate");
				if(listener != null){
					listener.setRequests(uc);
				}
				// Reading the content type opens the connection, so all request properties must
				// already be set at this point. A rejected type yields null rather than a stream.
				if(listener == null || listener.correctContentType(uc.getContentType())){
					inputBufferStream = getInputEncoding(uc);
				}
			}
			// The result is null when openConnection returned null or the listener rejected the
			// type. I/O and URL errors also end in null.
			return inputBufferStream;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gets all information from the resource by URL into the string .
	 * @param uri - The address of the resource whose content you want to read
	 * @return the contents from a special resource
	 */
	public static String getStringFromUri(String uri){
		String result = null;
		InputStream inS = null; 
		
		// Only a null stream leads to a second attempt. Any exception ends the loop after the
		// first failure, and null is returned.
		for(int i = 0; i <2; i++){
			try {
				inS = getStreamFromUri(uri, onTextContentTypelistener);
				if(inS == null) continue;
				StringBuilder str = new StringBuilder();
				char[] buff = new char[512];
				// The bytes are decoded with the platform default charset. The charset named in
				// the response's content type is not used.
				BufferedReader br = new BufferedReader(new InputStreamReader(inS));
				int n;
				while((n = br.read(buff))>=0){
					str.append(buff,0,n);
				}
				br.close();
				result = str.toString();
				break;
			} catch (MalformedURLException e) {
				System.out.println("Error! Can't download url: " + uri);
				e.printStackTrace();
				break;
			} catch (IOException e) {
				System.out.println("Error! Can't download url: " + uri);
				e.printStackTrace();
				break;
			}
		}
		return result;
	}
	
	public static InputStream getInputEncoding(URLConnection uc) throws IOException{
		InputStream is;
		String encoding = uc.getContentEncoding();
		// The content encoding is compared ignoring case. Any value other than gzip or deflate
		// returns the raw stream.
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) { //$NON-NLS-1$
			is = new GZIPInputStream(uc.getInputStream());
		} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) { //$NON-NLS-1$
			is = new InflaterInputStream(uc.getInputStream(), new Inflater(true));
		} else {
			is = uc.getInputStream();
		}
		return is;
	}
	
	public static boolean isHostUrl(String uri){
		String u = uri.replace("http://", "").trim();
		int pos = (u.indexOf("/"));
		return pos<0 || pos==u.length()-1;
	}
}
