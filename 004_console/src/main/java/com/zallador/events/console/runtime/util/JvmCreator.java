/*
 * Launches a separate JVM that runs events-console.jar, with arguments built from a launch
 * configuration, and copies the child's output into one stream. startCommandLineProcess builds the
 * argument list through createCommandLineParameters, which finds the installation root through
 * getSagHome. It then starts the process and two reader threads, one for stdout and one for
 * stderr. The returned Process is not waited on here.
 */
package com.zallador.events.console.runtime.util;

import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.MessageFormatSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * JvmCreator class is created to start a JVM forked process of the EventsConsole.
 */
public class JvmCreator {
  /**
   * Read first; when set, its directory's grandparent is taken as the installation root.
   */
  private static final String OSGI_INSTALL_DIR = "osgi.install.area";

  /**
   * Both reader threads write here without synchronizing, so a line and its newline from one
   * stream can be split by output from the other.
   */
  private final OutputStream outputStream;

  /**
   * Default constructor taking the output stream that receives the forked process output.
   *
   * @param outputStream Output stream of the parent process (JVM.)
   */
  public JvmCreator(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  /**
   * Starts command line process and returns it.
   *
   * @param launchConfig Launch configuration with all the command line parameters used
   * @return Process of the started JVM
   * @throws Exception Any exception which might occur at runtime
   */
  public Process startCommandLineProcess(EventsConsoleInternalLaunchConfiguration launchConfig) throws Exception {
    List<String> args = createCommandLineParameters(launchConfig);

    List<String> jvmCommand = new ArrayList<>();
    // Uses the java executable of the JVM running this code, so the child runs on the same Java
    // installation.
    jvmCommand.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    jvmCommand.addAll(args);
    ProcessBuilder jvmProcessBuilder = new ProcessBuilder(jvmCommand);
    Process process = jvmProcessBuilder.start();

    // Each pipe is drained on its own thread, because a child whose pipe buffer fills can block.
    monitorProcessInputStream(process);
    monitorProcessErrorStream(process);

    return process;
  }

  /**
   * Each value is its own list element, so ProcessBuilder passes it as one argument even with
   * spaces in it. For example, event types A and B with no settings give [-jar,
   * <root>/common/lib/events-console.jar, -e, A, -e, B, -c, <location>].
   */
  List<String> createCommandLineParameters(EventsConsoleInternalLaunchConfiguration launchConfig)
      throws MalformedURLException, URISyntaxException {
    List<String> args = new ArrayList<>();
    args.add("-jar");
    args.add(Paths.get(getSagHome(), "common", "lib", "events-console.jar").toString());

    // --- Event Types
    for (String et : launchConfig.getEventTypes()) {
      args.add("-e");
      args.add(et);
    }

    // --- Configuration
    args.add("-c");
    // A null location reaches ProcessBuilder and makes start fail with NullPointerException.
    args.add(launchConfig.getConfigurationLocation());

    // --- Settings
    for (MessageFormatSetting mfs : launchConfig.getFormatSettings()) {
      args.add("-s");
      args.add(mfs.getCommandLineParameter());
    }
    return args;
  }

  private String getSagHome() throws MalformedURLException, URISyntaxException {
    String osgiInstallPath = System.getProperty(OSGI_INSTALL_DIR);
    if (osgiInstallPath != null) {
      File osgiInstallDir = convertUrlToFile(osgiInstallPath);
      // For an install area R/a/b the root is R; a path with fewer levels makes getParentFile
      // return null and this throws NullPointerException.
      String sagHome = osgiInstallDir.getParentFile().getParentFile().toString();
      return sagHome;
    }
    // Fallback: the jar or directory holding this class, three levels up, so for R/a/b/x.jar the
    // root is R.
    File currentJavaClass = new File(
        JvmCreator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    return currentJavaClass.getParentFile().getParentFile().getParentFile().toString();
  }

  private File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException {
    // The property may be a file: URL or a plain path.
    if (url.startsWith("file")) {
      // spaces have to be encoded as %20 before the URL can be converted to a URI
      String encoded = url.replace(" ", "%20");
      // Only spaces are escaped; other characters that are illegal in a URI still make toURI throw
      // URISyntaxException.
      return new File(new URL(encoded).toURI());
    }
    return new File(url);
  }

  private void monitorProcessInputStream(Process jvmProcess) throws IOException {
    new Thread() {
      @Override
      public void run() {
        // readLine strips any of \n, \r or \r\n, and the line is re-encoded as UTF-8 with "\n"
        // appended.
        try (InputStream processOutput = jvmProcess.getInputStream();
             Reader isr = new InputStreamReader(processOutput, "UTF-8");
             BufferedReader br = new BufferedReader(isr);) {
          String line = br.readLine();
          // The loop ends when the child closes stdout, normally at exit; an IOException is only
          // printed and ends the thread.
          while (line != null) {
            outputStream.write(line.getBytes("UTF-8"));
            outputStream.write("\n".getBytes("UTF-8"));
            line = br.readLine();
          }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  private void monitorProcessErrorStream(Process jvmProcess) throws IOException {
    new Thread() {
      @Override
      public void run() {
        // Goes into the same outputStream as stdout, so the receiver cannot tell which stream a
        // line came from.
        try (InputStream processOutput = jvmProcess.getErrorStream();
             Reader isr = new InputStreamReader(processOutput, "UTF-8");
             BufferedReader br = new BufferedReader(isr);) {
          String line = br.readLine();
          while (line != null) {
            outputStream.write(line.getBytes("UTF-8"));
            outputStream.write("\n".getBytes("UTF-8"));
            line = br.readLine();
          }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
