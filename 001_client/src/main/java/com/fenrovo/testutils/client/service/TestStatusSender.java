/*
 * Runs a task on a background thread and, while it runs, reports it to the test-status service as
 * running under a label, then reports it finished. config() seeds a SenderConfig from the
 * constructor defaults. Its start overloads pass a Runnable or a Callable to doStart. doStart
 * submits the task and sends RUNNING about once a second until the task is done or processTimeout
 * seconds pass. It sends FINISHED in a finally block, then returns the task's result or rethrows
 * the exception the task threw.
 */
package com.fenrovo.testutils.client.service;

import com.fenrovo.testutils.commons.exception.SystemException;
import com.fenrovo.testutils.commons.utils.Asserts;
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

import org.slf4j.Logger;

public class TestStatusSender {

    private static final Logger LOG = LoggerUtils.getLogger();

    /**
     * Five minutes, compared against whole seconds from currentTimeSeconds.
     */
    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 300;

    /**
     * A cached pool starts a thread as needed, so a new start does not wait behind an earlier
     * task.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private TestUtilsService client;
    private String defaultLabel;
    private int defaultProcessTimeout;

    public TestStatusSender(final String serverUrl, final String defaultLabel) {
        this(serverUrl, defaultLabel, DEFAULT_TIMEOUT_IN_SECONDS);
    }

    public TestStatusSender(final String serverUrl, final String defaultLabel, final int defaultProcessTimeout) {

        this.client = new TestUtilsServiceClient(serverUrl);
        this.defaultLabel = defaultLabel;
        this.defaultProcessTimeout = defaultProcessTimeout;
    }

    public SenderConfig config() {
        return new SenderConfig(this);
    }

    protected Object doStart(final SenderConfig config, final Runnable runnable, final Callable<?> callable) throws Throwable {
        if (LOG.isInfoEnabled()) {
            LOG.info("Test [{}], Starting... ", config.label);
        }
        try {
            Future<?> future;
            // When both are given, the Callable wins. doStart is only called with one of them.
            if (callable != null) {
                future = executor.submit(callable);
            } else if (runnable != null) {
                future = executor.submit(runnable);
            } else {
                throw new SystemException("Task is null!");
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Test [{}], Started!", config.label);
            }
            try {
                long start = this.currentTimeSeconds();
                while (!future.isDone()) {
                    try {
                        sendRegister(config.label, TestStatus.RUNNING);
                        if (this.isTimeout(config.processTimeout, start)) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Test[{}] Process timeout!", config.label);
                            }
                            // The timeout only stops the status reports. The task keeps running,
                            // and future.get() below still waits for it.
                            break;
                        }
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Test[{}] Running...", config.label);
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        LOG.error("future error", e);
                    }
                }
            } finally {
                // Sent even if the loop throws, so a waiting receiver is not left seeing running.
                this.sendRegister(config.label, TestStatus.FINISHED);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Test [{}], Finished! ", config.label);
            }
            // Returns null for a Runnable. For a Callable it returns its value.
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException, so the caller gets the exception the task itself
            // threw.
            throw e.getCause();
        }
    }

    protected boolean isTimeout(final int timeout, final long start) {
        // Strictly greater: with timeout 300 and start 1000, the check first returns true at
        // second 1301.
        return (this.currentTimeSeconds() - start) > timeout;
    }

    protected long currentTimeSeconds() {
        // Integer division drops the milliseconds, so 1999 ms counts as 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Failures are logged and swallowed, so an unreachable service neither stops the reporting
     * loop nor masks the task's result.
     */
    protected void sendRegister(final String label, final TestStatus status) {
        try {
            this.client.register(new RegisterRequest(label, status));
        } catch (Exception e) {
            LOG.error("sendRegister error", e);
        }
    }

    public static class SenderConfig {
        private String label;
        private int processTimeout;
        private TestStatusSender parent;

        public SenderConfig(final TestStatusSender parent) {

            this.parent = parent;

            this.label = parent.defaultLabel;
            this.processTimeout = parent.defaultProcessTimeout;
        }

        public SenderConfig label(final String label) {
            Asserts.notEmpty(label, "Label");
            this.label = label;
            return this;
        }

        public SenderConfig processTimeout(final int processTimeout) {
            this.processTimeout = processTimeout;
            return this;
        }

        public void start(final Runnable runnable) throws Throwable {
            this.parent.doStart(this, runnable, null);
        }

        /**
         * The cast holds because doStart returns the result of this same Callable.
         */
        public <T> T start(final Callable<T> callable) throws Throwable {
            return (T) this.parent.doStart(this, null, callable);
        }

    }
}
