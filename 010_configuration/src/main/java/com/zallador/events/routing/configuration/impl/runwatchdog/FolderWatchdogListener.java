package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.ServiceAction;

import java.nio.file.Path;
import java.util.Map;

/**
 * onFolderInit runs before the initial scan; each change map is cleared after onFolderChange
 * returns.
 */
public interface FolderWatchdogListener {
	/**
	 * Is called when the watchdog folder is initialized.
	 */
	public void onFolderInit();

	/**
	 * Is called when a folder change is detected. The map keys are the file paths and the values describe the action.
	 * 
	 * @param folderFiles
	 *           The modified files in the folder
	 */
	public void onFolderChange(Map<Path, ServiceAction> folderFiles);
}
