/*
 * Plain holder for one WebDAV listing entry: name, path, content type, length, a date in epoch
 * milliseconds and a directory flag. It can also derive its parent folder path from its own path.
 */
package org.welvovan.common.yandexdisk;

import java.util.Date;

public class WebDavFile 
{
	public String name, path, contentType;
	public long fileLength, date;
	public boolean isDir;
	
	public String toString()
	{
		// The length is shown in whole kilobytes, so 1500 prints as 1.
		return name + ":" + path + ":" + isDir + ":" + new Date(date) + 
				":" + (fileLength / 1024) + ":" + contentType;
	}
	
	public String getParentPath()
	{
		String result = null;
		if (path == null)
			return result;
		// A one-character path such as "/" has no parent, so null is returned.
		if (path.length() == 1)
			return result;
		int pos = path.lastIndexOf('/');
		if (pos >= 0)
		{
			// A trailing slash marks a folder, so step back to the slash before it. For example,
			// "/a/b/" gives pos 2 and the result "/a/", while "/a/b" also gives "/a/".
			if (pos == path.length() - 1)
				pos = path.lastIndexOf('/', pos-1);
			result = path.substring(0, pos+1);
		}
		return result;
	}
	
}
