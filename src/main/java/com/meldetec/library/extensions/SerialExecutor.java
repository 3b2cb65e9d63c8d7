/*
 * Runs submitted tasks one at a time, in the order they were submitted, on the AsyncTask thread
 * pool. execute queues a task and starts the chain only when nothing is running, and each finished
 * task then pulls the next one from the queue.
 */
package com.meldetec.library.extensions;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
	private String name; 
	private boolean closed = false;
    private Runnable running;
    public SerialExecutor(String name){
    	this.name = name;
    }

    private synchronized void runNext() {
        // running goes back to null when the queue is empty, and that is what lets execute restart
        // the chain.
        if ((running = queue.poll()) != null) {
        	final Runnable active = running;
        	AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                	Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                   try {
                     active.run();
                   } finally {
                	   // Runs in finally so that a task which throws still hands over to the next
                	   // one.
                	   runNext();
                   }
                }
              });
        }
    }

    @Override
    public synchronized void execute(Runnable r) {
    	if (closed)
    		Log.e("JGQueueExecutor", "can't execute runnable because "+name+" is closed");
    		
    	else if (r == null)
    		Log.e("JGQueueExecutor", "try to execute null runnable in "+name);
    	else {
    	    queue.offer(r);
    	    if (running == null) runNext();
    	}
    }
}
