/*
 * Runs tasks on a pool sized to the processor count with a ten-slot queue; init builds the pool
 * and run submits each task to it. Once every thread is busy and the queue is full, the caller
 * runs the task itself.
 */
package com.ty.qingsong.third.alionekey

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ExecutorManager {
    private var threadExecutor: ExecutorService
    /**
     * 线程池执行用户的事务
     *
     * @param runnable 任务
     */
    fun run(runnable: Runnable?) {
        threadExecutor.execute(runnable)
    }

    /**
     * 初始化线程池
     */
    init {
        val corePoolSize = Runtime.getRuntime().availableProcessors()
        val maximumPoolSize = Runtime.getRuntime().availableProcessors()
        val keepAliveTime: Long = 0
        // On an 8-core device, 8 running plus 10 queued tasks fill the pool, so the 19th runs on
        // the caller.
        val blockingQueue: BlockingQueue<Runnable> = ArrayBlockingQueue(10)
        val timeUnit = TimeUnit.SECONDS
        val rejectedExecutionHandler =
            ThreadPoolExecutor.CallerRunsPolicy()
        threadExecutor =
            ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                timeUnit,
                blockingQueue,
                rejectedExecutionHandler
            )
    }
}
