package data;

/**
 * Told whether a registered symbol was found; the id is the one given to registerSymbol.
 */
public interface ISymbolListener {
	public void onSymbolSuccess(int id, String sym);

	public void onSymbolFail(int id, String sym, String reason);
}
