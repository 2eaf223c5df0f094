/*
 * Stand-in for the maker's eldelor.jce.util.Base64, which can't be had: handed on to
 * java.util.Base64.
 */
package eldelor.jce.util;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
