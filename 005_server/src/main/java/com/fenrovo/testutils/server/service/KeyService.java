/*
 * Keeps test statuses in memory by key: register stores or updates an entry with the current time,
 * and check returns the entry unless it has timed out, deleting expired entries when they are
 * read.
 */
package com.fenrovo.testutils.server.service;

import com.fenrovo.testutils.commons.utils.TimeUtils;
import com.fenrovo.testutils.services.api.testutils.model.TestContext;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class KeyService {

	/**
	 * The map is static, so every instance shares it, and an entry stays until a check finds it
	 * timed out.
	 */
	private static final ConcurrentHashMap<String, TestContext> KEYS = new ConcurrentHashMap<>(256);

	public TestContext register(String key, TestStatus status) {
		TestContext ctx = KEYS.get(key);
		if (ctx == null) {
			ctx = new TestContext();
			ctx.setKey(key);
			KEYS.put(key, ctx);
		}

		ctx.setTimestamp(System.currentTimeMillis());
		ctx.setStatus(status);
		return ctx;
	}

	public TestContext check(String key) {
		TestContext testContext = KEYS.get(key);
		if (testContext != null) { // check whether test status update timeout or not?
			if (TimeUtils.isTestTimeout(testContext.getTimestamp(), 30)) {
				KEYS.remove(key);
				testContext = null;
			}
		}

		return testContext;
	}
	
}
