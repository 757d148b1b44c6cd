/*
 * Runs one step of email-and-code subscription recovery, picking the step from restoreSent: first
 * it requests a code for restoreEmail, later it verifies restoreCode. Network calls run on
 * Dispatchers.IO, and each outcome is reported through restoreMsg.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recuperare abonament cu e-mail + cod. Pas 1: cere cod. Pas 2: verifica codul
 * si reincarca starea VPN.
 */
suspend fun recoverSubscription(
    st: AppState,
    restoreMsg: MutableState<String>,
    restoreSent: MutableState<Boolean>,
    restoreEmail: MutableState<String>,
    restoreCode: MutableState<String>,
    restoreOpen: MutableState<Boolean>,
) {
    restoreMsg.value = ""
    if (!restoreSent.value) {
        val sent = withContext(Dispatchers.IO) { Vpn.requestCode(restoreEmail.value) }
        // A true result sets restoreSent, so the next call verifies instead of resending; false
        // and null (no connection) leave it unset.
        when (sent) {
            true -> {
                restoreSent.value = true
                restoreMsg.value = t("Cod trimis — verifică emailul (și Spam).")
            }
            false -> restoreMsg.value = t("Emailul nu are un abonament activ.")
            null -> restoreMsg.value = t("Fără conexiune. Reîncearcă.")
        }
    } else {
        val err = withContext(Dispatchers.IO) { Vpn.verifyCode(restoreEmail.value, restoreCode.value) }
        // verifyCode signals success with null; any non-null value gets the same generic message.
        if (err == null) {
            restoreMsg.value = t("Abonament recuperat ✓")
            st.refreshVpnMe()
            restoreOpen.value = false
        } else {
            restoreMsg.value = t("Cod greșit sau expirat. Reîncearcă.")
        }
    }
}
