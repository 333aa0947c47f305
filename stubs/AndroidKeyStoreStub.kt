/* Stand-in do AndroidKeyStore do aparelho, que o Robolectric não tem: KeyStore e KeyGenerator AES em memória. */
package stubs

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore em memória") {

    private val held = HashMap<String, SecretKey>()

    init {
        // o resto do KeyStoreSpi vem do BouncyCastle que o Robolectric traz
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
            override fun newInstance(param: Any?) = object : BcKeyStoreSpi.Std() {
                override fun engineLoad(stream: InputStream?, password: CharArray?) {}
                override fun engineGetKey(alias: String, password: CharArray?) = held[alias]
            }
        })
        putService(object : Service(this, "KeyGenerator", "AES", "", null, null) {
            override fun newInstance(param: Any?) = object : KeyGeneratorSpi() {
                lateinit var alias: String
                override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
                    alias = (params as KeyGenParameterSpec).keystoreAlias
                }
                override fun engineInit(random: SecureRandom) = TODO()
                override fun engineInit(keysize: Int, random: SecureRandom) = TODO()
                override fun engineGenerateKey(): SecretKey =
                    SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { held[alias] = it }
            }
        })
    }
}
