package com.torlavex.cs.request;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.util.MissingResourceException;

/**
 * Object to be used internally in a CancelableFeedbackRequest.
 * Object will hold information for reporting back service's progress status
 * 
 */
@Version("%full_filespec: ReportStatus.java,3:java:W#1 %")
public class ReportStatus {

	/** Contains the current phase the report is currently in, if any. */
	private LongRequest.ReportPhases currentPhase;

	/**
	 * Indicates that error has occurred during processing, usually an
	 * exception.
	 */
	private boolean isReportError = false;

	/** Phase specific messages for each of three phases. */
	private String phase1Message = "";
	private String phase2Message = "";
	private String phase3Message = "";

	/** Total number of items for any phase. */
	private int totalItems;

	/** Number of completed items for any phase. */
	private int completedItems;

	/** Total number of non-final individual operations needed to generate data. */
	private int totalOperations = -1;

	/** Number of operations currently completed. */
	private int operationsCompleted;

	/**
	 * Not synchronized. Callers that update and read it from different threads need their own
	 * locking.
	 */
	public ReportStatus() {
	}

	/**
	 * Set if an error occurred.
	 * 
	 * @param err
	 */
	public void setReportError(boolean err) {
		this.isReportError = err;
	}

	/**
	 * Get if an error occurred during processing, typically an exception.
	 * 
	 * @return
	 */
	public boolean hasReportError() {
		return this.isReportError;
	}

	/**
	 * Set operations progress.
	 * 
	 * @param params
	 */
	public void setOperations(int... params) {
		// Any other number of values leaves the counts unchanged.
		switch (params.length) {
		case 1:
			operationsCompleted = params[0];
			break;
		case 2:
			operationsCompleted = params[0];
			totalOperations = params[1];
		}
	}

	/**
	 * Returns the JSON representation of the Report Status object as a string
	 * 
	 * @return
	 */
	public String getProgress() {
		JSONObject obj = new JSONObject();
		// A phase must have been set through setProgress before this is called.
		obj.put("phase", this.currentPhase.name());
		obj.put("message", getMessage());
		obj.put("progress", calculateProgress());
		// With no operations ever set, this gives -1 + 1 = 0.
		obj.put("operations", this.totalOperations + 1); // add back in final
															// op
		return obj.toString();
	}

	/**
	 * Set the intermediate progress of the report.
	 * 
	 * @param phase
	 *            The current phase of generating data
	 * @param params
	 *            Items completed and total items to be processed
	 */
	public void setProgress(LongRequest.ReportPhases phase, int... params) {
		this.currentPhase = phase;
		// As with setOperations, other lengths leave the item counts unchanged.
		switch (params.length) {
		case 1:
			completedItems = params[0];
			break;
		case 2:
			completedItems = params[0];
			totalItems = params[1];
		}
		// Ready the next report status.
		setMessage();
	}

	/**
	 * Sets the current phase individual message, formating/passing in any
	 * necessary parameters.
	 */
	private void setMessage() {
		switch (this.currentPhase) {
		case MAIN_QUERY:
			this.phase1Message = getResourceString("runMainQuery");
			break;
		case RELATIONSHIP_LOOKUP:
			// The shown counts are one less than the stored ones. For example, 4 completed of 10
			// total are passed as 3 and 9.
			this.phase2Message = getResourceString("relationLookupXofY",
					operationsCompleted - 1, totalOperations - 1);
			break;
		case FORMATTING_RESUTLS:
			// the relationship lookup message is refreshed as well
			this.phase2Message = getResourceString("relationLookupXofY",
					operationsCompleted - 1, totalOperations - 1);
			this.phase3Message = getResourceString("formatResultsXofY",
					completedItems, totalItems);
		}
	}

	/**
	 * Compose the overall message that the caller will actually retrieve
	 * 
	 * @return
	 */
	private String getMessage() {
		// Phases not yet reached stay empty, so during the main query the result looks like
		// "msg||".
		return new StringBuilder().append(this.phase1Message).append("|")
				.append(this.phase2Message).append("|")
				.append(this.phase3Message).toString();
	}

	/**
	 * This method calculates total progress of the report.
	 * 
	 * @return
	 */
	private double calculateProgress() {
		double progress = 0.0;
		switch (this.currentPhase) {
		case MAIN_QUERY:
			progress = operationsCompleted;
			break;
		case RELATIONSHIP_LOOKUP:
			progress = operationsCompleted;
			break;
		case FORMATTING_RESUTLS:
			// All non-final operations count as done here, plus the fraction of items formatted.
			// For example, 5 operations with 3 of 4 items give 5.75.
			progress = this.totalOperations
					+ (Math.abs((double) this.completedItems / this.totalItems));
			break;
		}
		return progress;
	}

	/**
	 * Looks up a resource string, falling back to the general string provider.
	 */
	private String getResourceString(String key, int... params) {
		String message = "";

		try {
			// The system data strings are tried first.
			if (params.length == 0)
				message = PTUtility.getSystemData()
						.getResourceString(key);
			else
				message = PTUtility.getSystemData()
						.getResourceString(key, params[0], params[1]);
		} catch (MissingResourceException e)
		{
			// Missing in the system data, so use the general string provider
			if (params.length == 0)
				message = PTUtility.getStringProvider().getResourceString(key);
			else
				message = PTUtility.getStringProvider().getResourceString(key,
						params[0], params[1]);
		}
		return message;
	}
}
