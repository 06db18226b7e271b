/*
 * Tests how configuration properties are layered and read, with later layers winning: a class path
 * file, a same-named file under the user home's conf folder, then system properties. It also
 * checks that a missing required key fails with the key as its message. A child JVM running this
 * class's main checks that a conf folder under the execution path is read even when that path
 * holds a space.
 */
package com.fenrovo.testutils.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigsTest {

  @Test
  void laterLayersOverrideEarlierOnes(@TempDir Path home) throws IOException {
    // The home is a temp dir, so the user layer is built fresh; its file holds one key of its own
    // and one key that the system layer overrides.
    Path conf = Files.createDirectories(home.resolve(".fenrovoConf"));
    Files.writeString(conf.resolve("layering.properties"),
            "fenrovo.test.userHome=user home\nfenrovo.test.system=user home\n");
    // These properties are JVM-wide, so they are saved or cleared in finally to keep them from
    // leaking into other tests.
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    System.setProperty("fenrovo.test.system", "system");
    System.setProperty("fenrovo.test.onlySystem", "system");
    try {
      // Each assertion reads a key set by a different mix of layers: class path only, user home
      // only, user home and system, and system only.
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

  @Test
  void confFolderIsReadAtAnExecutionPathWithASpace(@TempDir Path dir) throws IOException {
    Path conf = Files.createDirectories(dir.resolve("app dir").resolve("conf"));
    Files.writeString(conf.resolve("fenrovo.properties"), "fenrovo.test.conf=conf folder\n");
    // The folder holding conf goes first on the child's class path, which makes it the execution
    // path; the space in "app dir" is the case under test.
    String classPath = conf.getParent() + File.pathSeparator + System.getProperty("java.class.path");
    Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", classPath, ConfigsTest.class.getName(), "fenrovo.test.conf").redirectErrorStream(true).start();

    // Reading to the end of the stream also waits for the child to finish; stderr is merged in, so
    // any failure shows in the assertion message.
    String out = new String(child.getInputStream().readAllBytes());
    assertTrue(out.contains("fenrovo.test.conf=conf folder"), out);
  }

  /**
   * Run by the test above in a process whose execution path is its first class path folder.
   */
  public static void main(String[] args) {
    System.out.println(args[0] + "=" + Configs.getProperty(args[0]));
  }
}
