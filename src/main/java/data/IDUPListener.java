package data;

/**
 * Receives the value of a registered cell: row, column, text, whether it is an update, and the
 * symbol and key it came under.
 */
public interface IDUPListener {
	public void valueUpdated(int i, int j, String value, boolean isUpdate, String sym, String key);
}
