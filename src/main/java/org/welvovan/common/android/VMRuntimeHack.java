package org.welvovan.common.android;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reports bitmap memory to the Dalvik VM as external allocations. Before Honeycomb the pixels of
 * a bitmap lived outside the Java heap but counted against its limit; telling the VM that such
 * memory was freed (trackFree) keeps big reader pages from hitting that limit, and trackAlloc
 * undoes it when the bitmap goes.
 * <p>
 * From Honeycomb on the pixels are ordinary heap memory and the runtime ignores these calls, so
 * getInstance returns null there (as it does when the hidden methods cannot be reached): callers
 * then do no tracking at all.
 */
public class VMRuntimeHack {
	private static final String TAG = "VMRuntimeHack";

	private static VMRuntimeHack instance;
	/**
	 * Set first, so a failed lookup is not retried and instance stays null.
	 */
	private static boolean initialized = false;

	private final Object runtime;
	private final Method trackAllocation;
	private final Method trackFree;

	private VMRuntimeHack(Object runtime, Method trackAllocation, Method trackFree) {
		this.runtime = runtime;
		this.trackAllocation = trackAllocation;
		this.trackFree = trackFree;
	}

	/**
	 * @return the shared instance, or null if the hack is not available or not needed
	 */
	public static synchronized VMRuntimeHack getInstance() {
		if (!initialized) {
			initialized = true;
			// Only before Honeycomb; from then on instance stays null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				try {
					Class<?> cl = Class.forName("dalvik.system.VMRuntime");
					// getRuntime is static, so it is invoked with a null receiver.
					Object runtime = cl.getMethod("getRuntime").invoke(null);
					Method alloc = cl.getMethod("trackExternalAllocation", long.class);
					Method free = cl.getMethod("trackExternalFree", long.class);
					instance = new VMRuntimeHack(runtime, alloc, free);
				} catch (Exception e) {
					Log.w(TAG, "VMRuntime hack not available: " + e);
				}
			}
		}
		return instance;
	}

	/**
	 * Tells the VM that size bytes were allocated outside the heap.
	 *
	 * @return true if the VM accepted it
	 */
	public boolean trackAlloc(long size) {
		try {
			Object res = trackAllocation.invoke(runtime, size);
			// A result that is not a Boolean, such as the null of a void method, counts as
			// accepted.
			return (res instanceof Boolean) ? ((Boolean) res).booleanValue() : true;
		} catch (Exception e) {
			// Any reflection failure is reported as not accepted.
			return false;
		}
	}

	/**
	 * Tells the VM that size bytes outside the heap were freed.
	 *
	 * @return true if the call went through
	 */
	public boolean trackFree(long size) {
		try {
			// Any return value is ignored; only a failed call returns false.
			trackFree.invoke(runtime, size);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
