package com.eldelor.ee2e.test;

import com.eldelor.ee2e.EE2EException;
import com.eldelor.ee2e.KASSLContext;
import com.eldelor.ee2e.KASSLServerConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import eldelor.jce.util.JCEUtil;

/**
 * 간단한 Eldelor ee2e 테스트 환경이다.
 */
public class ee2eServer {
	private ServerSocket svrSocket = null;

	/**
	 * ee2e Server 소켓을 생성한다.
	 */
	public void doService() {
		
		Socket cliSocket = null;		

		try {
			// The backlog of 10 is how many pending connections the OS may queue while a client is
			// being served.
			svrSocket = new ServerSocket(9001, 10); // 서버 소켓 생성
			System.out.println("server is listen at 9001 port");
          //--------------------------------------------------------
            // 단계 0. 실행 컨텍스트 읽어들이기 
            // 서버의 인증서, 개인키, 개인키 암호 
            KASSLContext context=new KASSLContext(
					"../cert/signCert.der",
					"../cert/signPri.key", 
					"<KEY_PASSWORD>");
          //--------------------------------------------------------
            System.out.println("server is 2222222222");
            while (true) {
				
				// inThread runs on this same thread, so the next accept waits until the current
				// client's ten exchanges finish or fail.
				cliSocket = svrSocket.accept(); // client 접속을 기다립니다.
				System.out.println("accept...");
				inThread(cliSocket,context);
			}
	

		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * 접속된 Client 와의 e2ee 세션을 생성한 후 패킷을 주고받는다.
	 * @param cliSocket 접속된 Client 소켓
	 * @param context 서버 실행 컨텍스트
	 */
	public void inThread(Socket cliSocket,KASSLContext context) {

		KASSLServerConnection sslConnection = null;

		try {
			/* ee2e eldelor 서버 connection 생성*/
			sslConnection = new KASSLServerConnection(cliSocket);
			
			/* 접속 */
			sslConnection.connect();
			// The context is attached after connect and before doHandShake.
			sslConnection.setContext(context); 
		
			/* 핸드쉐이킹 */
			sslConnection.doHandShake();

			/* 패킷 수신 */
			for (int i = 0; i < 10; i++) {
				byte[] recvData = sslConnection.readData();
				System.out.println("RECV data : " + new String(recvData));
			
				// The reply carries the loop index, e.g. i = 3 gives "ok$3$".
				byte[] sendData = new StringBuffer().append(
						"ok$").append(i).append("$").toString().getBytes();
				System.out.println("SEND Packet : "+new String(sendData));
				sslConnection.sendData(sendData);
			}
		} catch (EE2EException ex) {
			System.out.println(ex);
		}

	}

	/**
	 * Server 프로그램을 실행한다.
	 */
	public static void main(String[] args) {
		JCEUtil.initProvider();

		ee2eServer testAgent = new ee2eServer();

		testAgent.doService();
	}

}
