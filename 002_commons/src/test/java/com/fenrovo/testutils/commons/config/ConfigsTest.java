package com.fenrovo.testutils.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigsTest {

  @Test
  void laterLayersOverrideEarlierOnes(@TempDir Path home) throws IOException {
    Path conf = Files.createDirectories(home.resolve(".fenrovoConf"));
    Files.writeString(conf.resolve("layering.properties"),
            "fenrovo.test.userHome=user home\nfenrovo.test.system=user home\n");
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    System.setProperty("fenrovo.test.system", "system");
    System.setProperty("fenrovo.test.onlySystem", "system");
    try {
      Map<String, String> all = new ConfigsFactory().create("layering.properties");

      assertEquals("class path", all.get("fenrovo.test.classPath"));
      assertEquals("user home", all.get("fenrovo.test.userHome"));
      assertEquals("system", all.get("fenrovo.test.system"));
      assertEquals("system", all.get("fenrovo.test.onlySystem"));
    } finally {
      System.setProperty("user.home", userHome);
      System.clearProperty("fenrovo.test.system");
      System.clearProperty("fenrovo.test.onlySystem");
    }
  }

  @Test
  void missingRequiredKeyThrowsWithItsName() {
    assertEquals("INFO", Configs.getRequiredProperty("fenrovo.log.root.level"));

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> Configs.getRequiredProperty("fenrovo.test.missing"));
    assertEquals("fenrovo.test.missing", e.getMessage());
  }
}
