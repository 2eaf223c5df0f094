/*
 * Stand-in for the maker's javak.crypto.spec.IvParameterSpec, which can't be had: it is
 * javax.crypto.spec.IvParameterSpec.
 */
package javak.crypto.spec;

public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {
    public IvParameterSpec(byte[] iv) {
        super(iv);
    }
}
