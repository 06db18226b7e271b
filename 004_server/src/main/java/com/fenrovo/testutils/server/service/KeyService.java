/*
 * Keeps each key's latest test status in memory: register records it with a timestamp, and check
 * reads it back.
 */
package com.fenrovo.testutils.server.service;

import com.fenrovo.testutils.services.api.testutils.model.TestContext;
import com.fenrovo.testutils.services.api.testutils.model.TestStatus;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class KeyService {

    /**
     * Being static, the map is shared by every instance; 256 is only an initial capacity, not a
     * limit.
     */
    private static final ConcurrentHashMap<String, TestContext> KEYS = new ConcurrentHashMap<>(256);

    public TestContext register(String key, TestStatus status) {
        TestContext ctx = new TestContext();
        ctx.setTimestamp(System.currentTimeMillis());
        ctx.setStatus(status);
        ctx.setKey(key);
        // Registering a key again replaces its earlier context; a null key makes ConcurrentHashMap
        // throw NullPointerException.
        KEYS.put(key, ctx);
        return ctx;
    }

    public TestContext check(String key) {
        return KEYS.get(key);
    }

}
