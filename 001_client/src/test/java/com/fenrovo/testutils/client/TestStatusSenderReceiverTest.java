/*
 * Exercises the earlier sender and receiver pair against the server started on a random port. A
 * pool thread runs a task under a label through control(..), while the test thread blocks in
 * waitFor(..) on that label. The tests expect waitFor to return only after the task has ended, a
 * busy sender to refuse a second task, and a task's error to pass out of control. They also expect
 * waitFor to give up on its own when nobody sends.
 */
package com.fenrovo.testutils.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrovo.testutils.commons.exception.SystemException;
import com.fenrovo.testutils.server.TestUtilsServerApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The earlier API: control(..) and waitFor(..).
 */
@SpringBootTest(classes = TestUtilsServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TestStatusSenderReceiverTest {

    @LocalServerPort
    int port;

    @Test
    void waitForReturnsOnceTheControlledTaskEnds() throws Exception {
        String url = "http://localhost:" + port;
        AtomicBoolean taskEnded = new AtomicBoolean();
        AtomicInteger callbacks = new AtomicInteger();
        // The 3 s sleep outlasts many checks, so taskEnded shows that waitFor did not return
        // early.
        Callable<String> task = () -> {
            Thread.sleep(3000);
            taskEnded.set(true);
            return "done";
        };
        // Runs control off the test thread and wraps checked exceptions, because a Supplier cannot
        // throw them.
        CompletableFuture<String> sent = CompletableFuture.supplyAsync(() -> {
            try {
                return new TestStatusSender("earlier-pair", url).control(task);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        new TestStatusReceiver("earlier-pair", url).waitFor(200, callbacks::incrementAndGet);

        assertTrue(taskEnded.get());
        assertTrue(callbacks.get() > 0);
        assertEquals("done", sent.get());
    }

    @Test
    void secondControlWhileOneRunsThrows() throws Exception {
        TestStatusSender sender = new TestStatusSender("earlier-busy", "http://localhost:" + port);
        // started shows that the first task is inside control, and release holds it there, so the
        // second call meets a busy sender without relying on timing.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
            try {
                sender.control(() -> {
                    started.countDown();
                    release.await();
                    return null;
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        started.await();

        assertThrows(SystemException.class, () -> sender.control(() -> { }));
        release.countDown();
        // Joining the first task surfaces any failure it had and leaves the sender idle.
        first.get();
    }

    @Test
    void taskErrorComesOutOfControl() {
        TestStatusSender sender = new TestStatusSender("earlier-failing", "http://localhost:" + port);

        // The cast picks the Runnable overload, and the error must come out as an AssertionError
        // itself.
        assertThrows(AssertionError.class, () -> sender.control((Runnable) () -> {
            throw new AssertionError("task failed");
        }));
    }

    @Test
    void waitForGivesUpAfterFifteenFailedChecks() {
        long start = System.currentTimeMillis();

        // No sender uses this label, so only the receiver's own limit ends the wait, and it
        // returns without throwing.
        new TestStatusReceiver("earlier-nobody", "http://localhost:" + port).waitFor();

        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 14_000 && waited < 30_000, "waited " + waited + " ms");
    }
}
