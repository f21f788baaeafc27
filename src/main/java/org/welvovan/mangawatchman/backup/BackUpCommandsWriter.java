package org.welvovan.mangawatchman.backup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

/**
 * Writes a .backup2 file: a header line, then records, each a "[name]" line followed by one line
 * per value. A value line is "s key=value" for a string or "b key=1" / "b key=0" for a boolean,
 * with the value URL-encoded so any text fits on one line; "n key" stands for a null string.
 * BackUpClass reads it back.
 */
public class BackUpCommandsWriter {
	public static final String HEADER = "#MangaWatcher backup 2";
	public static final char TYPE_STRING = 's';
	public static final char TYPE_BOOLEAN = 'b';
	public static final char TYPE_NULL = 'n';

	final Writer writer;

	public BackUpCommandsWriter(String fileName) throws IOException {
		File file = new File(fileName);
		File parent = file.getParentFile();
		// Creates a missing backup directory. An existing file of that name is overwritten.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		writer.write(HEADER);
		writer.write('\n');
	}

	public void begin(String recordName) throws IOException {
		// Record names are written as they are and must not contain a newline or "]".
		writer.write("[" + recordName + "]\n");
	}

	public void writeValue(String key, String value) throws IOException {
		if (value == null) {
			writer.write(TYPE_NULL + " " + key + "\n");
		} else {
			// Keys are written unencoded, so they must not hold '=' or a newline. URLEncoder turns
			// a space into '+' and a newline into %0A, and URLDecoder reverses both.
			writer.write(TYPE_STRING + " " + key + "=" + URLEncoder.encode(value, "UTF-8") + "\n");
		}
	}

	public void writeValue(String key, boolean value) throws IOException {
		writer.write(TYPE_BOOLEAN + " " + key + "=" + (value ? "1" : "0") + "\n");
	}

	public void close() throws IOException {
		writer.close();
	}
}
