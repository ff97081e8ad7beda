/*
 * Looks up a name for a symbol through getBEName, and can be destroyed.
 */
package data;

public interface IParse {
	public String getBEName(String sym);

	public void destroy();
}
