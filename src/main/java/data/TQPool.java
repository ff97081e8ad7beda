/*
 * Rebuilds envelopes from a byte stream that arrives in arbitrary chunks. An envelope starts with
 * SOH and ends with EOT followed by CR, and each complete one is queued in a fixed ring of 1024
 * slots that readPool drains in arrival order. Only the ring's methods are synchronized. The
 * reassembly state in InnerPool carries partial envelopes between writePool calls.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TQPool implements IPool{
	//	Tag Pool
	public final static byte TAG_SOH = 0x01, TAG_EOT = 0x04, TAG_NL = 0x0d;

	//	inner implement
	private InnerPool innerPool = new InnerPool();
	private InnerBuffer innerBuffer = new InnerBuffer();
	
	public void destroy(){
		innerPool.destroy();
		innerBuffer.destroy();
	}
		
	public byte[] readPool() {
		return innerBuffer.readEnve();
	}
		
	public void writePool(byte[] buf, int nLen){
		if (buf != null && nLen > 0)
			innerPool.writePool(buf, nLen);
	}
	
	private class InnerPool{
		private final int POOL_SIZE = 1024;
		/**
		 * Bytes before an SOH are dropped in F_IGNORE. An EOT not followed by CR is kept as
		 * content, and the state goes back to F_PROCESS. Because state persists, an envelope split
		 * as "SOH abc" then "EOT CR" becomes one envelope.
		 */
		private final byte F_OK = 0x00, F_PROCESS = 0x01, F_IGNORE = 0x03, F_EOT = 0x04;

		private byte state = F_OK;
		private ByteArrayOutputStream byOut;
		
		public InnerPool(){
			byOut = new ByteArrayOutputStream(POOL_SIZE);
		}
		
		public void destroy(){
			try {
				byOut.close();
			} catch (IOException e) {
			}
		}
		
		private void storeEnve(){
			innerBuffer.writeEnve(byOut.toByteArray());
			byOut.reset();
		}
		
		public void writePool(byte[] buf, int nLen){
			if (buf == null || buf.length == 0 || nLen <= 0 || nLen > buf.length)
				return;
			
			for (int i = 0; i < nLen; ){
				if (state == F_OK){
					if (buf[i] == TAG_SOH) {
						byOut.write(TAG_SOH);
						state = F_PROCESS;
						i++;
					}
					else 
						state = F_IGNORE;
				}
				else if (state == F_PROCESS){
					while (i < nLen && buf[i] != TAG_EOT){
						byOut.write(buf[i]);
						i++;
					}
					if (i < nLen){
						byOut.write(TAG_EOT);
						state = F_EOT;
						i++;
					}
				}
				else if (state == F_EOT){
					if (buf[i] != TAG_NL){
						byOut.write(buf[i]);
						state = F_PROCESS;
						i++;
					}
					else{
						byOut.write(TAG_NL);
						storeEnve();
						state = F_OK;
						i++;
					}
				}
				else if (state == F_IGNORE){
					while (i < nLen && buf[i] != TAG_SOH)
						i++;
					if (i < nLen){
						byOut.write(TAG_SOH);
						state = F_PROCESS;
						i++;
					}
				}
			}
		}
	}

	private class InnerBuffer{ 
		private final int BUF_SIZE = 1024;
		/**
		 * Each slot's bEmpty flag marks whether it holds an unread envelope, so no count is kept:
		 * a full ring is seen when the write slot is still occupied.
		 */
		Object[] enveBuf = new Object[BUF_SIZE];
		boolean[] bEmpty = new boolean[BUF_SIZE];
		private int pR;
		private int pW;
		
		public InnerBuffer(){
			for (int i = 0; i < BUF_SIZE; i++)
				bEmpty[i] = true;
			pR = 0;
			pW = 0;
		}
		
		public void destroy(){
			
		}
		
		public synchronized byte[] readEnve(){
			byte[] enve;
			if (bEmpty[pR]){
				enve = null;
			}
			else{
				enve = (byte[])enveBuf[pR];
				enveBuf[pR] = null;
				bEmpty[pR] = true;
				pR++;
				if (pR >= BUF_SIZE)
					pR = 0;
			}
			return enve;
		}
		
		public synchronized void writeEnve(byte[] enve){			
			// When all 1024 slots hold unread envelopes, the new one is discarded.
			if (bEmpty[pW]){
				enveBuf[pW] = enve;
				bEmpty[pW] = false;
				pW++;
				if (pW >= BUF_SIZE)
					pW = 0;
			}
		}
	}
			
}
