/*
 * Runs one job in three steps. execute marks the task RUNNING and calls onPreExecute on the
 * calling thread. doInBackground then runs on a new thread, and its result is posted to the main
 * looper for onPostExecute, after which the status becomes FINISHED. execute never checks status,
 * so each call starts another run.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground off the main thread, between onPreExecute and onPostExecute on the main
 * thread.
 */
public abstract class BaseTask {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	public volatile Status status = Status.PENDING;

	public final void execute(Void... params) {
		status = Status.RUNNING;
		onPreExecute();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = doInBackground();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						status = Status.FINISHED;
					}
				});
			}
		}).start();
	}

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}
}
