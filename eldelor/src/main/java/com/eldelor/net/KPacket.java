package com.eldelor.net;

/**
 * 네트웍을 통하여 주고받는 데이터는 네트웍 모듈에서 런타임 생성된 패킷을 이용한다.
 * 패킷은 오피 코드, 길이, 실제 패킷 바디 등을 구성 요소로 한다. 
 * 기본적으로 패킷은 반드시 오피 코드를 가지며, 여러 개의 레코드를 가질 수 있다.
 */
public interface KPacket {
	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes, i.e. 2 MiB.
	 */
	public static final int MAX_PACKET_LEN = 1024*1024*2;
}
