/*
 * Provides file-system helpers: name checks and cleanup, directory creation and recursive
 * deletion, stream and file copying with optional progress, moving, and small text reads and
 * writes. copyFile is the core of copying; move reuses it per file and deletes each source only
 * after its copy succeeds, recursing into folders. All streams opened here are closed through
 * closeQuietly in finally blocks, except in getStringFromFile.
 */
package org.welvovan.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;

public class GlobalFilesUtils {

    /**
     * onStartFile gets the bare file name before a copy begins; onProgress gets bytes copied so
     * far and the total.
     */
    public static interface OnCopyProgressListener {
        public void onStartFile(String src);
        public void onProgress(long current, long max);
    }

    /**
     * Characters rejected by isValidName and replaced with '_' by createValidFileName.
     */
    private static final char[] ILLEGAL_CHARACTERS =
            { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', '\u201d', ':' };

	public static boolean isValidName(String value){
		boolean valid = true;
		for (char chRemove : ILLEGAL_CHARACTERS) {
			if (value.indexOf(chRemove) >= 0) {
				valid = false;
                break;
            }
		}
		return valid;
	}

    /**
     * Example: "a:b?c" becomes "a_b_c"; names without illegal characters are returned unchanged.
     */
    public static String createValidFileName(String value) {
        for (char chRemove : ILLEGAL_CHARACTERS) {
            if (value.indexOf(chRemove) >= 0) {
            	value = value.replace(chRemove, '_');
            }
		}
        return value;
    }

    public static void createDirIfNotExist(String cache_dir_path) {
        File cache_dir = new File(cache_dir_path);
        if (!cache_dir.exists()) {
            cache_dir.mkdirs();
        }
    }

    /**
     * Writes only when the path is not a directory and either rewrite is set or the file is
     * absent; each string is followed by "\n". Returns false when skipped or when writing throws.
     */
    public static boolean saveToFile(String filePath, ArrayList<String> strings, boolean rewrite){
		File f = new File(filePath);
		if( !f.isDirectory() && (rewrite || !f.exists()) ){
			FileWriter fw = null;
			try {
				fw = new FileWriter(f);
				for( String s : strings ){
					fw.write(s+"\n");
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				GlobalFilesUtils.closeQuietly(fw);
			}
		}
		return false;
	}

	public static void closeQuietly(Closeable in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Deletes depth-first so that each folder is empty before its own delete. If listFiles returns
     * null, as for a plain file, nothing is deleted.
     */
    public static void deleteDirectory(File directory) {
    	if( directory==null || !directory.exists()){
    		return;
    	}
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
            directory.delete();
        }
	}

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Copies until end of stream; neither stream is closed here, that is left to the caller.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Example: "a.tar.gz" gives "gz"; a name with no dot or only a leading dot, such as
     * ".nomedia", gives "".
     */
    public static String getFileExt(String fn){
    	int i = fn.lastIndexOf(".");
    	return i<=0 ? "" : fn.substring(i+1);
    }

	/**
	 * Copies only when the source exists, the destination has a parent folder, and either
	 * rewrite_if_exist is set or the destination is absent; missing parent folders are created
	 * first.
	 */
	public static boolean copyFile(String src, String dst, boolean rewrite_if_exist, OnCopyProgressListener listener) {
		File f_src = new File(src);
		File f_dst = new File(dst);
		File dst_dir = f_dst.getParentFile();

		if (f_src.exists() && dst_dir != null && (rewrite_if_exist || !f_dst.exists())) {
			if (!dst_dir.exists()) {
				dst_dir.mkdirs();
			}
			if (listener != null) {
				listener.onStartFile(f_src.getName());
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				long l_size = f_src.length();
				in = new FileInputStream(f_src);
				out = new FileOutputStream(f_dst);
				// progress is reported in 1% steps only for larger files
				if (listener != null && l_size >= 100000L) {
					byte[] buffer = new byte[1024];
					int read;
					long read_size = 0;
					// Example: a 200,000-byte file gives step 2,000, so onProgress fires each time
					// another 2,000 bytes have been copied, about 100 times.
					long step = (l_size / (long) 100);
					long step_check = step;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						read_size += read;
						if (read_size >= step_check) {
							listener.onProgress(read_size, l_size);
							step_check += step;
						}
					}

				} else {
					copy(in, out);
				}
				out.flush();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				GlobalFilesUtils.closeQuietly(in);
				GlobalFilesUtils.closeQuietly(out);
			}
		}
		return false;
	}

    public static boolean move(String src, String dst, OnCopyProgressListener listener) {
        File f_src = new File(src);
        File f_dst = new File(dst);
        // The full destination path serves as the target folder when a directory is moved; its
        // children go under it by name.
        String dst_dir=f_dst.getAbsolutePath();
        boolean success = false;

        if (f_src.exists()) {
            File dstDir = f_dst.getParentFile();
            if (dstDir != null && !dstDir.exists()) {
                dstDir.mkdirs();
            }
            if (f_src.isDirectory()) {
                for (File f : f_src.listFiles()) {
                    String src_path = f.getAbsolutePath();
                    String dst_path = GlobalLinksUtils.addPathSlash(dst_dir) + f.getName();
                    if (f.isDirectory()) {
                        move(src_path, dst_path, listener);
                    } else {
                        if (copyFile(src_path, dst_path, true, listener)) {
                            f.delete();
                        }
                    }
                }
                // Fails, and so keeps the folder, while a file that could not be copied is left.
                f_src.delete();
            } else if (copyFile(src, dst, true, listener)) {
                f_src.delete();
            }
            // True once the source exists, whatever the individual copies returned.
            success = true;
        }
        return success;
    }

    public static boolean existBitmap(String fn) {
        // A trailing ".*" stands for ".jpg": "cover.*" is checked as "cover.jpg".
        String file_path = fn.endsWith(".*") ? fn.replace(".*", ".jpg") : fn;
        File f = new File(file_path);
        return f.isFile() && f.exists();
    }

    /**
     * Returns null for a missing path or a directory; text is read with the platform default
     * charset.
     */
    public static String getStringFromFile(File f) throws IOException {
        if (!f.exists() || f.isDirectory())
            return null;

        StringBuilder str = new StringBuilder();
        char[] buff = new char[256];
        FileReader reader=new FileReader(f);
        int n;
        while(( n=reader.read(buff) )>0){
            str.append(buff, 0, n);
        }
        reader.close();
        return str.toString();
    }

    /**
     * Orders files newest first by last-modified time.
     */
    public static Comparator<File> FileComparatorByDate = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            long d1 = object1.lastModified();
            long d2 = object2.lastModified();

            return d1>d2 ? -1 : (d1<d2 ? 1 : 0);
        }
    };
}
