/*
 * Stand-in for the maker's native crypto library behind com.eldelor.ee2e.KACipherUtilJNI, which
 * can't be had. Only the natives that the code calls; the work is handed on to OpenSSL's libcrypto
 * (SEED comes from OpenSSL 3's legacy provider). A failure returns null, as the JCE path does.
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

static EVP_CIPHER *seed_cbc = NULL;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    OSSL_PROVIDER_load(NULL, "default");
    OSSL_PROVIDER_load(NULL, "legacy");
    seed_cbc = EVP_CIPHER_fetch(NULL, "SEED-CBC", NULL);
    return JNI_VERSION_1_2;
}

/* Copies a Java byte array into a NUL-terminated buffer; NULL for a null array. */
static unsigned char *fromArray(JNIEnv *env, jbyteArray in, int *len)
{
    unsigned char *buf;

    if (in == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, in);
    buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, in, 0, *len, (jbyte *) buf);
    buf[*len] = 0;
    return buf;
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);

    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

static jbyteArray seedCBC(JNIEnv *env, jbyteArray key, jbyteArray iv, jbyteArray data, int enc)
{
    int klen = 0, ivlen = 0, dlen = 0, outl = 0, finl = 0;
    unsigned char *k = fromArray(env, key, &klen);
    unsigned char *v = fromArray(env, iv, &ivlen);
    unsigned char *d = fromArray(env, data, &dlen);
    unsigned char *out = malloc(dlen + 32);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray ret = NULL;

    if (seed_cbc != NULL && k != NULL && v != NULL && d != NULL && klen == 16 && ivlen == 16
            && EVP_CipherInit_ex(ctx, seed_cbc, NULL, k, v, enc)
            && EVP_CipherUpdate(ctx, out, &outl, d, dlen)
            && EVP_CipherFinal_ex(ctx, out + outl, &finl))
        ret = toArray(env, out, outl + finl);
    EVP_CIPHER_CTX_free(ctx);
    free(out);
    free(k);
    free(v);
    free(d);
    return ret;
}

/* RSA-OAEP (SHA-1, MGF1) with pkey, either way. */
static jbyteArray rsaOAEP(JNIEnv *env, EVP_PKEY *pkey, const unsigned char *in, size_t inlen, int enc)
{
    EVP_PKEY_CTX *ctx = pkey == NULL ? NULL : EVP_PKEY_CTX_new(pkey, NULL);
    unsigned char *out = NULL;
    size_t outlen = 0;
    jbyteArray ret = NULL;

    if (ctx != NULL && (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0
            && (enc ? EVP_PKEY_encrypt(ctx, NULL, &outlen, in, inlen)
                    : EVP_PKEY_decrypt(ctx, NULL, &outlen, in, inlen)) > 0
            && (out = malloc(outlen)) != NULL
            && (enc ? EVP_PKEY_encrypt(ctx, out, &outlen, in, inlen)
                    : EVP_PKEY_decrypt(ctx, out, &outlen, in, inlen)) > 0)
        ret = toArray(env, out, (int) outlen);
    free(out);
    EVP_PKEY_CTX_free(ctx);
    return ret;
}

JNIEXPORT void JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_KSelftest(JNIEnv *env, jclass cls)
{
    if (seed_cbc == NULL)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "SEED-CBC is not available: OpenSSL's legacy provider could not be loaded");
}

/* The Base64 text of the SHA-1 digest. */
JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_GenHashSHA1(JNIEnv *env, jobject self, jbyteArray plain)
{
    int dlen = 0;
    unsigned char *d = fromArray(env, plain, &dlen);
    unsigned char md[EVP_MAX_MD_SIZE], text[2 * EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0;
    jbyteArray ret = NULL;

    if (d != NULL && EVP_Digest(d, dlen, md, &mdlen, EVP_sha1(), NULL))
        ret = toArray(env, text, EVP_EncodeBlock(text, md, (int) mdlen));
    free(d);
    return ret;
}

/* length counts bits. */
JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_GenerateRandom(JNIEnv *env, jobject self, jint length)
{
    int n = length / 8;
    unsigned char *buf = malloc(n + 1);
    jbyteArray ret = NULL;

    if (n >= 0 && RAND_bytes(buf, n) == 1)
        ret = toArray(env, buf, n);
    free(buf);
    return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_GenHMACSHA1(JNIEnv *env, jobject self, jbyteArray key, jbyteArray plain)
{
    int klen = 0, dlen = 0;
    unsigned char *k = fromArray(env, key, &klen);
    unsigned char *d = fromArray(env, plain, &dlen);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0;
    jbyteArray ret = NULL;

    if (k != NULL && d != NULL && HMAC(EVP_sha1(), k, klen, d, dlen, md, &mdlen) != NULL)
        ret = toArray(env, md, (int) mdlen);
    free(k);
    free(d);
    return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_SEEDCBCEncrypt(JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray plain)
{
    return seedCBC(env, key, iv, plain, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_SEEDCBCDecrypt(JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray cipher)
{
    return seedCBC(env, key, iv, cipher, 0);
}

/* cert is the DER certificate as hex text; the first length bytes of plain are encrypted. */
JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_RSAPublicEncryptOAEP(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray plain, jint length)
{
    int hexlen = 0, dlen = 0;
    long derlen = 0;
    unsigned char *hex = fromArray(env, cert, &hexlen);
    unsigned char *d = fromArray(env, plain, &dlen);
    unsigned char *der = hex == NULL ? NULL : OPENSSL_hexstr2buf((char *) hex, &derlen);
    const unsigned char *p = der;
    X509 *x509 = der == NULL ? NULL : d2i_X509(NULL, &p, derlen);
    jbyteArray ret = NULL;

    if (x509 != NULL && d != NULL && length >= 0 && length <= dlen)
        ret = rsaOAEP(env, X509_get0_pubkey(x509), d, (size_t) length, 1);
    X509_free(x509);
    OPENSSL_free(der);
    free(hex);
    free(d);
    return ret;
}

/* key is the password-encrypted PKCS#8 key file as hex text, opened with pin. */
JNIEXPORT jbyteArray JNICALL Java_com_eldelor_ee2e_KACipherUtilJNI_RSAPrivateDecryptOAEP(JNIEnv *env, jobject self, jbyteArray key, jbyteArray pin, jbyteArray cipher)
{
    int hexlen = 0, pinlen = 0, dlen = 0;
    long derlen = 0;
    unsigned char *hex = fromArray(env, key, &hexlen);
    unsigned char *pw = fromArray(env, pin, &pinlen);
    unsigned char *d = fromArray(env, cipher, &dlen);
    unsigned char *der = hex == NULL ? NULL : OPENSSL_hexstr2buf((char *) hex, &derlen);
    const unsigned char *p = der;
    X509_SIG *sig = der == NULL ? NULL : d2i_X509_SIG(NULL, &p, derlen);
    PKCS8_PRIV_KEY_INFO *info = sig == NULL || pw == NULL ? NULL : PKCS8_decrypt(sig, (char *) pw, pinlen);
    EVP_PKEY *pkey = info == NULL ? NULL : EVP_PKCS82PKEY(info);
    jbyteArray ret = NULL;

    if (pkey != NULL && d != NULL)
        ret = rsaOAEP(env, pkey, d, (size_t) dlen, 0);
    EVP_PKEY_free(pkey);
    PKCS8_PRIV_KEY_INFO_free(info);
    X509_SIG_free(sig);
    OPENSSL_free(der);
    free(hex);
    free(pw);
    free(d);
    return ret;
}
