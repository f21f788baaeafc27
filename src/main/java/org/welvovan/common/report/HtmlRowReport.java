/*
 * Renders report items as HTML elements. appendHtmlStyleText writes a complete element for any
 * HtmlStyleReport, and an HtmlRowReport is an li element whose body is each element from
 * getRowLinks, each followed by a space.
 */
package org.welvovan.common.report;

public abstract class HtmlRowReport implements HtmlStyleReport {
	
	public HtmlRowReport(String clss) {		
		this.clss = clss;
	}
	
	public void getText(StringBuilder str) {
		for (HtmlStyleReport htmlValue : getRowLinks()) {
			appendHtmlStyleText(str, htmlValue);			
			str.append(' ');
		}
	}
	
	public String getTag() {
		return "li";
	}
	
	public abstract HtmlStyleReport[] getRowLinks(); 
	
	public String clss;
	
	public String getStyleClass() {
		return clss;
	}
	
	public String getHref() {
		return null;
	}
	
	/**
	 * Leaves the tag open without '>' so callers can add attributes; the class attribute is
	 * written only for a non-null class.
	 */
	public static void appendTagAndClass(StringBuilder str, String tag, String clss) {
		
		str.append('<');			
		str.append(tag);			
		str.append(' ');			
		
		if (clss != null)
		{
			str.append(" class=\"");			
			str.append(clss);			
			str.append("\" ");			
		}		
	}
	
	public static void appendHtmlStyleText(StringBuilder str, HtmlStyleReport  value) {
		String href = value.getHref();
		String tag = value.getTag();

		appendTagAndClass(str, tag, value.getStyleClass());
		
		if (href != null)
		{
			str.append(" href=\"");			
			str.append(href);			
			str.append("\" ");			
		}
		
		str.append('>');
		
		// Example: a LinkReport with href "x.html", text "X" and class "c" yields <a  class="c"
		// href="x.html" >X</a>.
		value.getText(str);

		str.append("</");
		str.append(tag);
		str.append('>');
	}
	
}
