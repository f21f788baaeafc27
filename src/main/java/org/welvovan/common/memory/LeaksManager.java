/*
 * Tracks objects through weak references under increasing integer ids, so a caller can see how
 * many registered objects are still reachable. monitorObject registers an object and passes it
 * back, while checkLeaks and getCheckAndCount request garbage collection and drop ids whose
 * referents were collected. Ids are never reused because number only grows.
 */
package org.welvovan.common.memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class LeaksManager {
	public static final String TAG = "LeaksManager";
	public final HashMap<Integer, WeakReference<Object>> refsVector = (HashMap<Integer, WeakReference<Object>>) new HashMap();
	private String leakName = "";
	int number = 0;

	public LeaksManager(String name) {
		leakName = "+++"+name+"+++";
	}

	public synchronized <T> T monitorObject(T obj) {
		if (obj == null)
			return obj;

		String s = "";
		ArrayList<Integer> recycledIds = new ArrayList<Integer>();
		
		for (int i : refsVector.keySet()) {
			WeakReference<Object> bmp = refsVector.get(i);
			// An object already registered under the same identity is returned at once, with no
			// new id, pruning or printing.
			if (bmp.get() == obj) return obj;
			if (bmp.get() == null) {
				recycledIds.add(i);
			} else
				s += i + ",";
		}
		
		for (int i : recycledIds) {
			refsVector.remove(i);
		}		

		// Example: with ids 0, 1 and 2 held and id 1 collected, id 1 is removed and the new object
		// gets id 3, leaving three entries.
		refsVector.put(number, new WeakReference<Object>(obj));
		s += number + ",";

		number++;

		System.out.println(String.format("[%s] %d (%s)",leakName, refsVector.size(), s));
		return obj;
	}

	public void Clear()
	{
		refsVector.clear();
	}

	public synchronized Vector<String> checkLeaks() {
		System.gc();
		
		Vector<String> names = new Vector<String>();
		
		ArrayList<Integer> recycledIds = new ArrayList<Integer>();
		
		for (int i : refsVector.keySet()) {
			WeakReference<Object> item = refsVector.get(i);			
			Object exist = item.get();
			if (exist == null) {
				recycledIds.add(i);
			} 
		}
		
		for (int i : recycledIds) {
			refsVector.remove(i);
		}
		
		return names;
	}

	public synchronized int getCheckAndCount() {
		// System.gc is only a request, so objects that could be collected may still count as live
		// here.
		System.gc();
		String s = "";
		ArrayList<Integer> recycledIds= new ArrayList<Integer>();
		
		for (int i : refsVector.keySet()) {
			WeakReference<Object> item = refsVector.get(i);			
			Object exist = item.get();
			if (exist == null) {
				recycledIds.add(i);
			} else {
				s += i + ",";
			}
		}
		
		for (int i : recycledIds) {
			refsVector.remove(i);
		}
		
		System.out.println("LeaksManager["+leakName+"] : Bitmaps --> " + s);
		
		return refsVector.size();
	}

}
