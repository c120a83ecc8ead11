package com.zallador.events.console.runtime.util;

import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * JvmProcessStorage has a static map of started JVMs.
 * JVM (console process) is uniquely identified by running configuration name
 * as well as temporary folder location of its temporary configuration.
 */
public final class JvmProcessStorage {
  private static final Map<String, Process> PROCESS_MAP = new HashMap<>();
  private static final Map<String, EventsConsoleInternalLaunchConfiguration> CONFIG_MAP = new HashMap<>();

  /**
   * Just a private constructor, this is a static class.
   */
  private JvmProcessStorage() {
  }

  /**
   * This function stops all instances of the console processes.
   *
   * @precondition -
   * @postcondition All entries are removed from global static Process HashMap
   */
  public static void stopAll() {
    // iterate over a copy, stopProcess removes entries from the map
    for (String name : new ArrayList<>(PROCESS_MAP.keySet())) {
      stopProcess(name);
    }
  }

  /**
   * This function adds process of started console to map.
   * When console is started for the same configuration, then in map and it's
   * value of Process object is updated to new running process.
   *
   * @param consoleName Console Name, which is uniquely identified to one Process
   * @param process     Process object of started console
   * @precondition {@code consoleName} is not {@code null} or {@code empty}
   * @precondition {@code process} is started
   * @postcondition If {@code consoleName} was not configured before, {@code consoleName}
   * and {@code process} are added as a value and key to Map.
   * If {@code consoleName} was already existing, before configured, then for this
   * key only value - Process object, is replaced by parameter {@code process}.
   */
  public static synchronized void addProcess(String consoleName, Process process,
                                             EventsConsoleInternalLaunchConfiguration internalConfig) {
    // Must run before the puts. It stops the old process and deletes the old temporary
    // configuration folder. Run afterwards, it would stop the new process and delete the new
    // folder instead.
    stopProcess(consoleName);
    PROCESS_MAP.put(consoleName, process);
    CONFIG_MAP.put(consoleName, internalConfig);
  }

  /**
   * This function stops specified console.
   * In case there is no console with such name, then no action is performed.
   *
   * @param consoleName Console Name, which shall be stopped
   * @precondition -
   * @postcondition Process is destroyed and removed from {@code PROCESS_MAP}.
   * In case Internal config was stored in a temporary location, then its files
   * are deleted. It's registered for such case in {@code CONFIG_MAP}.
   */
  public static synchronized void stopProcess(String consoleName) {
    Process processForConsoleName = PROCESS_MAP.get(consoleName);
    if (processForConsoleName != null) {
      try {
        // A single space is written to the child's standard input and flushed. The child then gets
        // up to 5 seconds to exit. destroy runs in the finally block whether or not the child
        // exited or the write failed.
        processForConsoleName.getOutputStream().write(' ');
        processForConsoleName.getOutputStream().flush();
        processForConsoleName.waitFor(5000, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        processForConsoleName.destroy();
      }
      PROCESS_MAP.remove(consoleName);
    }

    // The configuration is looked up and removed apart from the process, so a name with only a
    // config entry is still cleaned up. Its folder is deleted only when marked as temporary. A
    // failed deletion is printed, not thrown.
    EventsConsoleInternalLaunchConfiguration config = CONFIG_MAP.get(consoleName);
    if (config != null) {
      CONFIG_MAP.remove(consoleName);

      if (config.isTempFolder()) {
        String location = config.getConfigurationLocation();
        Path locationPath = Paths.get(location);
        try {
          delete(locationPath);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Deletes a file tree, files before their directory, in up to 5 attempts with 100 ms pauses
   * between them, so at most 4 pauses. A null or missing path does nothing. Each retry walks the
   * tree again from the top, and the last failure is rethrown.
   */
  private static void delete(Path path) throws IOException {
    int attempts = 5;
    for (int i = 0; i < attempts; i++) {
      try {
        if (path != null && Files.exists(path)) {
          Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {
              Files.delete(file);
              return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
              if (e == null) {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
              } else {
                // directory iteration failed
                throw e;
              }
            }
          });
        }
        break;
      } catch (IOException e) {
        if (i < attempts-1) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e1) {
            // An interrupt ends only the pause. The flag is restored and the retries go on.
            Thread.currentThread().interrupt();
          }
        } else {
          throw e;
        }
      }
    }
  }
}
