/*
 * Runs PriorityTask jobs on one lazily created thread pool shared through a singleton. execute
 * stamps each task with an increasing sequence number before handing it to the pool. The pool's
 * priority queue orders waiting tasks by priority and then by that sequence, so tasks of equal
 * priority start in submission order. Threads are named from a running counter, and core threads
 * included, they exit after 30 idle seconds.
 */
package com.elvavik.library.task;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TaskExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: with 4 CPUs the core size is 3 and the maximum 9; with 1 CPU the core size is 2 and
     * the maximum 3.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT-1);
    private static final int MAX_POOL_SIZE = Math.max(CORE_POOL_SIZE, CPU_COUNT*2+1);

    private ThreadPoolExecutor executor = null;
    private final AtomicLong sequenceCounter = new AtomicLong(0);

    // Used to sort Runnable tasks, keep same order as they are submitted
    private static final Comparator<Runnable> PRIORITY_COMPARATOR = new Comparator<Runnable>() {
        public int comparePriority(Runnable lhs, Runnable rhs) {
            int result = 0;
            if (lhs instanceof PriorityTask && rhs instanceof PriorityTask) {
                final PriorityTask first = (PriorityTask) lhs;
                final PriorityTask second = (PriorityTask) rhs;
                // Lower priority values sort first and are taken from the queue earlier; runnables
                // that are not PriorityTask compare as equal.
                result = first.getPriority() - second.getPriority();
                if (result == 0) {
                    // With equal priorities the task submitted earlier has the smaller sequence
                    // and runs first.
                    result = (int) (first.getSequence() - second.getSequence());
                }
            }
            return result;
        }

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            return comparePriority(lhs, rhs);
        }
    };

    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private ThreadGroup group = null;
        private NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            if (s != null) {
                group = s.getThreadGroup();
            } else {
                group = Thread.currentThread().getThreadGroup();
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named Kawaii-threads-1, Kawaii-threads-2 and so on; stack size 0 leaves
            // the size to the platform.
            return new Thread(group, r, "Kawaii-threads-" + threadNumber.getAndIncrement(), 0);
        }
    }

    private static volatile TaskExecutor instance;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        initExecutor();
    }

    private void initExecutor() {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(
                            CORE_POOL_SIZE, MAX_POOL_SIZE, 30, TimeUnit.SECONDS,
                            new PriorityBlockingQueue<Runnable>(MAX_POOL_SIZE, PRIORITY_COMPARATOR),
                            new NamedThreadFactory());
                    // Idle core threads also end, so the pool can shrink to zero threads after 30
                    // seconds with no tasks.
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }
    }

    public void execute(PriorityTask task) {
        initExecutor();
        // getAndIncrement gives each task a distinct number starting at 0, which the comparator
        // uses to break ties.
        task.setSequence(sequenceCounter.getAndIncrement());
        executor.execute(task);
    }
}
