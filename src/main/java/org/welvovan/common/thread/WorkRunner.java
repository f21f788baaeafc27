/*
 * Splits a shared list of items across worker threads, runs a listener on each item, and hands
 * non-null results to the listener in batches. startAllWorks builds one WorkRunner per thread, and
 * each one removes its share from the list. It then starts the threads, waits until each has
 * flagged itself started, and joins them all. The static semaphores and threads arrays are
 * replaced on every call.
 */
package org.welvovan.common.thread;

import java.util.ArrayList;

public class WorkRunner implements Runnable {
	
	/**
	 * onWork is called from several threads at once, and the list passed to onStoreInDb is cleared
	 * right after the call, so an implementation must copy any items it keeps.
	 */
	public interface OnWorkForWorkerRunner {
		Object onWork(Object source);
		boolean onStoreInDb(ArrayList<Object> works);
	}

	private static class Semaphore {
		public boolean set = false;
	};
		
	
	public static long SleepTime = 100;
	
	public static boolean SilenceMode = false;
	
	ArrayList<Object> workList = new ArrayList<Object>();
	
	final int threadNum;
	OnWorkForWorkerRunner onWorkListener;
	
	int i = 0;
	int added = 0;
	int error = 0;
	
	int nNew = 0;
	
	int nOld = 0;
	
	public WorkRunner(int threadNum, OnWorkForWorkerRunner onWorkListener, ArrayList<?> sourceList, int subListNum) {
		this.onWorkListener = onWorkListener;
		this.threadNum = threadNum;
		final int size = sourceList.size();
		// takes at most subListNum items from the head of the shared list
		for (int i=0; i<size; i++) 
		{
			if (i >= subListNum) break;			
			workList.add(sourceList.remove(0));			
		}
	}
	
	public void run()
	{
		// Setting the flag under the array's lock blocks until startAllWorks releases it in wait,
		// so no notify is lost.
		synchronized (semaphores) {
			semaphores[threadNum].set = true;
			semaphores.notify();
		}
		
		
		ArrayList<Object> itemsToDb = new ArrayList<Object>(); 
		
		int max = workList.size();
		println("thread N"+threadNum+": " +max);
		for (Object source : workList)
		{
			Object result = onWorkListener.onWork(source);
			
			if (result != null)
			{
				itemsToDb.add(result);
				added++;
			}
			else 
				error++;
			
			i++;
			
			// Progress prints only when the integer percentage changes to a multiple of 10: with
			// max 20, i = 2 prints 10%, while with max 7 only 100% is printed.
			nNew = (i*100)/max;
			if (nNew != nOld)
				if ((nNew % 10) == 0)
				{
					println("thread N"+threadNum+": " +(nNew) +"% (" + i + "/" + max +")");
				}
			
			nOld = nNew;
			
			if (itemsToDb.size() >= 10)
			{
				onWorkListener.onStoreInDb(itemsToDb);
				
				itemsToDb.clear();			
			}
			
			try {
				Thread.sleep(SleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Flushes the remaining fewer than 10 results, and is called even when none remain.
		onWorkListener.onStoreInDb(itemsToDb);
	}

	protected static Semaphore[] semaphores;
	
	protected static Thread[] threads;
	

	public static void startAllWorks(int THREADS, OnWorkForWorkerRunner onWorkListener, ArrayList<?> zips) {
		
		semaphores = new Semaphore[THREADS];
		threads = new Thread[THREADS];
		
		for (int i=0; i<THREADS; i++)
			semaphores[i] = new Semaphore();			
		
		// Example: 25 items over 4 threads gives 25/4 + 1 = 7, so the threads take 7, 7, 7 and 4
		// items, and the added 1 ensures no remainder is left.
		int newSourceNum = (int) (zips.size()/THREADS) + 1;
		
		println("Starting " + THREADS + " threads...");
		
		
		synchronized (WorkRunner.class) {
			
			synchronized (semaphores) {
				
				for (int i=0; i<THREADS; i++)
				{
					final WorkRunner masterThread = new WorkRunner(i, onWorkListener, zips, newSourceNum);
					
					threads[i] = new Thread(masterThread, "Thread N" + i);
					threads[i].setDaemon(true);
					threads[i].start();			
				}
				
				println("Waiting for simultaneous start...");
				
				boolean isAllStarted = false;
				
				while (!isAllStarted)
				{
					try {
						semaphores.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					isAllStarted = true;
					
					for (int i=0; i<THREADS; i++)
					{
						boolean test = semaphores[i].set;
						
						if (!test) {
							isAllStarted = false;
							break;
						}
					}
				}
			}		
		}
		
		
		println("Waiting for threads to finish execution...");
		
		for (int i = 0; i < THREADS; i++)
		{
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}	
		
		println("Work finished successfully.");
	}

	static void println(String s) {
		if (!SilenceMode)
			System.out.println(s);
	}
}
