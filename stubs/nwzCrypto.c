/* Stand-in for the maker's native library behind com.tortara.crypto.nwzCrypto, which can't be had:
 * Triple DES (ECB) over the text's UTF-16 units zero-padded to whole blocks, written as Base64, with
 * a key derived from keyDiv; and a plain HTTP query to the auth server. NWZCRYPTO_AUTH_HOST=host:port
 * names the server to ask in place of the host passed. */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

static jstring fail(JNIEnv *env, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "com/tortara/crypto/nwzCryptoException"), message);
	return NULL;
}

/* Runs Triple DES over len bytes (whole blocks) in place, under the key picked by keyDiv. */
static void des3(unsigned char *data, int len, jint keyDiv, int enc) {
	unsigned char key[SHA256_DIGEST_LENGTH];
	int outl;
	SHA256((unsigned char *) &keyDiv, sizeof keyDiv, key);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(ctx, EVP_des_ede3_ecb(), NULL, key, NULL, enc);
	EVP_CIPHER_CTX_set_padding(ctx, 0);
	EVP_CipherUpdate(ctx, data, &outl, data, len);
	EVP_CIPHER_CTX_free(ctx);
}

JNIEXPORT jstring JNICALL Java_com_tortara_crypto_nwzCrypto__1nwzEncryptU(JNIEnv *env, jclass cls, jstring src, jint keyDiv) {
	jsize units = (*env)->GetStringLength(env, src);
	int len = (units * 2 + 7) / 8 * 8;
	unsigned char *data = calloc(len + 1, 1), *out = malloc(len / 3 * 4 + 5);
	(*env)->GetStringRegion(env, src, 0, units, (jchar *) data);
	des3(data, len, keyDiv, 1);
	EVP_EncodeBlock(out, data, len);
	jstring result = (*env)->NewStringUTF(env, (char *) out);
	free(data);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_tortara_crypto_nwzCrypto__1nwzDecryptU(JNIEnv *env, jclass cls, jstring enc, jint keyDiv) {
	const char *text = (*env)->GetStringUTFChars(env, enc, NULL);
	int n = strlen(text);
	unsigned char *data = malloc(n / 4 * 3 + 3);
	int len = EVP_DecodeBlock(data, (unsigned char *) text, n);
	if (len > 0)
		len -= (n > 0 && text[n - 1] == '=') + (n > 1 && text[n - 2] == '=');
	(*env)->ReleaseStringUTFChars(env, enc, text);
	jstring result = NULL;
	if (len < 0 || len % 8 != 0) {
		fail(env, "ciphertext is not Base64 of whole blocks");
	} else {
		des3(data, len, keyDiv, 0);
		jchar *units = (jchar *) data;
		int count = len / 2;
		while (count > 0 && units[count - 1] == 0)
			count--;
		result = (*env)->NewString(env, units, count);
	}
	free(data);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_tortara_crypto_nwzCrypto__1QueryToAuthServer(JNIEnv *env, jclass cls, jstring jhost, jstring jkey) {
	const char *override = getenv("NWZCRYPTO_AUTH_HOST");
	const char *given = (*env)->GetStringUTFChars(env, jhost, NULL);
	const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	char host[256], request[1024], message[512], response[8192];
	snprintf(host, sizeof host, "%s", override && *override ? override : given);
	snprintf(request, sizeof request, "GET /?key=%s HTTP/1.0\r\nHost: %s\r\n\r\n", key, host);
	(*env)->ReleaseStringUTFChars(env, jhost, given);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	char *colon = strrchr(host, ':');
	const char *port = "80";
	if (colon) {
		*colon = 0;
		port = colon + 1;
	}

	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *addr;
	if (getaddrinfo(host, port, &hints, &addr) != 0) {
		snprintf(message, sizeof message, "unknown host [%s]", host);
		return fail(env, message);
	}
	int sock = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
	int connected = sock >= 0 && connect(sock, addr->ai_addr, addr->ai_addrlen) == 0;
	freeaddrinfo(addr);
	int total = 0, n = -1;
	if (connected && write(sock, request, strlen(request)) == (ssize_t) strlen(request))
		while ((n = read(sock, response + total, sizeof response - 1 - total)) > 0)
			total += n;
	if (sock >= 0)
		close(sock);
	if (!connected || n < 0) {
		snprintf(message, sizeof message, "cannot reach [%s:%s]", host, port);
		return fail(env, message);
	}
	response[total] = 0;
	char *body = strstr(response, "\r\n\r\n");
	int status = 0;
	sscanf(response, "HTTP/%*s %d", &status);
	if (status != 200 || !body) {
		snprintf(message, sizeof message, "[%s:%s] answered status %d", host, port, status);
		return fail(env, message);
	}
	return (*env)->NewStringUTF(env, body + 4);
}
