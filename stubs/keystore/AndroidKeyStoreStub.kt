// Stand-in for the device keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks.
// EncryptedSharedPreferences needs it: MasterKey generates its AES key there and Tink reads it back
// for AES-GCM. Keys are plain JDK AES keys kept in memory (per Robolectric sandbox class loader).
package keystorestub

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"

    /** alias -> key, shared by every keystore instance. */
    internal val keys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    /**
     * Registers a fresh provider; call it before CrmApp is created, once per Robolectric sandbox
     * (the JVM-wide provider list may still hold one from another sandbox).
     */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
        init {
            service("KeyStore", NAME, StubKeyStoreSpi::class.java)
            service("KeyGenerator", "AES", StubAesKeyGeneratorSpi::class.java)
        }

        /** Instantiates the SPI directly, not through the class name lookup of Provider.Service. */
        private fun service(type: String, algorithm: String, spi: Class<*>) =
            putService(object : Provider.Service(this@StubProvider, type, algorithm, spi.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = spi.getDeclaredConstructor().newInstance()
            })
    }
}

private class StubKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStub.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("certificates")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

private class StubAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256

    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }

    /** The KeyGenParameterSpec class comes from the sandbox's class loader, so it is read reflectively. */
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params ?: return
        alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        size = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
    }

    override fun engineGenerateKey(): SecretKey =
        KeyGenerator.getInstance("AES").apply { init(size) }.generateKey().also { key -> alias?.let { AndroidKeyStoreStub.keys[it] = key } }
}
