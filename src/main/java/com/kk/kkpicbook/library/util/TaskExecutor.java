/*
 * Lazily hands out one shared TaskExecutor whose cached thread pool runs submitted Runnables,
 * creating threads as needed and reusing idle ones. getInstance takes the holder's instance on its
 * first call. The null check is unsynchronized, but every path returns the same holder object.
 */
package com.kk.kkpicbook.library.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程管理器
 */
public class TaskExecutor {
    private TaskExecutor() {
    }

    private ExecutorService executor = Executors.newCachedThreadPool();

    static class SingletonHolder {
        static TaskExecutor instance = new TaskExecutor();

        public static TaskExecutor getInstance() {
            instance.executor = Executors.newCachedThreadPool();
            return instance;
        }
    }

    private static TaskExecutor instance;


    /**
     * 获取管理器
     *
     * @return 管理器
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * 执行任务
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
