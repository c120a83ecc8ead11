package com.zallador.events.generator.ui.launch.process;

import com.zallador.events.generator.ui.launch.AbstractLaunchConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a child JVM for a launch configuration and copies its stdout and stderr, line by line,
 * into one shared output stream.
 */
public class JvmCreator {

	private final OutputStream outputStream;

	public JvmCreator(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * The child runs the same JVM as this code, from java.home, so java.home /opt/jdk gives
	 * /opt/jdk/bin/java. The launch configuration supplies every argument after the executable.
	 * The caller keeps the returned process.
	 */
	public Process startCommandLineProcess(AbstractLaunchConfig launchConfig) throws Exception {
		List<String> args = launchConfig.createCommandLineParameters();

		List<String> jvmCmdLn = new ArrayList<>();

		// Add path to JVM executable.
		jvmCmdLn.add(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java");

		// Place the JVM parameters
		jvmCmdLn.addAll(args);

		// Create process
		ProcessBuilder jvmProcessBuilder = new ProcessBuilder(jvmCmdLn);
		Process process = jvmProcessBuilder.start();

		// Register ProcessListeners to catch the process outputs and show them in the
		// console view
		monitorProcessInputStream(process);
		// Both streams are drained on their own threads, because a child can block once an OS pipe
		// buffer fills.
		monitorProcessErrorStream(process);

		return process;
	}

	private void monitorProcessInputStream(Process jvmProcess) throws IOException {
		new Thread() {

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				try (InputStream processOutput = jvmProcess.getInputStream();
						Reader isr = new InputStreamReader(processOutput, "UTF-8");
						BufferedReader br = new BufferedReader(isr);) {
					String line = null;

					/*
					 * send whatever comes through the output stream to the console output stream
					 * (the message console)
					 */
					while ((line = br.readLine()) != null) {
						// Every line gets a "\n" whatever its original ending. The stdout and
						// stderr threads write to the same stream, so their lines may interleave.
						// Each thread ends when the child closes its stream.
						outputStream.write(line.getBytes("UTF-8"));
						outputStream.write("\n".getBytes("UTF-8"));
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

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				try (InputStream processOutput = jvmProcess.getErrorStream();
						Reader isr = new InputStreamReader(processOutput, "UTF-8");
						BufferedReader br = new BufferedReader(isr);) {
					String line = null;

					/*
					 * send whatever comes through the error stream to the console output stream
					 * (the message console)
					 */
					while ((line = br.readLine()) != null) {
						outputStream.write(line.getBytes("UTF-8"));
						outputStream.write("\n".getBytes("UTF-8"));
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
