/*
 * Runs LoadRequest tasks one at a time, in the order they are queued, with one progress dialog
 * shared by all of them. enqueue adds a task, and startNext starts the head of the queue only when
 * no task is current. Each task reports back through this object. onTaskFinished dismisses the
 * dialog, removes the head, passes the result to the listener and starts the next task.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public class TaskManager implements TattooCallback{

	/**
	 * When non-null, it makes the dialog cancellable, and it runs after the current task has been
	 * asked to cancel.
	 */
	private Runnable cancelAction;

	private LoadRequest currentTask;

	private TattooCallback listener;

	private Dialog progressDialog;

	private LinkedList<QueuedTask> queue = new LinkedList<>();

	public TaskManager(Context context, TattooCallback listener){
		this(context, listener, null);
	}

	public TaskManager(Context context, TattooCallback listener, Runnable cancelAction){
		this.listener = listener;
		this.cancelAction = cancelAction;
		// cancelAction must be assigned before this call, because createDialog reads it to decide
		// whether the dialog can be cancelled.
		progressDialog = createDialog(context);
	}

	protected Dialog createDialog(Context context){
		boolean cancellable = cancelAction != null;
		Dialog dialog = new ProgressDialog(context);
		((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(cancellable);
		dialog.setCanceledOnTouchOutside(false);

		if(cancellable){
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog){
					// Asks the task to cancel without interrupting it. If currentTask is null or
					// not an AsyncTask, the resulting throw is caught and logged, and cancelAction
					// still runs.
					try{
						((AsyncTask<?, ?, ?>)currentTask).cancel(false);
					}catch(Throwable ex){
						Log.e("TaskManager", "Cancelling current task has failed", ex);
					}
					cancelAction.run();
				}
			});
		}
		return dialog;
	}

	protected void setDialogMessage(String message){
		if(message != null && progressDialog instanceof ProgressDialog){
			((ProgressDialog)progressDialog).setMessage(message);
		}
	}

	public void dismissDialog(){
		try{
			progressDialog.dismiss();
		}catch(Throwable ex){
		}
	}

	/**
	 * Same as enqueue with dimming behind the dialog turned on.
	 */
	public synchronized void execute(LoadRequest task, Object argument){
		enqueue(task, true, argument);
	}

	public synchronized void enqueue(LoadRequest task, boolean dimBehind, Object argument){
		QueuedTask queuedTask = new QueuedTask(task, dimBehind, argument);
		queue.add(queuedTask);
		startNext();
	}

	/**
	 * Returns false and changes nothing when the dialog has no window yet.
	 */
	private boolean setDimBehind(boolean dim){
		Window window = progressDialog.getWindow();
		if(window != null){
			if(dim){
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}else{
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The head stays in the queue while it runs, and onTaskFinished removes it. So, while a task
	 * runs, the first queue entry always belongs to it. Nothing starts while currentTask is set.
	 */
	private boolean startNext(){
		if(!queue.isEmpty() && !isRunning()){
			QueuedTask nextTask = queue.getFirst();
			currentTask = nextTask.getTask();
			currentTask.setCallback(this);
			setDimBehind(nextTask.isDimBehind());
			currentTask.start();
			return true;
		}else{
			return false;
		}
	}

	@Override
	public synchronized void onTaskFinished(LoadRequest task, TaskResult result, Object clientObject){
		try{
			progressDialog.dismiss();
		}catch(Throwable t){
		}

		// The finished task is always the queue head, so removeFirst drops its entry.
		QueuedTask queuedTask = queue.removeFirst();
		currentTask = null;
		// The listener gets the argument stored when the task was queued; clientObject is not
		// passed on.
		listener.onTaskFinished(task, result, queuedTask.getArgument());
		// currentTask was cleared above, so the next queued task can start here.
		startNext();
	}

	/**
	 * Progress messages do not end the task. They only show the dialog with the message, and the dialog stays
	 * up until onTaskFinished dismisses it.
	 */
	@Override
	public void onProgress(String message){
		setDialogMessage(message);
		if(!progressDialog.isShowing()){
			try{
				progressDialog.show();
			}catch(Throwable ex){
				Log.e("TaskManager", "Cannot show ProgressDialog: " + ex.getMessage());
			}
		}
	}

	public void attachTask(LoadRequest task){
		if(task != null){
			task.setCallback(this);
		}
	}

	/**
	 * The task keeps running but no longer reports here. currentTask stays set, so isRunning stays
	 * true and the queue does not advance until a callback reaches onTaskFinished again, for
	 * instance after attachTask.
	 */
	public Object detachCurrentTask(){
		if(currentTask != null){
			currentTask.setCallback(null);
		}
		return currentTask;
	}

	public boolean isRunning(){
		return currentTask != null;
	}

	/**
	 * Holds a task, its dimming choice, and the argument handed to the listener when the task
	 * finishes.
	 */
	private static class QueuedTask{

		private Object argument;

		private boolean dimBehind;

		private LoadRequest task;

		public QueuedTask(LoadRequest task, boolean dimBehind, Object argument){
			this.task = task;
			this.dimBehind = dimBehind;
			this.argument = argument;
		}

		public LoadRequest getTask(){
			return task;
		}

		public Object getArgument(){
			return argument;
		}

		public boolean isDimBehind(){
			return dimBehind;
		}

	}
}
