package com.fenrovo.testutils.services.api.testutils;

import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.RegisterRequest;
import com.fenrovo.testutils.services.api.testutils.model.RegisterResponse;

/**
 * Served by the server's controller on POST /register and POST /check, and called by the client.
 */
public interface TestUtilsService {

    /**
     * Stores or updates the key's context with the given status and returns it.
     */
    RegisterResponse register(RegisterRequest request);

    /**
     * The answer holds a null context when the key is unknown or its context is older than 30 s.
     */
    CheckStatusResponse checkStatus(CheckStatusRequest request);

}
