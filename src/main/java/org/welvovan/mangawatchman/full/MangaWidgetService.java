/*
 * Supplies the collection widget's rows by giving each bind request a TilesRemoteViewsFactory
 * built from the application context and the binding intent.
 */
package org.welvovan.mangawatchman.full;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MangaWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {        
    	return new TilesRemoteViewsFactory(this.getApplicationContext(), intent);
    }
    
}
