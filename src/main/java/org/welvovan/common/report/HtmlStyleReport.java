/*
 * Describes one HTML element: its tag, class, optional href, and text written into a builder.
 */
package org.welvovan.common.report;

public interface HtmlStyleReport {
	String getHref();
	void getText(StringBuilder str);
	String getStyleClass();
	String getTag();
}
