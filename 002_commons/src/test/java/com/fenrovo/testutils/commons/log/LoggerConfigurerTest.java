/*
 * Checks that logging configured only through system properties sends INFO lines to a size-rolled
 * file and only ERROR lines to mail. A GreenMail SMTP server on a free port receives the mail. The
 * test logs an info line and an error line, then writes enough lines to force several roll-overs.
 * It reads every file in the temp log folder after stopping the logger context.
 */
package com.fenrovo.testutils.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets file and mail logging on before the first logger use, so that logback's own call of
 * LoggerConfigurer reads them.
 */
class LoggerConfigurerTest {

  @TempDir
  Path logPath;

  @Test
  void fileGetsInfoAndMailGetsOnlyError() throws Exception {
    // Binding port 0 yields a free port, and the socket is closed so that GreenMail can bind it.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Must come before the first getLogger below; the 1KB maxSize keeps the file small enough to
    // roll quickly.
    System.setProperty("fenrovo.log.file.enabled", "true");
    System.setProperty("fenrovo.log.file.path", logPath.toString());
    System.setProperty("fenrovo.log.file.maxSize", "1KB");
    System.setProperty("fenrovo.log.mail.enabled", "true");
    System.setProperty("fenrovo.mail.host", "127.0.0.1");
    System.setProperty("fenrovo.mail.port", String.valueOf(port));
    System.setProperty("fenrovo.mail.username", "logger");
    System.setProperty("fenrovo.mail.password", "secret");
    System.setProperty("fenrovo.mail.smtp.tls", "false");
    System.setProperty("fenrovo.log.mail.from", "logger@localhost");
    System.setProperty("fenrovo.log.mail.to", "team@localhost");
    System.setProperty("fenrovo.log.mail.subject", "Test utilities error");
    System.setProperty("fenrovo.log.mail.level", "INFO");

    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    // Matches the mail username and password properties, so the appender's SMTP login is accepted.
    greenMail.setUser("logger@localhost", "logger", "secret");
    greenMail.start();
    try {
      Logger log = LoggerFactory.getLogger(LoggerConfigurerTest.class);
      log.info("an info line");
      log.error("an error line");

      // One mail must arrive within 10 s and no second mail within a further 1 s, so the info line
      // produced no mail.
      assertTrue(greenMail.waitForIncomingEmail(10_000, 1));
      assertFalse(greenMail.waitForIncomingEmail(1_000, 2));
      MimeMessage mail = greenMail.getReceivedMessages()[0];
      assertEquals("Test utilities error", mail.getSubject());
      String body = GreenMailUtil.getBody(mail);
      assertTrue(body.contains("an error line"));
      assertFalse(body.contains("an info line"));

      // each round passes the 1 KB limit, and its pause lets logback check the size on the next line
      for (int i = 0; i < 30; i++) {
        log.info("rolled line {}. {}", i, "x".repeat(100));
        if (i % 10 == 9) {
          Thread.sleep(1000);
        }
      }
    } finally {
      greenMail.stop();
    }

    // stopping the context flushes the asynchronous file appender
    ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    File[] files = logPath.toFile().listFiles();
    String all = "";
    for (File file : files) {
      all += Files.readString(file.toPath());
    }
    // At least three files means the log rolled at least twice, and every numbered line must
    // appear somewhere, so none were lost across a roll-over.
    assertTrue(files.length >= 3, "the active file and the rolled ones in the log path");
    // The expected text fixes the line layout: padded level, thread in brackets, abbreviated
    // logger name, then the message.
    assertTrue(all.contains("INFO  [main] c.f.t.c.log.LoggerConfigurerTest - an info line"));
    for (int i = 0; i < 30; i++) {
      assertTrue(all.contains("rolled line " + i + ". "), "line " + i);
    }
  }
}
