package unnamed

import androidx.biometric.BiometricPrompt

import br.com.zaltavan.tv.BiometricHelper

/** Uma tentativa falha deixa o prompt aberto. */
class BiometricCallback(val helper: BiometricHelper) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = helper.report(0, "ok", true)

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
        helper.report(errorCode, errString.toString(), false)
}
