/*
 * A LinkReport rendered as a span with no href, so only the class and the text appear.
 */
package org.welvovan.common.report;

public class TextReport extends LinkReport {

	public TextReport(String text, String clss) {
		super(null, text, clss);
	}
	
	@Override
	public String getTag() {
		return "span";
	}

}
