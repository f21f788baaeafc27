// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2): DropboxAPI. The account's files are a
// local folder: system property "dropbox.root", default <java.io.tmpdir>/dropbox-stand-in.
// Account paths ("/Apps/x/y") are resolved inside it; nothing may leave it.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    /** System property naming the local folder that holds the account's files. */
    public static final String ROOT_PROPERTY = "dropbox.root";
    /** System property naming the account's display name (default: "Local Dropbox"). */
    public static final String USER_PROPERTY = "dropbox.user";

    /** The metadata of one file or folder. */
    public static class Entry {
        /** Size in bytes (0 for folders). */
        public long bytes;
        /** Guessed from the name; null for folders. */
        public String mimeType;
        /** Account path, "/" for the top folder, no trailing slash otherwise. */
        public String path;
        public boolean isDir;
        /** Which root the path is in: "dropbox" for the whole account. */
        public String root;
        /** The folder's entries when listed, else null. */
        public List<Entry> contents;

        /** The last path segment ("" for the top folder). */
        public String fileName() {
            int i = path.lastIndexOf('/');
            return i < 0 ? path : path.substring(i + 1);
        }

        /** The enclosing folder's path ("/" for top-level entries), null for the top folder. */
        public String parentPath() {
            if ("/".equals(path)) {
                return null;
            }
            int i = path.lastIndexOf('/');
            return i <= 0 ? "/" : path.substring(0, i);
        }
    }

    /** A file's content, read from the local folder. */
    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    /** The signed-in user. */
    public static class Account {
        public final String displayName;
        public final String uid;

        Account(String displayName, String uid) {
            this.displayName = displayName;
            this.uid = uid;
        }
    }

    private static final String ROOT_NAME = "dropbox";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The local folder that stands in for the account (made if missing). */
    public static File accountRoot() {
        String setting = System.getProperty(ROOT_PROPERTY);
        File root = setting != null && setting.length() > 0
                ? new File(setting)
                : new File(System.getProperty("java.io.tmpdir"), "dropbox-stand-in");
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            System.err.println("DropboxAPI stand-in: cannot make " + root);
        }
        return root.getAbsoluteFile();
    }

    /** A stable user id made from the account folder's path. */
    public static String accountUid() {
        return Integer.toString(accountRoot().getPath().hashCode() & 0x7fffffff);
    }

    public Account accountInfo() throws DropboxException {
        assertLinked();
        String name = System.getProperty(USER_PROPERTY);
        return new Account(name != null ? name : "Local Dropbox", accountUid());
    }

    /**
     * Opens a file for reading. The revision is ignored: the stand-in keeps only the current one.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        assertLinked();
        String norm = normalize(path);
        File f = toLocal(norm);
        if (!f.exists()) {
            // A plain DropboxException; the SDK throws DropboxServerException with error 404,
            // which callers may test.
            throw new DropboxException("404 not found: " + norm);
        }
        if (f.isDirectory()) {
            throw new DropboxException("is a folder: " + norm);
        }
        try {
            return new DropboxInputStream(new FileInputStream(f));
        } catch (IOException e) {
            throw new DropboxException("cannot read " + norm, e);
        }
    }

    /**
     * The metadata of a path; for a folder with list=true, its entries too (sorted by name), and
     * a folder with more than fileLimit entries is refused as the service did. hash and rev are
     * ignored.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        assertLinked();
        String norm = normalize(path);
        File f = toLocal(norm);
        if (!f.exists()) {
            throw new DropboxException("404 not found: " + norm);
        }
        Entry entry = entryFor(norm, f);
        if (entry.isDir && list) {
            File[] children = f.listFiles();
            if (children == null) {
                throw new DropboxException("cannot list " + norm);
            }
            // A fileLimit of 0 or less means no limit here; the SDK applies its default of 25,000
            // instead.
            if (fileLimit > 0 && children.length > fileLimit) {
                throw new DropboxException("406 too many entries in " + norm + ": " + children.length + " > " + fileLimit);
            }
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            List<Entry> contents = new ArrayList<Entry>(children.length);
            for (File child : children) {
                String childPath = "/".equals(norm) ? "/" + child.getName() : norm + "/" + child.getName();
                contents.add(entryFor(childPath, child));
            }
            entry.contents = contents;
        }
        return entry;
    }

    private void assertLinked() throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("session is not linked");
        }
    }

    private static Entry entryFor(String path, File f) {
        Entry e = new Entry();
        e.path = path;
        // Always "dropbox", even for an app-folder session, where the SDK reports "app_folder".
        e.root = ROOT_NAME;
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        if (!e.isDir) {
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            e.mimeType = mime != null ? mime : "application/octet-stream";
        }
        return e;
    }

    /** "/a//b/" and "a/b" become "/a/b"; "." segments go; ".." is refused. */
    private static String normalize(String path) throws DropboxException {
        if (path == null) {
            throw new DropboxException("path is null");
        }
        StringBuilder sb = new StringBuilder();
        for (String seg : path.replace('\\', '/').split("/")) {
            if (seg.length() == 0 || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                throw new DropboxException("path leaves the account folder: " + path);
            }
            sb.append('/').append(seg);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** The local file of a normalized path (normalize has refused ".." already). */
    private static File toLocal(String normPath) {
        File root = accountRoot();
        return "/".equals(normPath) ? root : new File(root, normPath.substring(1));
    }
}
