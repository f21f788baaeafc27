/*
 * Static pass-through helpers that read a display's rotation and add a menu item with an icon and
 * a click listener to the action bar. The helpers are grouped under a Honeycomb target annotation.
 */
package org.welvovan.common.wrap;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WrapMethods 
{
	public static int getRotation(Display d)
	{
		return d.getRotation();
	}
	
	public static void addMenuHolo(Menu menu, int title, int id, int showasaction, MenuItem.OnMenuItemClickListener callbackMenuClick)
	{
		// The title resource becomes the item's text and the id argument is used as its icon. The
		// item is shown in the action bar when there is room.
		menu.add(title)
		.setOnMenuItemClickListener(callbackMenuClick)
		.setIcon(id)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	
	}
}
