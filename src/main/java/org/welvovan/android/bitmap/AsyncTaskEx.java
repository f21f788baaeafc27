package org.welvovan.android.bitmap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AsyncTask of our own, so every platform version behaves the same.
 * <p>
 * Tasks always run in parallel on a shared thread pool (the framework's AsyncTask runs them one by
 * one since Honeycomb): the reader loads a whole chapter on one task while the page the user
 * opens is fetched on another, and the two must not wait for each other.
 * <p>
 * onPreExecute runs on the thread that calls execute. onProgressUpdate, onPostExecute and
 * onCancelled are delivered on the main thread, through a Handler on Looper.getMainLooper().
 * A cancelled task gets onCancelled instead of onPostExecute. An exception thrown by
 * doInBackground is logged and the task ends as cancelled, so the caller's onCancelled can clean
 * up; it does not bring the process down.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	private static final String TAG = "AsyncTaskEx";

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 1;

	/**
	 * Pool threads are daemons, so they never keep the process alive. They are named "AsyncTaskEx
	 * #1", "#2" and so on.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTaskEx #" + mCount.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	};

	/**
	 * The queue is bounded on purpose. A ThreadPoolExecutor starts threads beyond the core size
	 * only when its queue is full, so an unbounded queue would cap the pool at 5. Once 128 threads
	 * are busy and 10 tasks wait, execute throws RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Up to CORE_POOL_SIZE tasks start at once; when they are busy, 10 more wait in the queue and
	 * further ones get new threads, up to MAXIMUM_POOL_SIZE.
	 */
	private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;

	/**
	 * Read and written only inside getHandler, under the class lock.
	 */
	private static InternalHandler sHandler;

	private final WorkerRunnable<Params, Result> mWorker;
	private final FutureTask<Result> mFuture;

	private volatile Status mStatus = Status.PENDING;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/**
	 * Set as soon as the worker starts. From then on the worker posts the result, not done(), so
	 * each task posts exactly one result.
	 */
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	/**
	 * The current state of a task. Each state is set once: a task is executed only once.
	 */
	public enum Status {
		/** The task has not been executed yet. */
		PENDING,
		/** The task is running. */
		RUNNING,
		/** onPostExecute or onCancelled has been called. */
		FINISHED,
	}

	/**
	 * The handler is made on first use, and made again if the main looper has changed (a new
	 * test environment), so results always reach the current main thread.
	 */
	private static Handler getHandler() {
		synchronized (AsyncTaskEx.class) {
			Looper mainLooper = Looper.getMainLooper();
			if (sHandler == null || sHandler.getLooper() != mainLooper)
				sHandler = new InternalHandler(mainLooper);
			return sHandler;
		}
	}

	public AsyncTaskEx() {
		mWorker = new WorkerRunnable<Params, Result>() {
			public Result call() throws Exception {
				mTaskInvoked.set(true);
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// postResult returns its argument, so the future also holds the result.
				return postResult(doInBackground(mParams));
			}
		};

		mFuture = new FutureTask<Result>(mWorker) {
			@Override
			protected void done() {
				try {
					// done() runs only after the future completes, so get() does not block here.
					// After a normal run the worker has already posted, so nothing more is sent.
					postResultIfNotInvoked(get());
				} catch (InterruptedException e) {
					Log.w(TAG, e);
				} catch (ExecutionException e) {
					// doInBackground threw before posting. The task is marked cancelled so finish
					// calls onCancelled, and null is posted so that callback still happens.
					Log.e(TAG, "An error occured while executing doInBackground()", e.getCause());
					mCancelled.set(true);
					postResult(null);
				} catch (CancellationException e) {
					// Cancelled before the worker started: nothing was posted, so null goes out to
					// trigger onCancelled. If the worker had started, it posts itself.
					postResultIfNotInvoked(null);
				}
			}
		};
	}

	private void postResultIfNotInvoked(Result result) {
		final boolean wasTaskInvoked = mTaskInvoked.get();
		if (!wasTaskInvoked) {
			postResult(result);
		}
	}

	private Result postResult(Result result) {
		Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
				new AsyncTaskResult<Result>(this, result));
		message.sendToTarget();
		return result;
	}

	/**
	 * @return the current status of this task
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Runs on a pool thread with the parameters given to execute.
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the calling thread of execute, before doInBackground.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Runs on the main thread after doInBackground, unless the task was cancelled.
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs on the main thread after publishProgress.
	 */
	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Runs on the main thread, instead of onPostExecute, once a cancelled task has ended.
	 */
	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Marks the task cancelled; the running doInBackground is interrupted only if
	 * mayInterruptIfRunning. doInBackground should check isCancelled to stop early.
	 *
	 * @return false if the task could not be cancelled, typically because it has already finished
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Set even when mFuture.cancel returns false. finish reads the flag at delivery time, so a
		// result that is done but not yet delivered still ends in onCancelled.
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	/**
	 * Starts the task on the thread pool. Must be called once only, usually on the main thread.
	 *
	 * @throws IllegalStateException if the task is running or has finished
	 */
	public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
				default:
					break;
			}
		}

		mStatus = Status.RUNNING;

		// Runs before the task is submitted, so it completes before doInBackground begins.
		onPreExecute();

		// Set before the hand-off to the executor, which makes the params visible to the pool
		// thread.
		mWorker.mParams = params;
		THREAD_POOL_EXECUTOR.execute(mFuture);

		return this;
	}

	/**
	 * Called from doInBackground; onProgressUpdate gets the values on the main thread, unless the
	 * task has been cancelled.
	 */
	protected final void publishProgress(Progress... values) {
		// Values posted before the cancel are still delivered.
		if (!isCancelled()) {
			getHandler().obtainMessage(MESSAGE_POST_PROGRESS,
					new AsyncTaskResult<Progress>(this, values)).sendToTarget();
		}
	}

	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled();
		} else {
			onPostExecute(result);
		}
		// Set after the callback, so getStatus inside onPostExecute or onCancelled still returns
		// RUNNING.
		mStatus = Status.FINISHED;
	}

	private static class InternalHandler extends Handler {
		InternalHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult result = (AsyncTaskResult) msg.obj;
			switch (msg.what) {
				case MESSAGE_POST_RESULT:
					// There is only one result
					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
			}
		}
	}

	private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	@SuppressWarnings("rawtypes")
	private static class AsyncTaskResult<Data> {
		final AsyncTaskEx mTask;
		final Data[] mData;

		AsyncTaskResult(AsyncTaskEx task, Data... data) {
			mTask = task;
			mData = data;
		}
	}
}
