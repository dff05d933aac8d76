// Stands for Android's hardware-backed keystore (the "AndroidKeyStore" JCA provider), in tests and
// the start only: Robolectric has none, so androidx.security-crypto's MasterKey and
// EncryptedSharedPreferences would throw. Keys are plain software AES keys held in memory for the
// life of the process. The app never installs it; tests and the start call install().
package com.obrotix.thrallvision.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore (tests and the start only)") {
    init {
        put("KeyStore.$NAME", KeyStoreStandIn::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorStandIn::class.java.name)
    }

    /** In-memory KeyStore of secret keys by alias; load(null) is the only load. */
    class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IOException("$NAME loads from no stream")
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("$NAME cannot be stored")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("$NAME stand-in holds secret keys only")
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("$NAME does not import encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("$NAME stand-in holds no certificates")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** AES key generator: needs a KeyGenParameterSpec; keeps the key under the spec's alias. */
    class AesKeyGeneratorStandIn : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec, got $params")
            if (params.keySize !in listOf(-1, 128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size ${params.keySize}")
            spec = params
            this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("$NAME KeyGenerator not initialized")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it to Date() }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

        /**
         * Adds the provider once. One added from another class loader (another Robolectric sandbox,
         * whose KeyGenParameterSpec is a different class) is replaced.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
