/*
 * Contract for a closable connection that sends and receives byte arrays.
 */
package com.eldelor.ee2e;

import java.io.IOException;

public interface IKASSLConnection {
    public void close() throws IOException;
    public byte[] readData() throws EE2EException;
    public boolean sendData(byte[] buffer) throws EE2EException;
}
