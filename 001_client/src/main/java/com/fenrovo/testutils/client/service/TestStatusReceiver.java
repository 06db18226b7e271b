/*
 * Polls a test-status service until a labelled test reports finished, so one process can wait on
 * another that publishes its status. config() gives a ReceiverConfig seeded from the constructor
 * defaults. Its setters override the label, the timeouts, the required flag and an optional
 * periodic task, and its start() hands it back to doStart. doStart checks the status through
 * sendCheckStatus about once a second. It stops on finished, on an unknown status, or when the
 * process timeout passes. The optional task runs on a shared daemon Timer for the length of the
 * wait and is cancelled when doStart returns or throws.
 */
package com.fenrovo.testutils.client.service;

import com.fenrovo.testutils.client.exception.TestUtilsException;
import com.fenrovo.testutils.client.exception.TestUtilsTimeOutException;
import com.fenrovo.testutils.commons.utils.Asserts;
import com.fenrovo.testutils.commons.utils.LoggerUtils;
import com.fenrovo.testutils.commons.utils.TimeUtils;
import com.fenrovo.testutils.services.api.testutils.TestUtilsService;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.TestContext;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;
import com.fenrovo.testutils.services.client.testutils.TestUtilsServiceClient;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class TestStatusReceiver {

    private static final Logger LOG = LoggerUtils.getLogger();

    /**
     * When true, running out of time throws a TestUtilsTimeOutException. When false, the wait just
     * ends.
     */
    public static final boolean DEFAULT_REQUIRED = true;

    public static final int DEFAULT_PROCESS_TIMEOUT_IN_SECONDS = 15;

    public static final int DEFAULT_LABEL_TIMEOUT_IN_SECONDS = 15;

    /**
     * Built from serverUrl in the constructor and used only by sendCheckStatus.
     */
    private TestUtilsService client;
    private String defaultLabel;
    private int defaultProcessTimeout;
    private int defaultLabelTimeout;
    private boolean defaultRequired;
    /**
     * Left null until getTimer first needs it, which happens only when a wait has a scheduled
     * task.
     */
    private Timer timer;

    /**
     * Chains through the longer constructors, so both timeouts default to 15 seconds and required
     * to true.
     */
    public TestStatusReceiver(final String serverUrl, final String defaultLabel) {
        this(serverUrl, defaultLabel, DEFAULT_PROCESS_TIMEOUT_IN_SECONDS);
    }

    public TestStatusReceiver(final String serverUrl, final String defaultLabel, final int defaultProcessTimeout) {
        this(serverUrl, defaultLabel, defaultProcessTimeout, DEFAULT_LABEL_TIMEOUT_IN_SECONDS);
    }

    public TestStatusReceiver(final String serverUrl, final String defaultLabel, final int defaultProcessTimeout, final int defaultLabelTimeout) {
        this(serverUrl, defaultLabel, defaultProcessTimeout, defaultLabelTimeout, DEFAULT_REQUIRED);
    }

    public TestStatusReceiver(final String serverUrl, final String defaultLabel, final int defaultProcessTimeout, final int defaultLabelTimeout, final boolean defaultRequired) {
        this.client = new TestUtilsServiceClient(serverUrl);
        this.defaultLabel = defaultLabel;
        this.defaultProcessTimeout = defaultProcessTimeout;
        this.defaultLabelTimeout = defaultLabelTimeout;
        this.defaultRequired = defaultRequired;
    }

    /**
     * Each call makes a fresh config, so settings from one wait do not carry over into the next.
     */
    public ReceiverConfig config() {
        return new ReceiverConfig(this);
    }

    protected void doStart(final ReceiverConfig config) throws TestUtilsException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Test\u00a0[{}], Staring to wait...", config.label);
        }
        TimerTask timerTask = null;
        boolean finishedFlag;

        // The outer loop restarts the timeout clock. The inner loop polls until a running report,
        // a finished report or a timeout ends it.
        try {

            timerTask = this.createTimerTaskIfRequired(config.scheduleTask, config.schedulePeriod);

            while (true) {

                finishedFlag = false;
                // Reset on every outer pass. A running report breaks back out to here, so
                // processTimeout only bounds a stretch of absent, stale or failed checks.
                long start = TimeUtils.currentTimeSeconds();
                boolean timeoutFlag = false;

                while (true) {

                    TestContext test = this.sendCheckStatus(config.label);
                    if (test != null) {

                        // A report that TimeUtils.isTestTimeout finds older than labelTimeout is
                        // handled like a missing one: wait a second and check again.
                        if (!TimeUtils.isTestTimeout(test.getTimestamp(), config.labelTimeout)) {

                            if (TestStatus.RUNNING.equals(test.getStatus())) {
                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Test[{}], Waiting...", config.label);
                                }
                                Thread.sleep(1000);
                                // Skips the timeout check below, so a test that keeps reporting
                                // running can be waited on with no upper limit.
                                break;
                            } else if (TestStatus.FINISHED.equals(test.getStatus())) {
                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Test[{}], Finished to wait!", config.label);
                                }
                                finishedFlag = true;
                                break;
                            } else {
                                if (LOG.isInfoEnabled()) {
                                    LOG.info("Test[{}], Flag: {}", config.label, test.getStatus());
                                }
                                // Any status other than running or finished ends the wait at once.
                                // The catch below rethrows this exception unchanged.
                                throw new TestUtilsException("Unsupported test status type!");
                            }
                        } else {
                            LOG.info("Test[{}], Remote Timeout!", config.label);
                            Thread.sleep(1000);
                        }
                    } else {
                        LOG.info("Test[{}], Not found!", config.label);
                        Thread.sleep(1000);
                    }

                    // Reached only after absent, stale or failed checks, because the running and
                    // finished branches leave the inner loop first.
                    timeoutFlag = TimeUtils.isTimeout(config.processTimeout, start);
                    if (timeoutFlag) {
                        break;
                    }

                }

                if (finishedFlag) {
                    break;
                }
                // With required false a timeout is not an error: doStart simply returns, the same
                // as on finished.
                if (timeoutFlag) {
                    if (config.required) {
                        throw new TestUtilsTimeOutException("Timeout for '" + config.label + "'!");
                    } else {
                        break;
                    }
                }

            }

        } catch (TestUtilsException e) {
            // Rethrown as is, so the timeout subtype keeps its type for the caller.
            throw e;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Everything else, including an InterruptedException from the sleeps, reaches the
            // caller wrapped in TestUtilsException.
            throw new TestUtilsException(e);
        } finally {
            // Cancels the task and purges it from the shared timer, so it stops running once this
            // wait ends.
            if (timerTask != null) {
                try {
                    timerTask.cancel();
                    this.getTimer().purge();
                } catch (Exception e) {
                    // A cleanup failure is only printed, so it does not replace the wait's own
                    // result or exception.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns null when no task is given. The task runs immediately and then every period
     * milliseconds, so period must be positive or Timer.schedule throws.
     */
    protected TimerTask createTimerTaskIfRequired(final Runnable task, final int period) {
        TimerTask timerTask = null;
        if (task != null) {
            // Wrapped so that an exception from the task is logged rather than ending the timer
            // thread.
            timerTask = new RunnableTimerTask(task);
            // A delay of 0 starts the task at once on the timer thread, alongside the polling in
            // doStart.
            this.getTimer().schedule(timerTask, 0, period);
        }
        return timerTask;
    }

    /**
     * Returns null both when the service has nothing and when the call fails. A network error
     * therefore just leads to a one-second retry until processTimeout.
     */
    protected TestContext sendCheckStatus(final String label) {
        try {
            CheckStatusResponse response = this.client.checkStatus(new CheckStatusRequest(label));
            return response != null ? response.getTestContext() : null;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Lazily created and reused for all waits on this receiver; the Timer thread is a daemon, so
     * it does not keep the process alive, and is never cancelled here.
     */
    protected Timer getTimer() {
        if (this.timer == null) {
            this.timer = new Timer(true);
        }
        return timer;
    }

    /**
     * Fluent settings for one wait, copied from the parent's defaults. No task is scheduled unless
     * schedule is called.
     */
    public static class ReceiverConfig {
        private String label;
        private boolean required;
        private int processTimeout;
        private int labelTimeout;
        private Runnable scheduleTask;
        private int schedulePeriod;
        private TestStatusReceiver parent;

        /**
         * Private, so instances come only from TestStatusReceiver.config().
         */
        private ReceiverConfig(final TestStatusReceiver parent) {

            this.parent = parent;

            this.label = parent.defaultLabel;
            this.processTimeout = parent.defaultProcessTimeout;
            this.labelTimeout = parent.defaultLabelTimeout;
            this.required = parent.defaultRequired;
            this.scheduleTask = null;
            this.schedulePeriod = 0;
        }

        public ReceiverConfig label(String label) {
            // Only the label is checked, with Asserts.notEmpty. The other setters store their
            // values unchecked.
            Asserts.notEmpty(label, "Label");
            this.label = label;
            return this;
        }

        public ReceiverConfig required(final boolean required) {
            this.required = required;
            return this;
        }

        public ReceiverConfig processTimeout(final int processTimeout) {
            this.processTimeout = processTimeout;
            return this;
        }

        /**
         * schedulePeriod is in milliseconds, the time between runs of scheduleTask.
         */
        public ReceiverConfig schedule(final Runnable scheduleTask, final int schedulePeriod) {
            this.scheduleTask = scheduleTask;
            this.schedulePeriod = schedulePeriod;
            return this;
        }

        public ReceiverConfig labelTimeout(final int labelTimeout) {
            this.labelTimeout = labelTimeout;
            return this;
        }

        /**
         * Blocks the calling thread until the wait finishes, times out or throws.
         */
        public void start() {
            this.parent.doStart(this);
        }
    }

    /**
     * Adapts a plain Runnable to the TimerTask type that java.util.Timer schedules.
     */
    protected static class RunnableTimerTask extends TimerTask {
        private Runnable runnable;

        public RunnableTimerTask(final Runnable runnable) {
            this.runnable = runnable;
        }

        /**
         * An exception is logged, so it does not kill the timer thread shared by later waits.
         */
        @Override
        public void run() {
            try {
                this.runnable.run();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
