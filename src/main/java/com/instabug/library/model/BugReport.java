package com.instabug.library.model;

import org.json.JSONObject;

/**
 * One cached report: a row of BUG_REPORTS. The upload flags are 0 or 1; the processed counter
 * lives only in memory and counts the parts done during one upload run.
 */
public class BugReport {

	private long id;
	private JSONObject bugDetails;
	private long bugID;
	private int sent;
	private int fileUploaded;
	private String filePath;
	private int photoUploaded;
	private String photoPath;
	private int processedFlag;

	public BugReport(long id, JSONObject bugDetails, long bugID, int sent, int fileUploaded, String filePath,
			int photoUploaded, String photoPath) {
		this.id = id;
		this.bugDetails = bugDetails;
		this.bugID = bugID;
		this.sent = sent;
		this.fileUploaded = fileUploaded;
		this.filePath = filePath;
		this.photoUploaded = photoUploaded;
		this.photoPath = photoPath;
	}

	public long getId() {
		return id;
	}

	public JSONObject getBugDetails() {
		return bugDetails;
	}

	public long getBugID() {
		return bugID;
	}

	public void setBugID(long bugID) {
		this.bugID = bugID;
	}

	public int getSent() {
		return sent;
	}

	public void setSent(int sent) {
		this.sent = sent;
	}

	public int getFileUploaded() {
		return fileUploaded;
	}

	public void setFileUploaded(int fileUploaded) {
		this.fileUploaded = fileUploaded;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getPhotoUploaded() {
		return photoUploaded;
	}

	public void setPhotoUploaded(int photoUploaded) {
		this.photoUploaded = photoUploaded;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void incrementProcessedFlag() {
		processedFlag++;
	}

	public int getProcessedFlag() {
		return processedFlag;
	}

	/**
	 * The parts to send: the report itself, plus the photo and the file when their paths are set.
	 */
	public int getTotalFlags() {
		return 1 + (photoPath != null ? 1 : 0) + (filePath != null ? 1 : 0);
	}

	@Override
	public String toString() {
		return "BugReport{id=" + id + ", bugID=" + bugID + ", sent=" + sent + ", photo=" + photoPath + " ("
				+ photoUploaded + "), file=" + filePath + " (" + fileUploaded + "), processed=" + processedFlag + "}";
	}
}
