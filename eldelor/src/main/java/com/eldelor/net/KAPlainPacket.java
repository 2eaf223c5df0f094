package com.eldelor.net;

import com.eldelor.util.KAStringTokenizer;

import java.util.Enumeration;

/**
 * e2ee 의 전송 대상 비즈니스 데이터를 패킷을 정의한다.
 */
public class KAPlainPacket extends KAPacketImpl {

	/**
	 * 오피 코드를 설정하는 생성자이다.
	 * @param code 설정할 OPCODE
	 */
	public KAPlainPacket(int code) {
		super();
		this.opCode = code;
	}

	/**
	 * 오피 코드를 설정하지 않는 생성자이다.
	 */
	public KAPlainPacket() {
		super();
	}

	/**
	 * 익셉션 발생 패킷을 생성한다.
	 * @param opCode 설정할 OPCODE
	 * @param record 설정할 문자열 레코드
	 * @return 생성된 패킷
	 */
	public static KAPlainPacket genErrPacket(int opCode, String record) {
		// A null record throws inside the try, so the method returns null instead of a packet.
		try {
			KAPlainPacket packet = new KAPlainPacket(opCode);

			// The "nok$" prefix and trailing "$" are added only when missing, e.g. "fail" becomes
			// "nok$fail$". A record already starting with "nok" gets no prefix, even without a
			// following "$".
			if (false == record.startsWith("nok"))
				record = "nok$" + record;
			if (false == record.endsWith("$"))
				record += "$";

			byte[] buffer = record.getBytes();
			packet.setRecord(buffer);
			return packet;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 하나의 레코드를 가진 패킷을 생성한다.
	 * @param opCode 설정할 OPCODE
	 * @param sb 설정할 StringBuffer 레코드
	 * @return 생성된 패킷
	 */
	public static KAPlainPacket genPacket(int opCode, StringBuffer sb) {
		try {
			KAPlainPacket packet = new KAPlainPacket(opCode);
			byte[] buffer = sb.toString().getBytes();
			packet.setRecord(buffer);
			return packet;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 복수의 레코드를 가진 패킷을 생성한다.
	 * @param opCode 설정할 OPCODE
	 * @param records 설정할 문자열 형태의 레코드셋
	 * @return 생성된 패킷
	 */
	public static KAPlainPacket genPacket(int opCode, String[] records) {
		try {
			KAPlainPacket packet = new KAPlainPacket(opCode);
			// A null element aborts the whole packet. The exception is caught and null is
			// returned.
			for (int i = 0; i < records.length; i++) {
				byte[] buffer = records[i].getBytes();
				packet.setRecord(buffer);
			}
			return packet;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 하나의 레코드를 가진 패킷을 생성한다.
	 * @param opCode 설정할 OPCODE
	 * @param record 설정할 문자열 형태의 레코드
	 * @return 생성된 패킷
	 */
	public static KAPlainPacket genPacket(int opCode, String record) {
		try {
			KAPlainPacket packet = new KAPlainPacket(opCode);

			byte[] buffer = record.getBytes();
			packet.setRecord(buffer);
			return packet;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * This counts non-overlapping occurrences of deli, e.g. "a$b$" with "$" gives 2.
	 */
	private int getTokenCount(String record, String deli) {
		int sum = 0;
		int index = 0;

		while (index != -1) {
			index = record.indexOf(deli, index);
			if (index != -1) {
				index += deli.length();
				sum++;
			}
		}

		return sum;
	}

	/**
	 * 패킷의 첫번째 레코드안에 설정된 문자열을 분리하여 문자열 배열을 반환한다.
	 * @param packet 처리할 패킷
	 * @param delimiter 문자열을 분리할 구분자
	 * @return 감지된 구분자를 기준으로 문자열 배열
	 */
	public static String[] tokenizePacket(KAPlainPacket packet,
			String delimiter) {
		Enumeration en = null;
		String[] strToken = null;
		String recordBuff = null;

		// Only the first record is split. A packet with no records yields null.
		en = packet.getRecords();
		if (en != null && en.hasMoreElements()) {
			recordBuff = new String((byte[]) en.nextElement());
		} else
			return null;

		KAStringTokenizer tokens = new KAStringTokenizer(recordBuff, delimiter);

		int cntToken = tokens.countToken();
		// When countToken returns 0 no array is created, and the method returns null.
		if (cntToken > 0) {
			strToken = new String[cntToken];
		}

		try {
			int index = 0;
			String token = "";

			while (tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				strToken[index++] = token;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return strToken;
	}

	/**
	 * 패킷의 첫번째 레코드안에 설정된 문자열을 분리하여 문자열 배열을 반환한다.
	 * @param packet 처리할 패킷
	 * @return 구분자 "$"를 기준으로 문자열 배열
	 */
	public static String[] tokenizePacket(KAPlainPacket packet) {
		return tokenizePacket(packet, "$");
	}
}
