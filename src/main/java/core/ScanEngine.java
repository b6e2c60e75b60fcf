/*
 * Walks each target depth first, counts directories, and hashes every archive plus each file the
 * configuration includes. It streams one entry per hash to the context's writer, while the lookup
 * table keeps the matching path. Archives lying below a zipScanDirs entry are also opened, and
 * their entries are hashed the same way, one level deep. packagesFor walks the same targets on its
 * own, collecting Java package names from class file paths on disk and inside archives.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

@Named
@Singleton
public class ScanEngine
{
  /**
   * The pattern must match the whole path, ignoring case, so "lib/A.JAR" is an archive and
   * "a.jar.bak" is not.
   */
  private static final Pattern ARCHIVE = Pattern.compile(".*\\.(jar|zip|war|ear)", Pattern.CASE_INSENSITIVE);

  private final Logger logger;

  @Inject
  public ScanEngine(final Logger logger) {
    this.logger = logger;
  }

  /**
   * Hashes each archive and included file of the targets. An archive below one of the zipScanDirs
   * is opened too, but not the archives inside it. An IOException is counted as an error and logged.
   */
  public void scan(final ScanContext context) {
    ScanSummary summary = context.getResult().getSummary();
    for (File target : context.getResult().getConfiguration().getTargets()) {
      // Pre-order includes the target itself, so a target folder with one subfolder counts as two
      // directories.
      for (File file : Files.fileTraverser().depthFirstPreOrder(target)) {
        String path = relativePath(target, file);
        if (file.isDirectory()) {
          summary.addDirectory();
        }
        else if (isSelected(context, path)) {
          // An unreadable file is counted and skipped: it is not hashed, and no entry is written
          // for it.
          if (!file.canRead()) {
            summary.addInaccessibleFile();
            continue;
          }
          try {
            try (InputStream in = new FileInputStream(file)) {
              record(context, path, in, file.getAbsolutePath());
            }
            // The archive is hashed and its entry written before it is opened. So an archive that
            // fails to open, such as a text file named .zip, still appears as an archive entry and
            // also adds one error.
            if (isArchive(path) && isBelow(file, context.getZipScanDirs())) {
              scanArchive(context, file);
            }
          }
          catch (IOException e) {
            // A failure adds one error and the walk continues with the next file.
            summary.addError();
            logger.error("Could not scan {}: {}", file, e.getMessage());
          }
        }
      }
    }
  }

  private void scanArchive(final ScanContext context, final File file) throws IOException {
    try (ZipFile zip = new ZipFile(file)) {
      // Archives nested inside are recorded as archive entries but not opened, since record never
      // calls scanArchive.
      for (ZipEntry entry : Collections.list(zip.entries())) {
        if (entry.isDirectory()) {
          context.getResult().getSummary().addDirectory();
        }
        else if (isSelected(context, entry.getName())) {
          try (InputStream in = zip.getInputStream(entry)) {
            // The table path joins the archive's absolute path and the entry name with "!/", for
            // example "/app/outer.jar!/lib/inner.jar".
            record(context, entry.getName(), in, file.getAbsolutePath() + "!/" + entry.getName());
          }
        }
      }
    }
  }

  private void record(final ScanContext context, final String name, final InputStream in,
                      final String path) throws IOException
  {
    // Archive and file counts depend only on the name, not on the content.
    boolean archive = isArchive(name);
    if (archive) {
      context.getResult().getSummary().addArchive();
    }
    else {
      context.getResult().getSummary().addFile();
    }
    @SuppressWarnings("deprecation")
    HashingInputStream hashing = new HashingInputStream(Hashing.sha1(), in);
    // exhaust reads the stream to its end through the hashing wrapper, so size is the byte count
    // and the hash covers the same bytes; hash() is only read after that.
    long size = ByteStreams.exhaust(hashing);
    String sha1 = hashing.hash().toString();
    context.getWriter().writeEntry(archive ? "archive" : "file", sha1, size);
    if (context.getLookupTable() != null) {
      context.getLookupTable().put(sha1, path);
    }
  }

  public Set<String> packagesFor(final ScanConfig config) {
    Set<String> packages = new TreeSet<String>();
    for (File target : config.getTargets()) {
      for (File file : Files.fileTraverser().depthFirstPreOrder(target)) {
        // Archives contribute the packages of their class entries, while any other path, directory
        // or file, is tested by its relative name. Archives inside archives are not opened.
        if (file.isFile() && isArchive(file.getName())) {
          try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
              addPackage(entry.getName(), packages);
            }
          }
          catch (IOException e) {
            // An unreadable archive is only logged, and packages already found elsewhere are kept.
            logger.warn("Could not read packages of {}: {}", file, e.getMessage());
          }
        }
        else {
          addPackage(relativePath(target, file), packages);
        }
      }
    }
    return packages;
  }

  private static void addPackage(final String path, final Set<String> packages) {
    int slash = path.lastIndexOf('/');
    // Example: "com/acme/Main.class" gives "com.acme", while a top-level "Main.class" has no slash
    // and adds nothing.
    if (path.endsWith(".class") && slash > 0) {
      packages.add(path.substring(0, slash).replace('/', '.'));
    }
  }

  private static boolean isSelected(final ScanContext context, final String path) {
    // Archives are selected even when the include and exclude settings would reject their name.
    return isArchive(path) || context.getResult().getConfiguration().isFileIncluded(path);
  }

  private static boolean isArchive(final String path) {
    return ARCHIVE.matcher(path).matches();
  }

  private static boolean isBelow(final File file, final Collection<? extends File> dirs) {
    Path path = file.getAbsoluteFile().toPath().normalize();
    for (File dir : dirs) {
      // Path.startsWith compares whole name elements after normalizing, so "/a/bc" is not below
      // "/a/b", and "/a/b/../c" is compared as "/a/c".
      if (path.startsWith(dir.getAbsoluteFile().toPath().normalize())) {
        return true;
      }
    }
    return false;
  }

  private static String relativePath(final File target, final File file) {
    // When the target is itself a file, its name is used, for example "x.jar". Otherwise the path
    // below the target is used, with "/" separators as globs and zip entry names expect.
    return target.equals(file) ? file.getName()
        : target.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
  }
}
