package data;

/**
 * Outgoing protocol calls and incoming record callbacks. TQComm treats a false from sendLOR or
 * sendHNI as a failed logon, uses sendHPG as its periodic ping, and calls sendHDR before shutting
 * everything down.
 */
public interface ICast {
	public static final int TAG_SOH				= 0x01;
	public static final int TAG_EOT				= 0x04;
	/**
	 * 0x0d is the ASCII carriage return.
	 */
	public static final int TAG_NL				= 0x0d;
	
	/**
	 * 32 is the ASCII space character.
	 */
	public static final char OFFSET_PROTOCOL_CHAR = 32;
	public static final char OFFSET_PSEUDO_CHAR = 40; //start from (
	

	
	public void addIDUPListenerOffset(int cat, int tag, IDUPListener dupListener, String key, int index);
	public void addIDUPListener(int cat, int tag, IDUPListener dupListener, String key, int index);
	
	public void parseDQRH(byte[] data, int bytes);
	/**
	 * TQComm marks the logon as succeeded only when this returns true.
	 */
	public boolean sendHNI();
	public void receiveDQRM(String itemType, String tradingSuspendTime);
	public void receiveDQRL(String quoteSuspendTime, String resumeTime);
	public void receiveSymHKK(String sym, String sEntry);
	public void receiveHKK(String entry);
	public boolean sendRDRI(String sEntry, int second);
	public boolean sendRDRIOffset(String sEntry, String sRIEntry);
	public void receiveDQRR(boolean bDelayed, String sym, String props, String propdata);
	public boolean sendRARI(String sRIEntry, int second);
	public boolean sendRARIExt(String sRIEntry, int second);
	public boolean sendRARIOffset(String sRIEntry, String offsets);
	public boolean sendHDR();
	public boolean sendRQRF(String sym);
	public boolean sendHPG();
	public boolean sendLOR(String id);
	public byte[] getHNI();
	public void receiveEOD(String sym);
	public void receiveBOD(String sym, String sResumeTime);
	public void receiveDFV(long vol, long per, String date);
	public void receiveDUPxi(String sym, String sEntry, String sData);
	public void receiveDUPxN(String sym, String sEntry, String sData);
	public void receiveDDT(String sym, byte[] bData);
	public void receiveDQRC(String tagEntry, String props, String propdata);
	public void receiveDQRF(String sym, String type, String entry, String val,
			String marketId, String curCode, String contractSize,
			String tickSize, String quote_format, String lastDate);
	public void receiveDUPxT(String sym, String sEntry, String sData, String insTime);
	/**
	 * TQComm calls this during its own destroy, after sendHDR.
	 */
	public void destroy();



}
