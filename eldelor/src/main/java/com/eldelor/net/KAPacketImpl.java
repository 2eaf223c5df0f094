package com.eldelor.net;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Records are kept as byte arrays in insertion order. The opcode is -1 until it is set.
 */
public abstract class KAPacketImpl implements KPacket {
	protected int opCode = -1;
	protected Vector recordSet = new Vector();

	public KAPacketImpl() {
	}

	/**
	 * 현재 패킷의 오피코드를 반환한다.
	 * @return 현재 패킷의 오피코드
	 */
	protected int getOpcode() {
		return this.opCode;
	}

	/**
	 * 현재 패킷에 할당된 레코드셋을 Enumeration 형태로 반환한다.
	 * @return Enumeration 형태의 레코드셋
	 */
	protected Enumeration getRecords() {
		// This returns null rather than an empty enumeration when there are no records, so callers
		// must check for null, as toString does.
		if (this.recordSet.isEmpty())
			return null;
		return this.recordSet.elements();
	}

	/**
	 * 현재 패킷에 할당된 레코드셋의 현재 레코드 수를 반환한다.
	 * @return 현재 설정된 레코드셋의 레코드 수
	 */
	protected int getSize()
	{
		return this.recordSet.size();
	}

	/**
	 * 현재 패킷에 설정된 모든 레코드셋을 삭제한다
	 */
	private void removeAllRecords() {
		this.recordSet.removeAllElements();
	}

	/**
	 * 현재 패킷에 OPCODE 를 설정한다.
	 * @param code 설정할 OPCODE
	 */
	protected void setOpcode(int code)
	{
		this.opCode = code;
	}

	/**
	 * 현재 패킷에 하나의 레코드를 설정한다. 
	 * @param record 설정할 스트링 버퍼 형태의 레코드
	 * @return true 설정 성공, false 설정 실패
	 */
	protected boolean setRecord(StringBuffer record) {
		// String records are converted with the platform default charset.
		byte[] buffer = record.toString().getBytes();
		return setRecord(buffer);
	}

	/**
	 * 현재 패킷에 하나의 레코드를 설정한다. 
	 * @param record 설정할 스트링 형태의 레코드
	 * @return true 설정 성공, false 설정 실패
	 */
	protected boolean setRecord(String record) {
		byte[] buffer = record.getBytes();
		return setRecord(buffer);
	}

	/**
	 * 현재 패킷에 하나의 레코드를 설정한다. 
	 * @param record 설정할 바이트 배열 형태의 레코드
	 * @return true 설정 성공, false 설정 실패
	 */
	protected boolean setRecord(byte[] record) {
		// Vector.add always returns true, so this never reports failure.
		return this.recordSet.add(record);
	}

	/**
	 * 현재 패킷에 레코드셋을 설정한다
	 * @param records 설정할 레코드셋
	 * @return 한건이라도 레코드 설정이 실패하면 모든 레코드셋을 삭제한 후 false 를 반환
	 * 모든 레코드 설정이 성공하면 true 를 반환한다.
	 */
	protected boolean setRecords(String[] records) {
		// On failure this clears every record in the packet, including ones added before this
		// call. A null array throws NullPointerException.
		for (int i = 0; i < records.length; i++) {
			if (!setRecord(records[i])) {
				this.removeAllRecords();
				return false;
			}
		}
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\tOPCODE[").append(getOpcode()).append("] ");
		Enumeration en = this.getRecords();
		while (en != null && en.hasMoreElements()) {
			byte[] buffer = (byte[]) en.nextElement();
			sb.append("\n\tRecord : ").append(new String(buffer));
		}
		return sb.toString();
	}
}
