/*
 * Declares the messaging contract between the feed connection and whatever encodes and decodes its
 * messages: each send method writes one outgoing message and returns a boolean, and each receive
 * method is a callback for one decoded incoming message. In the connection code, sendLOR and
 * sendHNI drive the logon, sendHPG is the periodic ping, and sendHDR followed by destroy is the
 * shutdown path.
 */
package data;

public interface ICast {
	public static final int TAG_SOH				= 0x01;
	public static final int TAG_EOT				= 0x04;
	public static final int TAG_NL				= 0x0d;
	
	public static final char OFFSET_PROTOCOL_CHAR = 32;
	public static final char OFFSET_PSEUDO_CHAR = 40; //start from (
	

	
	/**
	 * Both add methods take the same arguments apart from the last int, named offset in one and
	 * unify in the other.
	 */
	public void addIDUPListenerOffset(int row, int col, IDUPListener dupListener, String sym, int offset);
	public void addIDUPListener(int row, int col, IDUPListener dupListener, String sym, int unify);
	
	public void parseDQRH(byte[] data, int start);
	/**
	 * Logon counts as successful only when this returns true; a false return leaves it failed.
	 */
	public boolean sendHNI();
	public void receiveDQRM(String id, String story);
	public void receiveDQRL(String id, String futureList);
	public void receiveSymHKK(String sym, String cause);
	public void receiveHKK(String entry);
	public boolean sendRDRI(String sym, int item);
	public boolean sendRDRIOffset(String sym, String offStr);
	public void receiveDQRR(boolean bFinished, String id, String syms, String header);
	public boolean sendRARI(String sym, int item);
	public boolean sendRARIExt(String sym, int item);
	public boolean sendRARIOffset(String sym, String offStr);
	/**
	 * The connection sends this before it stops its socket thread, so it is the last message that
	 * can still be written.
	 */
	public boolean sendHDR();
	public boolean sendRQRF(String sym);
	public boolean sendHPG();
	/**
	 * The connection passes the subscriber ID here and then waits for the server's reply only when
	 * this returns true.
	 */
	public boolean sendLOR(String id);
	public byte[] getHNI();
	public void receiveEOD(String fileID);
	public void receiveBOD(String fileID, String fileName);
	public void receiveDFV(long fileDate, long fileSize, String fileName);
	public void receiveDUPxi(String index, String data, String type);
	public void receiveDUPxN(String id, String syms, String header);
	public void receiveDDT(String fileID, byte[] data);
	public void receiveDQRC(String id, String sym, String profile);
	public void receiveDQRF(String sym, String engName, String chnName, String itemList,
			String fullPage, String accessGroup, String remark, String market,
			String type, String baseItem);
	public void receiveDUPxT(String date, String hh, String mm, String ss);
	public void destroy();



}
