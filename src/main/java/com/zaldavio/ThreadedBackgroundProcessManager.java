package com.zaldavio;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * One shared pool whose queue orders tasks by priority, not arrival. Core and maximum size are
 * equal, so it never grows beyond the thread count chosen at class load.
 */
public class ThreadedBackgroundProcessManager extends ThreadPoolExecutor {
	
	// Higher groups run first; within a group, later tasks run first
	private static PriorityBlockingQueue<PriorityRunnable> workQueue = new PriorityBlockingQueue<PriorityRunnable>(10, new Comparator<PriorityRunnable>() {

		@Override
		public int compare(PriorityRunnable lhs, PriorityRunnable rhs) {
			if (lhs.priorityGroup == rhs.priorityGroup) {
				// Within a group, the later task has the larger priority and sorts first. For
				// example, compare(7, 3) returns 3 - 7 = -4, so task 7 runs before task 3.
				return rhs.priority - lhs.priority;
			}
			// Groups lie in 0..10, so this subtraction cannot overflow.
			return rhs.priorityGroup - lhs.priorityGroup;
		}
	});
	
	private static final ThreadedBackgroundProcessManager taskExecutor;
	static {
		int numCores = 1;
        // Up to GINGERBREAD_MR1 the pool gets one thread. Later levels count CPUs from /sys.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        	numCores = getNumCores();
    	// The raw cast lets a queue of PriorityRunnable serve as BlockingQueue<Runnable>. Every
    	// task handed to execute must be a PriorityRunnable, or the comparator throws
    	// ClassCastException.
    	taskExecutor = new ThreadedBackgroundProcessManager((BlockingQueue) workQueue, numCores);
	}
	
	public abstract static class PriorityRunnable implements Runnable {
		final int priorityGroup;
		final int priority;
		
		public PriorityRunnable(int group) {
			priorityGroup = group;
			// The shared counter only grows, so each new task outranks all earlier ones in its
			// group.
			priority = priorityCount++;
		}
		
		private static int priorityCount = 0;
		
		public static final int IDLEGroup = 0;
		public static final int MAKELOWERCACHEGroup = 1;
		public static final int MAKECACHEGroup = 2;
		public static final int UPDATETHUMBNAILGroup = 3;
		/**
		 * Only the order of these numbers matters; they need not be contiguous.
		 */
		public static final int ANALYTICSGroup = 5;
		public static final int PRELOADTHUMBNAILGroup = 6;
		public static final int VISIBLETHUMBNAILGroup = 7;
		public static final int ITEMGroup = 8;
		public static final int LOADERGroup = 9;
		public static final int UIGroup = 10;
	};
	
	/**
	 * The queue is unbounded, so execute queues rather than rejects when all threads are busy.
	 */
	public static void addTask(PriorityRunnable task){
		try {
			taskExecutor.execute(task);
		}
		catch (OutOfMemoryError oom) {
			// If we can't execute a thread, try again....
			taskExecutor.execute(task);
		}
	}
	
	/** Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * @return The number of cores, or 1 if failed to get result
	 */
	private static int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }

	    // If the directory cannot be listed, listFiles gives null, files.length throws, and the
	    // catch falls back to 1.
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        return files.length;

	    } catch(Exception e) {
	        //Default to return 1 core
	        return 1;
	    }
	}
	
	public ThreadedBackgroundProcessManager(
			BlockingQueue<Runnable> queue, int numCores) {
		// Idle threads exit after 5 seconds because allowCoreThreadTimeOut covers the core threads
		// too.
		super(numCores, numCores,
				5, TimeUnit.SECONDS,
				queue,
	            new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread background = new Thread(r, "backgroundProcess");
						// Just below normal priority, so background work yields to the UI thread.
						background.setPriority(Thread.NORM_PRIORITY - 1);
						return background;
					}
		});
		allowCoreThreadTimeOut(true);
	}
}
