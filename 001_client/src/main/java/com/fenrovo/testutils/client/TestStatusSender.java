/*
 * Runs a test task on a background thread while publishing its status under a key, so that a
 * TestStatusReceiver elsewhere can wait for it. Each control overload fills in the default label
 * or timeout and reaches doControl. doControl submits the task and registers RUNNING about once a
 * second until the task ends or the timeout passes. It then registers FINISHED and returns the
 * task's result. currentKey is shared state that lets only one test run per sender at a time, and
 * register failures are logged without stopping the task.
 */
package com.fenrovo.testutils.client;

import com.fenrovo.testutils.commons.exception.SystemException;
import com.fenrovo.testutils.commons.utils.LoggerUtils;
import com.fenrovo.testutils.services.api.testutils.TestUtilsService;
import com.fenrovo.testutils.services.api.testutils.model.RegisterRequest;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;
import com.fenrovo.testutils.services.client.testutils.TestUtilsServiceClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class TestStatusSender {

    private static final Logger LOG = LoggerUtils.getLogger();

    /**
     * Five minutes, counted in whole seconds by isTimeout.
     */
    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 300;

    /**
     * Non-null while doControl is running a test; cleared once FINISHED is sent.
     */
    private String currentKey = null;
    private TestUtilsService client;
    private ThreadPoolExecutor executor;
    private int defaultTimeout;
    private String defaultLabel;

    public TestStatusSender(String defaultLabel, String serverUrl) {
        this(defaultLabel, serverUrl, DEFAULT_TIMEOUT_IN_SECONDS);
    }

    public TestStatusSender(String defaultLabel, String serverUrl, int defaultTimeout) {
        this.defaultLabel = defaultLabel;

        client = new TestUtilsServiceClient(serverUrl);

        // One worker thread; letting the core thread time out after one idle second means a sender
        // left unused holds no live thread.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);

        this.defaultTimeout = defaultTimeout;
    }

    public void control(Runnable task) throws Exception {
        this.control(defaultLabel, defaultTimeout, task);
    }

    public void control(int timeout, Runnable task) throws Exception {
        this.control(defaultLabel, timeout, task);
    }

    public void control(String key, Runnable task) throws Exception {
        this.control(key, defaultTimeout, task);
    }

    public void control(String key, int timeout, Runnable task) throws Exception {
        doControl(key, timeout, task, null);
    }

    public <T> T control(Callable<T> callable) throws Exception {
        return this.control(defaultLabel, defaultTimeout, callable);
    }

    public <T> T control(int timeout, Callable<T> task) throws Exception {
        return this.control(defaultLabel, timeout, task);
    }

    public <T> T control(String key, Callable<T> task) throws Exception {
        return this.control(key, defaultTimeout, task);
    }

    /**
     * The cast is unchecked; the result is whatever the Callable returned.
     */
    public <T> T control(String key, int timeout, Callable<T> task) throws Exception {
        return (T) doControl(key, timeout, null, task);
    }

    protected Object doControl(String key, int timeout, Runnable taskRunnable, Callable<?> taskCallable) throws Exception {
        Future<?> future;

        // A second call while a test is in progress is rejected rather than queued.
        if (currentKey != null) {
            throw new SystemException("Started test for '" + currentKey + "' not finished yet!");
        }

        currentKey = key;

        if (LOG.isInfoEnabled()) {
            LOG.info("Test [{}], Starting... ", currentKey);
        }

        try {
            if (taskCallable != null) {
                future = executor.submit(taskCallable);
            } else {
                if (taskRunnable == null) {
                    throw new SystemException("Task is null!");
                }
                future = executor.submit(taskRunnable);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Test [{}], Started!", key);
            }

            try {
                long start = currentTimeSeconds();

                // Each pass sends a heartbeat before checking the timeout, so the receiver sees a
                // fresh timestamp about every RECEIVER_TIMEOUT_WAIT milliseconds, well within its
                // five-second staleness window.
                while (!future.isDone()) {
                    try {
                        sendRegister(key, TestStatus.RUNNING);

                        if (isTimeout(timeout, start)) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Test[{}] Timeout!", key);
                            }
                            // Leaving on timeout does not cancel the future; FINISHED is still
                            // sent, and future.get below then waits for the task to end.
                            break;
                        } else {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Test[{}] Waiting...", key);
                            }
                            Thread.sleep(TestStatusReceiver.RECEIVER_TIMEOUT_WAIT);
                        }
                    } catch (Exception e) {
                        // Errors from the heartbeat or an interrupted sleep are logged, and the
                        // loop keeps polling.
                        LOG.error("future error", e);
                    }
                }
            } finally {
                // Sent even when the loop exits by timeout or exception, so the receiver stops
                // waiting.
                sendRegister(key, TestStatus.FINISHED);

                currentKey = null;
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Test [{}], Finished! ", key);
            }

            // Returns null for a Runnable task.
            return future.get();
        } catch (ExecutionException e) {
            // Rethrows the task's own failure, an Error as it is.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * Compares whole seconds strictly: with timeout 300 and start 1000, a current time of 1300 is
     * not yet a timeout and 1301 is.
     */
    protected boolean isTimeout(int timeout, long start) {
        long now = currentTimeSeconds();

        return (now - start) > timeout;
    }

    protected long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Swallows client failures so a heartbeat outage never aborts the running test; the receiver
     * then sees the status as missing or stale.
     */
    private void sendRegister(String key, TestStatus status) {
        try {
            client.register(new RegisterRequest(key, status));
        } catch (Exception e) {
            LOG.error("sendRegister error", e);
        }
    }
}
