/*
 * Stand-in for the maker's javak.crypto.SecretKey, which can't be had: it is javax.crypto.SecretKey.
 */
package javak.crypto;

public interface SecretKey extends javax.crypto.SecretKey {
}
