/*
 * HTTP implementation of the service interface, posting each request as a JSON body through one
 * RestTemplate.
 */
package com.fenrovo.testutils.services.client.testutils;

import com.fenrovo.testutils.services.api.testutils.TestUtilsService;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusRequest;
import com.fenrovo.testutils.services.api.testutils.model.CheckStatusResponse;
import com.fenrovo.testutils.services.api.testutils.model.RegisterRequest;
import com.fenrovo.testutils.services.api.testutils.model.RegisterResponse;

import org.springframework.web.client.RestTemplate;

/**
 * Calls the server's routes with the request as a JSON body and returns the parsed answer.
 */
public class TestUtilsServiceClient implements TestUtilsService {

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Route paths begin with a slash, so the tests pass the scheme, host and port with no trailing
     * slash.
     */
    private final String serverUrl;

    public TestUtilsServiceClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public RegisterResponse register(RegisterRequest request) {
        // Under RestTemplate's default error handling, a 4xx or 5xx answer throws rather than
        // returning a response.
        return restTemplate.postForObject(serverUrl + "/register", request, RegisterResponse.class);
    }

    @Override
    public CheckStatusResponse checkStatus(CheckStatusRequest request) {
        return restTemplate.postForObject(serverUrl + "/check", request, CheckStatusResponse.class);
    }
}
