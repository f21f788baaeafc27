/*
 * HTTP response exception that keeps the status code and message under its own type for Yandex
 * Disk errors.
 */
package org.welvovan.common.yandexdisk;

import org.apache.http.client.HttpResponseException;

public class YandexDiskException extends HttpResponseException 
{
	private static final long serialVersionUID = -5771308835736872588L;
	
	public YandexDiskException(int statusCode, String s) 
	{
		super(statusCode, s);
	}

}
