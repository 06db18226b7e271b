/*
 * Boots the Spring Boot server; the tests start the same class on a random port.
 */
package com.fenrovo.testutils.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LoggingSystem;

@SpringBootApplication
public class TestUtilsServerApplication {

	/**
	 * The property must be set before run, because Spring reads it when it picks its logging
	 * system.
	 */
	public static void main(String[] args) {
		// Logging is left to the project's own LoggerConfigurer.
		System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
		SpringApplication.run(TestUtilsServerApplication.class, args);
	}

}
