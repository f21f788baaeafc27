/*
 * Gives one interface over four file sources: a local file, a Dropbox entry, a Google Drive file
 * or a WebDAV file. Each constructor sets exactly one of them. Every accessor checks them in the
 * fixed order local, Dropbox, Drive, WebDAV and answers from the first one set. If none is set it
 * falls back to "", null, 0 or false. A name given through setName overrides only getName.
 */
package org.welvovan.mangawatchman.items;

import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import javax.annotation.Nullable;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.yandexdisk.WebDavFile;

public class WrapFile
{
	private java.io.File file;
	private DropboxAPI.Entry dbEntry;
	private File gdFile;
	private WebDavFile wdFile;

	private String name;
	
	public WrapFile(java.io.File file)
	{
		this.file = file;
	}
	
	public WrapFile(DropboxAPI.Entry entry)
	{
		dbEntry = entry;
	}
	
	public WrapFile(File file)
	{
		gdFile = file;
	}

	public WrapFile(WebDavFile webDavFile)
	{
		wdFile = webDavFile;
	}

	public void setName(String value)
	{
		name = value;
	}
	
	/**
	 * A name set by setName wins over the wrapped object's own name.
	 */
	public String getName()
	{
		if(name != null)
			return name;
		
		if(file != null)
			return file.getName();
		
		if(dbEntry != null)
			return dbEntry.fileName();
		
		if(gdFile != null)
			return gdFile.getTitle();

		if(wdFile != null)
			return wdFile.name;

		return "";
	}
	
	public String getFileLink()
	{
		if(file != null)
			return file.getAbsolutePath();
		
		if(dbEntry != null)
			return dbEntry.path;
		
		// For Drive the link is the file id, not a path.
		if(gdFile != null)
			return gdFile.getId();

		if(wdFile != null)
			return wdFile.path;

		return "";
	}
	
	public String getFileName()
	{
		if(file != null)
			return file.getAbsolutePath();
		
		if(dbEntry != null)
			return dbEntry.path;
		
		if(gdFile != null)
			return gdFile.keySet().toString();

		if(wdFile != null)
			return wdFile.path;

		return "";
	}
	
	@Nullable
	public String mimeType()
	{
		// For local files the result is GlobalFilesUtils.getFileExt of the name.
		if(file != null)
			return GlobalFilesUtils.getFileExt(file.getName());

		if(dbEntry != null)
			return dbEntry.mimeType;

		if(gdFile != null)
			return gdFile.getMimeType();

		if(wdFile != null)
			return wdFile.contentType;

		return null;
	}

	public long getSize()
	{
		if(file != null)
			return file.length();

		if(dbEntry != null)
			return dbEntry.bytes;

		if(gdFile != null)
			return gdFile.getFileSize();

		if(wdFile != null)
			return wdFile.fileLength;

		return 0;
	}

	public boolean isDir()
	{
		if(file != null)
			return file.isDirectory();

		if(dbEntry != null)
			return dbEntry.isDir;

		if(gdFile != null)
			return isGoogleDriveFolder(gdFile);

		if(wdFile != null)
			return wdFile.isDir;

		return false;
	}

	public static boolean isGoogleDriveFolder(File file)
	{
		// Drive marks folders only by this MIME type, not by a flag.
		return file.getMimeType().equals("application/vnd.google-apps.folder");
	}

	public String getParent()
	{
		if(file != null)
			return file.getParent();

		if(dbEntry != null)
		{
			// Returns null for the Dropbox root, meaning the entry's root or the path "/".
			if(!dbEntry.root.equals(dbEntry.path) && !"/".equals(dbEntry.path))
				return dbEntry.parentPath();
			return null;
		}

		if(gdFile != null) {
			// A Drive file can have several parents; only the first parent's id is used, and null
			// is returned when there are none.
			if(gdFile.getParents().size() > 0)
				return ((ParentReference) gdFile.getParents().get(0)).getId();
			return null;
		}

		if(wdFile != null)
			return wdFile.getParentPath();

		// When nothing is wrapped this gives "", while the Dropbox and Drive branches give null
		// for "no parent".
		return "";
	}

	/**
	 * Exposes the wrapped native object so callers can cast it to its concrete type.
	 */
	public Object getObject()
	{
		if(file != null)
			return file;

		if(dbEntry != null)
			return dbEntry;

		if(gdFile != null)
			return gdFile;

		if(wdFile != null)
			return wdFile;

		return null;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
