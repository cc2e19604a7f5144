package com.micros.xstore.config.impl.netsecurity;

import dtv.util.config.SslSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the network security settings from the classpath resource {@code NetSecurityConfig.properties}.
 */
public class NetSecurityConfigMgr {

  private static final String RESOURCE = "/NetSecurityConfig.properties";

  private final SslSettings _settings;

  /**
   * Reads the settings.
   */
  public NetSecurityConfigMgr() {
    Properties props = new Properties();
    try (InputStream in = NetSecurityConfigMgr.class.getResourceAsStream(RESOURCE)) {
      props.load(in);
    } catch (IOException ex) {
      throw new UncheckedIOException("cannot read " + RESOURCE, ex);
    }
    _settings = new SslSettings(props.getProperty("sslContextType"), split(props.getProperty("protocols")),
        split(props.getProperty("cipherSuites")));
  }

  /**
   * @return the settings for new SSL contexts
   */
  public SslSettings getCurrentContextSettings() {
    return _settings;
  }

  private static List<String> split(String argList) {
    return Arrays.asList(argList.trim().split("\\s*,\\s*"));
  }
}
