/*
 * Assembles an HTML page from a title, an optional date, sections of rows and an optional bottom
 * text, and can write it to a file. generateReport emits the header, a style block, the title and
 * date, each non-empty section as a title followed by a list, then the bottom and closing tags.
 * saveReport writes that string through a FileWriter.
 */
package org.welvovan.common.report;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;

public class ReportMaker {

	public static class StyleReport {
		public StyleReport(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String name;
		public String value;
		
		/**
		 * Example: name " div_title_section " with value "color:red" gives ".div_title_section
		 * {color:red}"; only the name is trimmed.
		 */
		public void getStyle(StringBuilder str) {
			str.append('.');
			str.append(name.trim());
			str.append(" {");
			str.append(value);
			str.append("}");
		}
	}
	
	final ArrayList<StyleReport> styles = new ArrayList<ReportMaker.StyleReport>();
	
	public ReportMaker() {
		// Both constructors register the two section styles, so the style block starts with those
		// two rules, which are empty by default.
		initStyles();
	}
	
	public ReportMaker(String titleText) {
		// Only this constructor sets title, and TITLE_CLASS is null, so the title span has no
		// class attribute.
		title = new TextReport(titleText, TITLE_CLASS);
		initStyles();
	}

	final String  HTML_HEADER1 = "<!DOCTYPE html>\n" +
			"<html xmlns=\"http://www.w3.org/1999/xhtml\" >" +
			"<head>" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
	
	final String  HTML_HEADER2 = "</head>" +
			"<body>";
	
	final String  HTML_BOTTOM = "<br/>" +
			"</body>" +
			"</html>";


	public static class SectionReport {
		public final ArrayList<HtmlStyleReport> rows = new ArrayList<HtmlStyleReport>();
		public TextReport title;
		public SectionReport(String titleText, String titleClass) {
			title = new TextReport(titleText, titleClass);		
		}		
	}
	
	private static final String STYLE_DIV_TITLE_SECTION  = "div_title_section";
	private static final String STYLE_DIV_BOOTOM_SECTION = "div_bootom_section";
	static final String TITLE_CLASS = null;
	
	final StyleReport titleSectionStyle  = new StyleReport(STYLE_DIV_TITLE_SECTION,"");
	final StyleReport bottomSectionStyle = new StyleReport(STYLE_DIV_BOOTOM_SECTION,"");
	
	private void initStyles() {
		styles.add(titleSectionStyle);
		styles.add(bottomSectionStyle);
	}
	
	public String generateReport(SectionReport date, ArrayList<SectionReport> sections) {
		StringBuilder str = new StringBuilder();
				
		str.append(HTML_HEADER1);
		
		if (styles.size() > 0)
		{
			str.append("<style>");
			
			for (StyleReport style: styles)
			{
				style.getStyle(str);
				str.append('\n');
			}
			str.append("</style>");
		}

		str.append(HTML_HEADER2);
		
		if (title != null) {
			HtmlRowReport.appendTagAndClass(str, "div", titleSectionStyle==null?null:titleSectionStyle.name);
			HtmlRowReport.appendHtmlStyleText(str, title);
			str.append("</div>");
			
			// The date is written only when a title exists, from the date section's title; its
			// rows are not rendered.
			if (date != null) {
				str.append("<div style=\"text-align:right;\">");
				HtmlRowReport.appendHtmlStyleText(str, date.title);
				str.append("</div>");
			}
		}
		


		for (int i = 0; i < sections.size(); i++) {
			SectionReport sect = sections.get(i);
			
			// A section without rows is skipped entirely, including its title.
			if (sect.rows.size() == 0) continue;
			
			HtmlRowReport.appendHtmlStyleText(str, sect.title);
			
			str.append("<ul>");
			
			for (int j = 0; j< sect.rows.size(); j++) {
				HtmlStyleReport row = sect.rows.get(j);				
				// Rows go directly inside the ul, so rows that render as li elements, such as
				// HtmlRowReport, form the list items.
				HtmlRowReport.appendHtmlStyleText(str, row);			
			}
			str.append("</ul>");
		}
		
		if (bottom != null ) {
			HtmlRowReport.appendTagAndClass(str, "div", bottomSectionStyle==null?null:bottomSectionStyle.name);
			HtmlRowReport.appendHtmlStyleText(str, bottom);
			str.append("</div>");
		}
		
		str.append(HTML_BOTTOM);

		return str.toString();
	}
	
	TextReport title;
	TextReport bottom;

	public boolean saveReport(ArrayList<SectionReport> sections, String fn) {
		return saveReport(null, sections, fn);
	}	
	
	public boolean saveReport(SectionReport date, ArrayList<SectionReport> sections, String fn) {
		FileWriter fhT = null; 
		try {
			// Returns true after the write and false after printing an IOException; the writer is
			// closed in finally either way.
			fhT = new FileWriter(fn);
			fhT.write(generateReport(date, sections));
			
			return true;
		} catch (IOException e ) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(fhT);
		}
		
		return false;
	}
	
}
