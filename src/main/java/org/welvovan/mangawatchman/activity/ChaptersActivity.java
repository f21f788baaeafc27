/*
 * Hosts the chapters screen; the activity does nothing beyond inflating R.layout.chapters.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.welvovan.mangawatchman.R;

public class ChaptersActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.chapters);
	   
	}
	
}
