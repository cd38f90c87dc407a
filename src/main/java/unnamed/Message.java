/*
 * Keeps a title and its pages of strings, turning a null title into an empty string and null pages
 * into zero pages.
 */
package unnamed;

/** A title and pages of {heading, text}, shown by MessageBox. */
public final class Message
{
	public String title;
	private String[][] pages;

	public Message(String title, String[][] pages)
	{
		this.title = title == null ? "" : title;
		this.pages = pages == null ? new String[0][] : pages;
	}

	public final String[][] sections()
	{
		return pages;
	}

	public final void addPage(String[] page)
	{
		// Each added page copies every existing page into an array one longer.
		String[][] grown = new String[pages.length + 1][];
		System.arraycopy(pages, 0, grown, 0, pages.length);
		grown[pages.length] = page;
		pages = grown;
	}
}
