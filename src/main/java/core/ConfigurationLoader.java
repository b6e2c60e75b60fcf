/*
 * Fills a Properties object in layers and then expands references in it. loadFile copies a file's
 * keys over whatever is already present, loadResource adds classpath defaults only for keys still
 * absent, and resolve rewrites "${name}" references in place. resolve only sees keys loaded before
 * it runs, so it belongs after all loads.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ConfigurationLoader
{
  /**
   * Captures the text between "${" and the first "}"; "${}" does not match because the name needs
   * at least one character.
   */
  private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

  public void loadFile(final Properties properties, final File file) throws IOException {
    // Keys read from the file replace same-named keys already in properties.
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
  }

  /**
   * Replaces each "${name}" by the property name, else the system property, else leaves it.
   */
  public void resolve(final Properties properties) {
    for (String key : properties.stringPropertyNames()) {
      // Each value is scanned once, and inserted text is not scanned again, so a reference that
      // resolves to another "${...}" stays as that text.
      Matcher matcher = REFERENCE.matcher(properties.getProperty(key));
      StringBuffer value = new StringBuffer();
      while (matcher.find()) {
        String name = matcher.group(1);
        // Example: with a=1, "${a}-${user.name}" becomes "1-" followed by the system user name.
        // "${nope}" stays as written when neither source defines it, because the whole match is
        // the final fallback.
        String replacement = properties.getProperty(name, System.getProperty(name, matcher.group()));
        // quoteReplacement keeps "$" and "\" in a value literal instead of reading them as group
        // references.
        matcher.appendReplacement(value, Matcher.quoteReplacement(replacement));
      }
      matcher.appendTail(value);
      properties.setProperty(key, value.toString());
    }
  }

  /**
   * Reads a classpath resource as defaults: keys already present keep their value.
   */
  public void loadResource(final Properties properties, final String name) throws IOException {
    Properties defaults = new Properties();
    // The lookup goes through this class's loader, so name is a resource path with no leading
    // slash.
    try (InputStream in = ConfigurationLoader.class.getClassLoader().getResourceAsStream(name)) {
      if (in == null) {
        throw new FileNotFoundException(name);
      }
      defaults.load(in);
    }
    for (String key : defaults.stringPropertyNames()) {
      // A key that is present keeps its value even when that value is empty.
      if (!properties.containsKey(key)) {
        properties.setProperty(key, defaults.getProperty(key));
      }
    }
  }
}
