/*
 * Merges settings for a list of property file names from several sources into one map, each later
 * source replacing matching keys. For each file in turn it reads every class-path resource under
 * com/fenrovo/config, then conf/ under the running path, then .fenrovoConf under the user home.
 * After all files, system properties and then environment variables are layered on, taking only
 * keys already present or starting with fenrovo. An unreadable file is logged and skipped, and a
 * failed read throws SystemException.
 */
package com.fenrovo.testutils.commons.config;

import com.fenrovo.testutils.commons.exception.SystemException;
import com.fenrovo.testutils.commons.utils.TypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.SubstituteLoggerFactory;

public class ConfigsFactory {

  private static final String CONF_FOLDER_ON_CLASS_PATH = "com/fenrovo/config";
  private static final String CONF_FOLDER_ON_USER_HOME = ".fenrovoConf";
  private static final String CONF_FOLDER_ON_EXECUTION_PATH = "conf";
  private static final String CONFIG_KEY_PREFIX = "fenrovo";

  public ConfigsFactory() {

  }

  /**
   * Example: if persistence.properties on the class path sets a=1, conf/persistence.properties
   * sets a=2 and -Da=3 is passed, the result holds a=3, since system properties are applied after
   * files and a is already a known key.
   */
  public Map<String, String> create(String... configFiles) {
    log("Initializing...");
    Map<String, String> all = new HashMap<>();
    String runningPath = getRunningPath();
    String userHome = System.getProperty("user.home");
    for (String configFile : configFiles) {
      Map<String, String> fromClassPath =
              getFromClassPath(CONF_FOLDER_ON_CLASS_PATH + "/" + configFile);
      if (TypeUtils.isNotEmpty(fromClassPath)) {
        log("Loading configuration from class path for " + configFile);
        all.putAll(fromClassPath);
      }
      String executionPath = getPath(runningPath, CONF_FOLDER_ON_EXECUTION_PATH, configFile);
      Map<String, String> fromExecutionPath = getFromFile(executionPath);
      if (TypeUtils.isNotEmpty(fromExecutionPath)) {
        log("Loading configuration from execution path for " + configFile);
        all.putAll(fromExecutionPath);
      }
      if (TypeUtils.isNotEmpty(userHome)) {
        String userHomePath = getPath(userHome, CONF_FOLDER_ON_USER_HOME, configFile);
        Map<String, String> fromUserHome = getFromFile(userHomePath);
        if (TypeUtils.isNotEmpty(fromUserHome)) {
          log("Loading configuration from user home directory for " + configFile);
          all.putAll(fromUserHome);
        }
      }
    }
    if (all.isEmpty()) {
      log("Cannot found any configuration from config files.");
    }

    Map<String, String> fromSystemProperties = getFromSystemProperties(all);
    if (TypeUtils.isNotEmpty(fromSystemProperties)) {
      for (Map.Entry<String, String> entry : fromSystemProperties.entrySet()) {
        // only the key is logged, values may hold credentials
        log("System property: " + entry.getKey());
      }
      all.putAll(fromSystemProperties);
    }

    // Runs after system properties, so an environment variable wins over both a file and a -D
    // value for the same key.
    Map<String, String> fromEnvProperties = getFromEnvProperties(all);
    if (TypeUtils.isNotEmpty(fromEnvProperties)) {
      for (Map.Entry<String, String> entry : fromEnvProperties.entrySet()) {
        log("Env property: " + entry.getKey());
      }
      all.putAll(fromEnvProperties);
    }

    return all;
  }

  /**
   * Class path lookups can find one resource per jar or directory; their maps are merged in the
   * loader's enumeration order, later ones replacing earlier keys. Returns an empty map when none
   * exist, and null if the lookup itself fails.
   */
  private Map<String, String> getFromClassPath(String name) {
    Enumeration<URL> resources;
    try {
      resources = getLoader().getResources(name);
    } catch (IOException e) {
      return null;
    }
    Map<String, String> propertiesMap = new HashMap<>();
    while (resources.hasMoreElements()) {
      URL resource = resources.nextElement();
      propertiesMap.putAll(loadResource(resource));
    }
    return propertiesMap;
  }

