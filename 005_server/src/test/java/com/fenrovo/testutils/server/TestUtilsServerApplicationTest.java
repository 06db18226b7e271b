/*
 * Drives the server's /register and /check routes over HTTP on a random port and inspects the
 * injected KeyService that holds the contexts. It checks four things: registering creates a
 * timestamped context, registering again updates that same object's status, an unknown key answers
 * null, and a context more than 30 s old is no longer returned.
 */
package com.fenrovo.testutils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrovo.testutils.server.service.KeyService;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.RegisterRequest;
import com.fenrovo.testutils.services.api.testutils.model.RegisterResponse;
import com.fenrovo.testutils.services.api.testutils.model.TestContext;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TestUtilsServerApplicationTest {

	@Autowired
	TestRestTemplate rest;

	@Autowired
	KeyService keyService;

	@Test
	void registerThenCheckAnswersTheContextAndFinishedUpdatesIt() {
		long before = System.currentTimeMillis();
		register("server-job", TestStatus.RUNNING);

		TestContext running = check("server-job");
		assertEquals("server-job", running.getKey());
		assertEquals(TestStatus.RUNNING, running.getStatus());
		// The timestamp lies between the moment before registering and now, so the server stamps
		// it at registration.
		assertTrue(running.getTimestamp() >= before && running.getTimestamp() <= System.currentTimeMillis());

		// Captured before the second register; assertSame below proves that the update changed
		// this object rather than replacing it.
		TestContext held = keyService.check("server-job");
		TestContext finished = register("server-job", TestStatus.FINISHED);
		assertEquals(TestStatus.FINISHED, finished.getStatus());
		assertEquals(TestStatus.FINISHED, check("server-job").getStatus());
		assertSame(held, keyService.check("server-job"));
	}

	@Test
	void unknownKeyAnswersNullContext() {
		assertNull(check("never-registered"));
	}

	@Test
	void contextOlderThanThirtySecondsIsDropped() {
		register("stale-job", TestStatus.RUNNING);
		// Moves the stored timestamp 31 s back, just past the 30 s limit, so the test needs no
		// real wait.
		keyService.check("stale-job").setTimestamp(System.currentTimeMillis() - 31_000);

		assertNull(check("stale-job"));
	}

	private TestContext register(String key, TestStatus status) {
		// Both helpers unwrap the response to its context, so the tests compare contexts directly.
		return rest.postForObject("/register", new RegisterRequest(key, status), RegisterResponse.class).getTestContext();
	}

	private TestContext check(String key) {
		return rest.postForObject("/check", new CheckStatusRequest(key), CheckStatusResponse.class).getTestContext();
	}
}
