/*
 * Runs work through an inner AsyncTask that forwards each lifecycle step to the subclass hooks.
 * Exceptions from onResult and onProgress are caught and dropped. Those from onPreExecute2,
 * doInBackground2 and onCancelled2 still propagate.
 */
package com.obdator.security.sme;

import android.os.AsyncTask;

/**
 * Wraps an AsyncTask so that exceptions thrown while delivering results or progress are swallowed.
 */
public abstract class SafeAsyncTask<Params,Progress,Result> {
	
	private static class TaskRunner<Params,Progress,Result> extends AsyncTask<Params,Progress,Result>{
		private final SafeAsyncTask<Params,Progress,Result> owner;
		public TaskRunner(SafeAsyncTask<Params,Progress,Result> owner){
			this.owner = owner;
		}
		@Override
		protected Result doInBackground(Params... params) {
			return owner.doInBackground2(params);
		}
		@Override
		protected void onPreExecute() {
			owner.onPreExecute2();
		}
		@Override
		protected void onPostExecute(Result result) {
			try{
				owner.onResult(result);
			}catch(Exception e){
				// deliberate; this is a safe wrapper
			}
		}
		@Override
		protected void onProgressUpdate(Progress... values) {
			try{
				owner.onProgress(values);
			}catch(Exception e){
				// deliberate; this is a safe wrapper
			}
		}
		@Override
		protected void onCancelled() {
			owner.onCancelled2();
		}
		public final void publish(Progress... values){
			this.publishProgress(values);
		}
	};
 
	/**
	 * Created once per instance, and AsyncTask allows a single execute, so each SafeAsyncTask can
	 * run only once.
	 */
	private TaskRunner<Params,Progress,Result> task = new TaskRunner<Params,Progress,Result>(this); 
	protected abstract Result doInBackground2(Params... params);
	protected void onPreExecute2() {}
	protected void onResult(Result result) {}
	protected void onProgress(Progress... values) {}
	protected void onCancelled2() {}
	
	public final AsyncTask<Params,Progress,Result> execute(Params... params) {
		return task.execute(params);
	}
	protected final void publishProgress2(Progress... values) {
		task.publish(values);
	}
	/**
	 * Only a running task is cancelled with interrupt. A pending or finished task is left as it
	 * is.
	 */
	protected final void cancelTask(){
		if(task.getStatus() == AsyncTask.Status.RUNNING){
			task.cancel(true);
		}
	}
}
