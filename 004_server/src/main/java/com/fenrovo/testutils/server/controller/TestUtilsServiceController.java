/*
 * Exposes two POST endpoints that take validated JSON bodies, pass them to KeyService and wrap the
 * returned TestContext in a response object. Register stores a status under a key and answers with
 * the new context. Check looks up the context saved for a key. The service keeps the state, so
 * check only finds something after a register call with the same key. Both endpoints log the
 * request and the response at info level.
 */
package com.fenrovo.testutils.server.controller;

import com.fenrovo.testutils.commons.utils.LoggerUtils;
import com.fenrovo.testutils.server.service.KeyService;
import com.fenrovo.testutils.services.api.testutils.TestUtilsService;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.RegisterRequest;
import com.fenrovo.testutils.services.api.testutils.model.RegisterResponse;
import com.fenrovo.testutils.services.api.testutils.model.TestContext;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestUtilsServiceController implements TestUtilsService {

    public static final Logger LOG = LoggerUtils.getLogger();

    @Autowired
    KeyService keyService;
    
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    public RegisterResponse register(@Valid @RequestBody final RegisterRequest request) {
        // The guard skips building the concatenated message, and so skips calling the request's
        // toString, when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info("Register Request: " + request);
        }
        // The returned context is the same object KeyService just put into its map, carrying the
        // server's current time as its timestamp.
        TestContext ctx = keyService.register(request.getKey(), request.getTestStatus());
        RegisterResponse response = new RegisterResponse();
        response.setTestContext(ctx);
        if (LOG.isInfoEnabled()) {
            LOG.info("Register Response: " + response);
        }
        return response;
    }

    @RequestMapping(value = "/check", method = RequestMethod.POST)
    public CheckStatusResponse checkStatus(@Valid @RequestBody final CheckStatusRequest request) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Check Status Request: " + request);
        }
        // An unknown key makes the map lookup return null, so the response is built with a null
        // test context rather than an error.
        TestContext ctx = keyService.check(request.getKey());
        CheckStatusResponse response = new CheckStatusResponse();
        response.setTestContext(ctx);
        if (LOG.isInfoEnabled()) {
            LOG.info("Check Status Response: " + response);
        }
        return response;
    }
}
