/*
 * Builds one read-only map from the listed property files on first use and serves lookups from it;
 * getRequiredProperty passes a missing value with its key to Asserts.notNull.
 */
package com.fenrovo.testutils.commons.config;

import com.fenrovo.testutils.commons.utils.Asserts;

import java.util.Collections;
import java.util.Map;

public class Configs {

  /**
   * Order matters: keys in later files replace the same keys from earlier ones.
   */
  public final static String[] CONFIG_FILES =
          {"persistence.properties", "fenrovo.properties", "mail.properties", "log.properties"};

  private static final Map<String, String> configs;

  static {
    ConfigsFactory factory = new ConfigsFactory();
    configs = Collections.unmodifiableMap(factory.create(CONFIG_FILES));
  }

  public static Map<String, String> getAll() {
    return configs;
  }

  public static String getProperty(String name) {
    return configs.get(name);
  }

  public static String getRequiredProperty(String name) {
    String val = configs.get(name);
    Asserts.notNull(val, name);
    return val;
  }

}
