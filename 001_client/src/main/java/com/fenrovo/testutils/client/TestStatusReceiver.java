/*
 * Blocks a caller until a remote test, identified by a key, is reported finished, by polling a
 * TestUtilsService for that key's status. waitFor loops over sendCheckStatus and isTimeout. A
 * fresh RUNNING status resets a budget of fifteen one-second retries, while a missing record or a
 * heartbeat older than five seconds uses one retry up. FINISHED or an exhausted budget ends the
 * wait. An optional Runnable runs on a daemon Timer for the length of the wait and is cancelled
 * afterwards, and TestStatusSender paces its RUNNING heartbeats by RECEIVER_TIMEOUT_WAIT.
 */
package com.fenrovo.testutils.client;

import com.fenrovo.testutils.commons.exception.SystemException;
import com.fenrovo.testutils.commons.utils.LoggerUtils;
import com.fenrovo.testutils.services.api.testutils.TestUtilsService;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.TestContext;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;
import com.fenrovo.testutils.services.client.testutils.TestUtilsServiceClient;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class TestStatusReceiver {

    private static final Logger LOG = LoggerUtils.getLogger();

    /**
     * Seconds a status timestamp may lag behind the current time before isTimeout treats it as
     * stale.
     */
    public static final int RECEIVER_CHECK_PERIOD = 5;
    /**
     * Milliseconds slept after a RUNNING status; TestStatusSender also sleeps this long between
     * heartbeats.
     */
    public static final int RECEIVER_TIMEOUT_WAIT = 1000;
    public static final int RECEIVER_RETRY_WAIT = 1000;
    /**
     * Consecutive not-found or stale checks tolerated; with the 1000 ms retry wait this gives
     * about 15 seconds without a fresh heartbeat before waitFor returns.
     */
    public static final int RECEIVER_RETRY_COUNT = 15;

    private Timer timer;
    private TestUtilsService client;
    private String defaultLabel;

    public TestStatusReceiver(String defaultLabel, String serverUrl) {
        this.defaultLabel = defaultLabel;

        // Daemon timer thread, so a pending repeat task cannot keep the JVM alive.
        timer = new Timer(true);

        client = new TestUtilsServiceClient(serverUrl);
    }

    public void waitFor() {
        waitFor(defaultLabel);
    }

    public void waitFor(int repeatTime, Runnable runnable) {
        waitFor(defaultLabel, repeatTime, runnable);
    }

    public void waitFor(String key) {
        waitFor(key, 0, null);
    }

    /**
     * When runnable is given, repeatTime is its period in milliseconds and must be positive, since
     * Timer.schedule rejects other periods and that failure is rethrown as SystemException.
     */
    public void waitFor(String key, int repeatTime, Runnable runnable) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Test\u00a0[{}], Starting check key...", key);
        }

        int retry;

        FutureTimerTask task = null;

        try {
            if (runnable != null) {
                task = new FutureTimerTask(runnable);

                timer.schedule(task, 0, repeatTime);
            }

            // Keeps polling until the test finishes or the retries run out
            do {
                // Every pass of the outer loop restores the full budget, so only an unbroken run
                // of not-found or stale checks can exhaust it.
                retry = RECEIVER_RETRY_COUNT;

                do {
                    TestContext test;

                    test = sendCheckStatus(key);

                    // Failed calls also arrive here as null and count against the budget.
                    if (test == null) {
                        LOG.info("Test[{}], Not found!", key);

                        // Not found
                        Thread.sleep(RECEIVER_RETRY_WAIT);
                    } else if (isTimeout(test, key)) {
                        LOG.info("Test[{}], Timeout!", key);

                        Thread.sleep(RECEIVER_RETRY_WAIT);
                    } else if (TestStatus.RUNNING.equals(test.getStatus())) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Test[{}], Running flag.", key);
                        }

                        Thread.sleep(RECEIVER_TIMEOUT_WAIT);

                        // Leaving with retry still at least 1 restarts the outer loop with a fresh
                        // budget.
                        break;
                    } else if (TestStatus.FINISHED.equals(test.getStatus())) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Test[{}], Finished flag.", key);
                        }

                        // Zero fails both loop conditions, which ends the wait.
                        retry = 0;

                        break;
                    } else {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Test[{}], Flag: {}", key, test.getStatus());
                        }

                        // Any other status polls again at once, without sleeping, and also resets
                        // the budget.
                        break;
                    }
                } while (--retry > 0);
            } while (retry >= 1);

        } catch (Exception e) {
            // An interruption during a sleep lands here too and is rethrown wrapped.
            LOG.error(e.getMessage(), e);
            throw new SystemException(e);
        } finally {
            if (task != null) {
                // Stops the repeat task even on failure; purge drops cancelled tasks from the
                // timer's queue.
                task.cancel();

                timer.purge();
            }
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Test\u00a0[{}], Finished check key...", key);
        }
    }

    /**
     * True when the test's timestamp, read as epoch milliseconds, is strictly older than now minus
     * RECEIVER_CHECK_PERIOD: a current time of 100000 ms gives a cutoff of 95000, so 94000 is
     * stale and 95000 is not. The UTC zone does not change the instants compared.
     */
    private boolean isTimeout(TestContext test, String key) {
        Calendar expireCal;
        Calendar testCal;

        expireCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expireCal.add(Calendar.SECOND, -RECEIVER_CHECK_PERIOD);

        testCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        testCal.setTimeInMillis(test.getTimestamp());

        return testCal.getTime().before(expireCal.getTime());
    }

    /**
     * Returns null on a null response or on any client exception, after logging it.
     */
    private TestContext sendCheckStatus(String key) {
        CheckStatusResponse response;
        TestContext test;

        try {
            response = client.checkStatus(new CheckStatusRequest(key));

            test = (response == null) ? null : response.getTestContext();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);

            test = null;
        }

        return test;
    }

    /**
     * Catches exceptions from the runnable because an uncaught one would kill the Timer thread and
     * cancel every task scheduled on it.
     */
    protected class FutureTimerTask extends TimerTask {
        private Runnable runnable;

        public FutureTimerTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
