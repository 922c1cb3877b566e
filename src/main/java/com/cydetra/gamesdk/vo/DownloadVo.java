/*
 * Per-item progress and target file path; removeDownload resets them and install reads the path.
 */
package com.cydetra.gamesdk.vo;

public class DownloadVo {

	public String fileDirectory;
	public String fileName = "";
	public long fileSize = 0;
	public long downloadSize = 0;
	public int percent = 0;
	public boolean isRunning = false;
	public boolean isMemory;
}