  /**
   * Returns null when the path is not a regular file or cannot be read, so a missing file is
   * skipped without any message.
   */
  private Map<String, String> getFromFile(String name) {
    File file = new File(name);
    if (file.isFile() && file.exists()) {
      if (!file.canRead()) {
        log(file.getPath() + " is not readable!");
        return null;
      }
      try {
        URL resource = file.toURI().toURL();
        return loadResource(resource);
      } catch (MalformedURLException e) {
        throw new SystemException(e);
      }
    }
    return null;
  }

  /**
   * Overwrite configs with system properties.
   *
   * @param all config file properties
   * @return extra configs
   */
  private Map<String, String> getFromSystemProperties(Map<String, String> all) {
    Map<String, String> properties = new HashMap<>();
    Properties systemProperties = System.getProperties();
    for (String name : systemProperties.stringPropertyNames()) {
      // A system property counts if the files already defined its key or its name starts with
      // fenrovo in any case, for example FENROVO.mail.host.
      if (all.containsKey(name) || startsWithIgnoreCase(name, CONFIG_KEY_PREFIX)) {
        String property = systemProperties.getProperty(name);
        properties.put(name, property);
      }
    }
    return properties;
  }

  private Map<String, String> getFromEnvProperties(Map<String, String> all) {
    Map<String, String> properties = new HashMap<>();
    Map<String, String> envMap = System.getenv();
    for (Map.Entry<String, String> env : envMap.entrySet()) {
      // Underscores become dots, so a variable like fenrovo_log_root_level can override
      // fenrovo.log.root.level.
      String dottedKey = env.getKey().replace("_", ".");
      // The prefix test uses the raw variable name, while the known-key test and the stored key
      // use the dotted form.
      if (all.containsKey(dottedKey) || startsWithIgnoreCase(env.getKey(), CONFIG_KEY_PREFIX)) {
        properties.put(dottedKey, env.getValue());
      }
    }
    return properties;
  }

  /**
   * Joins items with the platform separator, e.g. ("/home/u", ".fenrovoConf", "mail.properties")
   * gives /home/u/.fenrovoConf/mail.properties on Unix.
   */
  private String getPath(String... items) {
    String path = "";
    for (String item : items) {
      path += item + File.separator;
    }
    // Drops the separator appended after the last item; callers always pass three items, so there
    // is one to drop.
    return path.substring(0, path.length() - File.separator.length());
  }

  private String getRunningPath() {
    URL resource = ClassLoader.getSystemClassLoader().getResource(".");
    // Falls back to the working directory when the system loader gives no URL for "."; the URL is
    // decoded, so a path with spaces is found.
    return resource != null ? new File(URI.create(resource.toString())).getPath() : "./";
  }

  private Map<String, String> loadResource(URL resource) {
    try (InputStream resourceStream = resource.openStream()) {
      return populateMap(resourceStream);
    } catch (IOException e) {
      throw new SystemException("Cannot load resource for " + resource.toString(), e);
    }
  }

  private Map<String, String> populateMap(InputStream resourceStream) throws IOException {
    Map<String, String> propertiesMap = new HashMap<>();
    Properties properties = new Properties();
    properties.load(resourceStream);
    for (String name : properties.stringPropertyNames()) {
      propertiesMap.put(name, properties.getProperty(name));
    }
    return propertiesMap;
  }

  private ClassLoader getLoader() {
    // The thread's context loader rather than this class's loader, so resources visible to the
    // calling application are found.
    return Thread.currentThread().getContextClassLoader();
  }

  private boolean startsWithIgnoreCase(String text, String prefix) {
    // Requires the text to be strictly longer than the prefix, so a key equal to just "fenrovo"
    // never matches.
    return text.length() > prefix.length() &&
            prefix.equalsIgnoreCase(text.substring(0, prefix.length()));
  }

  /**
   * While SLF4J still reports its SubstituteLoggerFactory, logging is still being initialized, as
   * when the logging configuration itself triggers this load, so messages are printed to standard
   * output instead of going to a logger.
   */
  private void log(String msg) {
    String name = this.getClass().getName();
    if (LoggerFactory
            .getILoggerFactory() instanceof SubstituteLoggerFactory) {
      System.out.println("INFO - " + name + ": " + msg);
    } else {
      LoggerFactory.getLogger(name).info(msg);
    }

  }

}
