package com.elvavik.library.task;

import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

public abstract class PriorityTask implements Runnable {
    private String name = null;
    private int priority;
    private long sequence;

    /**
     * Normal task with default priority
     *
     * @param taskName the task name
     */
    public PriorityTask(String taskName) {
        // Default priority is 1. TaskExecutor's queue runs lower values first.
        this(taskName, 1);
    }

    /**
     * Task with specified priority
     *
     * @param taskName the task name
     * @param priority the task priority
     */
    public PriorityTask(String taskName, int priority) {
        this.name = taskName;
        this.priority = priority;
    }

    /**
     * Sub-classes overrides this method instead of run() used in Runnable
     */
    public abstract void doWork();

    /**
     * Set by TaskExecutor when the task is submitted. It breaks ties between equal priorities and
     * tags the thread name.
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getPriority() {
        return priority;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        String oldThreadName = Thread.currentThread().getName();
        // While doWork runs, the thread is named like "upload-7" so logs and stack traces show the
        // task.
        Thread.currentThread().setName(this.name + "-" + sequence);
        try {
            LoggerFactory.getLogger().log("[" + oldThreadName + "][" + this.name + " start]", Logger.LogLevel.DEBUG);
            doWork();
        } finally {
            // Restored in finally even if doWork throws, because pool threads are reused by later
            // tasks.
            Thread.currentThread().setName(oldThreadName);
            LoggerFactory.getLogger().log("[" + oldThreadName + "][" + this.name
                            + " consumed " + String.valueOf(System.currentTimeMillis() - startTime) + "ms]",
                    Logger.LogLevel.DEBUG);
        }
    }

}
