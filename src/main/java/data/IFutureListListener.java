/*
 * Callback that receives a list, as one string, for a symbol.
 */
package data;

public interface IFutureListListener {
	public void onFutureList(String sym, String list);
}
