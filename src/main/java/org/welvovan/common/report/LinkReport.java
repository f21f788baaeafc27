/*
 * An "a" element whose href, text and class are fixed at construction; getText appends the text
 * unchanged.
 */
package org.welvovan.common.report;

public class LinkReport implements HtmlStyleReport {
	
	public LinkReport(String link, String text, String clss) {
		this.link = link;
		this.text = text;
		this.clss = clss;
	}
	
	public String getTag() {
		return "a";
	}
	
	
	final String link;
	final String text;
	final String clss;

	public String getHref() {
		return link;
	}
	
	@Override
	public String getStyleClass() {
		return clss;
	}
	
	@Override
	public void getText(StringBuilder str) {
		str.append(text);
	}

}
