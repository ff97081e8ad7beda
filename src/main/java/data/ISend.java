/*
 * Socket output for TQCaster: a readiness check, and a byte write that reports success.
 */
package data;

public interface ISend {
	public boolean isSocketReady();

	public boolean writeSocket(byte[] bytes);
}
