/*
 * Checks the order in which the TaskExecutor singleton runs queued PriorityTasks. Blockers first
 * occupy every worker, and four tasks are queued behind them. Then one blocker is released, so a
 * single worker drains the queue. The order shows the rule: lower priority number first, and ties
 * in submission order.
 */
package com.elvavik.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskExecutorTest {

    @Test
    public void queuedTasksRunByPriorityThenBySubmission() throws Exception {
        TaskExecutor executor = TaskExecutor.getInstance();
        // The test assumes the pool has this many workers, for example 7 blockers on 8 cores. With
        // fewer blockers than workers, an idle worker would take each task as it arrives.
        int workers = Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
        CountDownLatch started = new CountDownLatch(workers);
        CountDownLatch releaseOne = new CountDownLatch(1);
        CountDownLatch releaseAll = new CountDownLatch(1);
        for (int i = 0; i < workers; i++) {
            executor.execute(blocker(started, i == 0 ? releaseOne : releaseAll));
        }
        assertTrue(started.await(5, TimeUnit.SECONDS));

        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(4);
        for (String[] task : new String[][]{{"c", "3"}, {"a1", "1"}, {"b", "2"}, {"a2", "1"}}) {
            executor.execute(new PriorityTask(task[0], Integer.parseInt(task[1])) {
                @Override
                public void doWork() {
                    // The assertion relies on the running thread's name being the task's name. The
                    // regex strips a trailing -N counter.
                    order.add(Thread.currentThread().getName().replaceAll("-\\d+$", ""));
                    done.countDown();
                }
            });
        }
        // One worker is freed, so it takes the queued tasks one at a time.
        releaseOne.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Without this, the other blockers would each wait up to 10 s.
        releaseAll.countDown();
        assertEquals(Arrays.asList("a1", "a2", "b", "c"), order);
    }

    private static PriorityTask blocker(CountDownLatch started, CountDownLatch release) {
        return new PriorityTask("blocker", 0) {
            @Override
            public void doWork() {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
}
