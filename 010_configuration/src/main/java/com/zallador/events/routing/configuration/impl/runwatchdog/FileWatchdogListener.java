package com.zallador.events.routing.configuration.impl.runwatchdog;

/**
 * Callback interface for a registered filewatch.
 */
public interface FileWatchdogListener {


	/**
	 * Called when the contents of the watched file has changed (create or modify)
	 *
	 * @param previousContent
	 *            byte[] from the previous content of the watched file;
	 *            <code>null</code> if not available
	 * @param currentContent
	 *            byte[] current content of the watched file
	 */
	void onFileContentChange(byte[] previousContent, byte[] currentContent);

	/**
	 * Called if the watched file has been deleted.
	 *
	 * @param content
	 *            byte[] last known content of the deleted file
	 */
	void onFileDelete(byte[] content);
}
