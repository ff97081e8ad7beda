package data;

/**
 * Collects the bytes read from the socket and hands back whole envelopes.
 */
public interface IPool {
	public void writePool(byte[] data, int length);

	public byte[] readPool();

	public void destroy();
}
