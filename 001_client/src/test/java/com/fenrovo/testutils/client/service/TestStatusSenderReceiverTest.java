/*
 * Exercises the builder-style sender and receiver against the server on a random port; unlike the
 * earlier pair, their constructors take the URL first. A sender's start(task) runs the task under
 * a label, while a receiver's start() waits for that label's task to finish. processTimeout and
 * labelTimeout are given in seconds, and required chooses whether a timeout throws. The remaining
 * tests fix how task exceptions, failing scheduled callbacks, a zero schedule period and an empty
 * label come out.
 */
package com.fenrovo.testutils.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrovo.testutils.client.exception.TestUtilsException;
import com.fenrovo.testutils.client.exception.TestUtilsTimeOutException;
import com.fenrovo.testutils.server.TestUtilsServerApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(classes = TestUtilsServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TestStatusSenderReceiverTest {

    @LocalServerPort
    int port;

    @Test
    void receiverReturnsOnceTheSendersTaskEnds() throws Exception {
        String url = "http://localhost:" + port;
        AtomicBoolean taskEnded = new AtomicBoolean();
        AtomicInteger scheduled = new AtomicInteger();
        // Runs for 3 s, so the wait spans more than the receiver's 2 s limits.
        Callable<String> task = () -> {
            Thread.sleep(3000);
            taskEnded.set(true);
            return "done";
        };
        // Catching Throwable wraps anything start throws, so sent.get() reports it.
        CompletableFuture<String> sent = CompletableFuture.supplyAsync(() -> {
            try {
                return new TestStatusSender(url, "unused").config().label("service-pair").processTimeout(30).start(task);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });

        // a status older than 2 s, or none for 2 s, would time out: the sender's heartbeat keeps it fresh
        new TestStatusReceiver(url, "unused").config().label("service-pair").required(true)
                .processTimeout(2).labelTimeout(2).schedule(scheduled::incrementAndGet, 200).start();

        // Read after the receiver returned, so this proves the wait ended no earlier than the
        // task.
        assertTrue(taskEnded.get());
        assertTrue(scheduled.get() > 0);
        assertEquals("done", sent.get());
    }

    @Test
    void taskExceptionComesOutOfStart() {
        TestStatusSender sender = new TestStatusSender("http://localhost:" + port, "service-failing");

        // The task's own IllegalStateException is expected out of start as that type.
        assertThrows(IllegalStateException.class, () -> sender.config().start((Callable<Object>) () -> {
            throw new IllegalStateException("task failed");
        }));
    }

    @Test
    void receiverTimesOutOnALabelThatNobodySends() {
        TestStatusReceiver receiver = new TestStatusReceiver("http://localhost:" + port, "service-nobody");

        // With required true, an unsent label throws after one second; the same wait on the next
        // line, with required false, returns normally.
        assertThrows(TestUtilsTimeOutException.class, () -> receiver.config().required(true).processTimeout(1).start());
        receiver.config().required(false).processTimeout(1).start();
    }

    @Test
    void scheduledTaskFaultsDoNotEndTheWaitAsIfFinished() {
        TestStatusReceiver receiver = new TestStatusReceiver("http://localhost:" + port, "service-nobody");
        AtomicInteger runs = new AtomicInteger();
        // Fails only on its first run, so later runs show that scheduling went on after the fault.
        Runnable failsFirst = () -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("callback failed");
            }
        };

        // the callback's failure leaves the receiver's timer working for the next wait
        receiver.config().required(false).processTimeout(1).schedule(failsFirst, 100).start();
        // The test expects this wait to throw, although the previous config on this receiver set
        // required false.
        assertThrows(TestUtilsTimeOutException.class, () -> receiver.config().processTimeout(1).schedule(failsFirst, 100).start());
        // These were two one-second waits at a 100 ms period, so more than two runs means the
        // callback kept firing after its failure.
        assertTrue(runs.get() > 2);

        // a zero period cannot be scheduled: the wait fails instead of returning at once
        TestUtilsException e = assertThrows(TestUtilsException.class, () -> receiver.config().processTimeout(1).schedule(failsFirst, 0).start());
        // The scheduling error arrives as the cause of the library exception, not as the thrown
        // type.
        assertEquals(IllegalArgumentException.class, e.getCause().getClass());
    }

    @Test
    void emptyLabelIsRejected() {
        // label("") rejects an empty label at once, before any start.
        assertThrows(IllegalArgumentException.class, () -> new TestStatusSender("http://localhost:" + port, "x").config().label(""));
        assertThrows(IllegalArgumentException.class, () -> new TestStatusReceiver("http://localhost:" + port, "x").config().label(""));
    }
}
