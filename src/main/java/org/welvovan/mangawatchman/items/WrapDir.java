/*
 * Pairs a directory with its child files and a castDetected flag.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WrapDir
{
	/**
	 * Places directories before files, then orders by name ignoring case.
	 */
	static final Comparator<WrapFile> COMPARATOR_FILES = new Comparator<WrapFile>() {
		@Override
		public int compare(WrapFile wf1, WrapFile wf2) {
			if(wf1.isDir() != wf2.isDir())
				return wf1.isDir() ? -1 : 1;

			return wf1.getName().compareToIgnoreCase(wf2.getName());
		}
	};

	public WrapDir(WrapFile dir) {
		this.dir = dir;
	}


	public WrapFile dir;
	public ArrayList<WrapFile> files = new ArrayList<>();
	public boolean castDetected = false;

	/**
	 * Returns this so sorting can be chained after filling files.
	 */
	public WrapDir sort() {
		Collections.sort(this.files, COMPARATOR_FILES);
		return this;
	}
}
