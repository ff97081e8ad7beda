/*
 * Receives numbered byte rows, plus separate finish and cancel signals.
 */
package data;

public interface IHDListener {
	public void onData(int row, byte[] data);

	public void onDataFinish();

	public void onDataCancel();
}
