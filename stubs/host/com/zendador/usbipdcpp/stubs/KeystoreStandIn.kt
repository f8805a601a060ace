// Stand-in for the phone's keystore (Robolectric has no AndroidKeyStore): a JCA provider of that name
// with an in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec, so Vault's own
// AES-GCM code runs with the JDK's ciphers. This JUnit RunListener registers it for every run
// (surefire's "listener" property).
package com.zendador.usbipdcpp.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.runner.notification.RunListener

class KeystoreStandIn : RunListener() {
    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Provider())
    }

    class Provider : java.security.Provider("AndroidKeyStore", "1.0", "in-memory keystore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Gen::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Gen : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        /** The spec is the sandbox's own KeyGenParameterSpec class, so it is read by reflection. */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and size are read. The spec's purposes, block modes and
            // user-authentication setting are ignored, so the key works without a fingerprint,
            // whereas AndroidKeyStore enforces them.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        /**
         * The key comes from SunJCE and its bytes can be read, unlike an AndroidKeyStore key,
         * which gives no encoded form.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey().also { keys[alias] = it }
    }

    private companion object {
        val keys = ConcurrentHashMap<String, Key>()
    }
}
