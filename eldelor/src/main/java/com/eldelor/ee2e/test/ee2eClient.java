package com.eldelor.ee2e.test;

import com.eldelor.ee2e.EE2EException;
import com.eldelor.ee2e.KASSLClientConnection;

import eldelor.jce.util.JCEUtil;

public class ee2eClient {
	public void doService() {
	 KASSLClientConnection sslConnection = null;

		/* ee2e 칸사인 KASSLClientConnection 클래스 객체 생성 */
		sslConnection = new KASSLClientConnection( System.getProperty("ee2e.host", "203.0.113.10"), Integer.getInteger("ee2e.port", 5000).intValue() );
		// The steps run in order: connect, then doHandShake, then sendData and readData for each packet. The first
		// EE2EException ends the whole exchange and is only printed.
		try {
		
			/* 접속 */
			sslConnection.connect();

			/* 핸드쉐이킹 */
			sslConnection.doHandShake();

			/* 패킷 전송 */
			for (int i = 0; i < 10; i++) {
				byte[] sendData = "this is test packet".getBytes();
				System.out.println("send data : " + new String(sendData));
				sslConnection.sendData(sendData);

				/* Server 에서 전송된 패킷 수신 */
				byte[] recvData = sslConnection.readData();
				System.out.println("recv data : " + new String(recvData));

			}
		} catch (EE2EException ex) {
			System.out.println(ex.toString());
			return;
		}


	}

	public static void main(String[] args) {

		// The JCE provider is registered before any ee2e connection object is created.
		JCEUtil.initProvider();

		ee2eClient testAgent = new ee2eClient();
		testAgent.doService();

	}

}
