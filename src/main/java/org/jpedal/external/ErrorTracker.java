/*
 * Callback contract for page decoding: it reports start and finish per page, collects failure
 * messages, reports success and is polled on whether decoding should stop.
 */
package org.jpedal.external;

public interface ErrorTracker{

	public boolean ispageSuccessful();

	public void addPageFailureMessage(String message);

	public String getPageFailureMessage();

	public void finishedPageDecoding(int pageNum);

    public void startedPageDecoding(int pageNum);

    public boolean checkForExitRequest(final int currentCommand, final int pdfImageCount);

}
