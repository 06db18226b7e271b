/*
 * Serves two POST endpoints backed by a shared KeyService: /register records a status for a test
 * key and /check reads it back. Each handler logs the request, passes the key to KeyService, wraps
 * the returned TestContext in a response object and logs the result. A null context in the
 * response means the key is unknown or has timed out, and it reaches the client as is rather than
 * as an error.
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

	/**
	 * One static logger from LoggerUtils is shared by every instance of this controller.
	 */
	public static final Logger LOG = LoggerUtils.getLogger();

	@Autowired
	KeyService keyService;

	@Override
	@RequestMapping(value = "/register", method = RequestMethod.POST)
	public RegisterResponse register(@Valid @RequestBody RegisterRequest request) {
		// When info logging is off, the isInfoEnabled guard skips the log call and the request
		// getters it would run.
		if (LOG.isInfoEnabled()) {
			LOG.info("Register Request: key={}, status={}", request.getKey(), request.getTestStatus());
		}

		// Creates the entry if the key is new; otherwise it overwrites the entry's status and
		// refreshes its timestamp.
		TestContext ctx = keyService.register(request.getKey(), request.getTestStatus());

		RegisterResponse response = new RegisterResponse();
		response.setTestContext(ctx);

		if (LOG.isInfoEnabled()) {
			if (response.getTestContext() == null) {
				LOG.info("Register Response: key={} not found!", request.getKey());
			} else {
				LOG.info("Regsiter Response: key={}, status={}, timestamp={}", response.getTestContext().getKey(), response.getTestContext().getStatus(), response.getTestContext().getTimestamp());
			}
		}
		return response;
	}

	@Override
	@RequestMapping(value = "/check", method = RequestMethod.POST)
	public CheckStatusResponse checkStatus(@Valid @RequestBody CheckStatusRequest request) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Check Status Request: key={}", request.getKey());
		}

		// Returns null for an unknown key, and also for a key whose timestamp has timed out, which
		// KeyService deletes during this call.
		TestContext ctx = keyService.check(request.getKey());

		CheckStatusResponse response = new CheckStatusResponse();
		response.setTestContext(ctx);
		if (LOG.isInfoEnabled()) {
			if (response.getTestContext() == null) {
				LOG.info("Check Status Response: key={} not found!", request.getKey());
			} else {
				LOG.info("Check Status Response: key={}, status={}, timestamp={}", response.getTestContext().getKey(), response.getTestContext().getStatus(),
						response.getTestContext().getTimestamp());
			}
		}
		return response;
	}

}
