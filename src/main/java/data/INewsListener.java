/*
 * Receives news stories, headlines with id, symbols and header, updated headlines, and signals for
 * none and end.
 */
package data;

public interface INewsListener {
	public void onNewsStory(String story);

	public void onNewsHeadlineNone();

	public void onNewsHeadline(String id, String syms, String header);

	public void onNewsHeadlineEnd();

	public void onUpdatedHeadline(String id, String syms, String header);
}
