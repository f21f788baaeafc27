/*
 * Tracks one manga update with a title, text, result code and start and end times.
 */
package org.welvovan.mangawatchman.items;

public class UpdateTaskItem
{
	public String title = "";
	public String text = "";
	
	public long startDt = 0;
	public long endDt = 0;
	
	public int resultId = 0;
	
	public final long mangaId;
	
	public UpdateTaskItem(String title, String text, long mangaId)
	{
		this.title = title;
		this.text = text;
		this.mangaId = mangaId;
		
		// Starting in the constructor means elapsed time reads as zero until endUpdate is called.
		startUpdate();
	}
	
	public void startUpdate()
	{
		startDt = System.currentTimeMillis();
		endDt = startDt;
	}
	
	public void endUpdate()
	{
		endDt = System.currentTimeMillis();
	}
}
