/*
 * Runs the subscription-restore dialog's submit in two phases chosen by restoreSent: first it asks
 * Vpn to email a code, then it verifies the email plus the entered code. Both network calls run on
 * Dispatchers.IO, and each outcome is shown through restoreMsg.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Submitul din dialogul de restaurare a abonamentului: cere trimiterea codului pe email
// sau, după ce codul a fost trimis, verifică emailul și codul introdus.
suspend fun restoreSubmit(
    st: AppState,
    restoreMsg: MutableState<String>,
    restoreSent: MutableState<Boolean>,
    restoreEmail: MutableState<String>,
    restoreCode: MutableState<String>,
    restoreOpen: MutableState<Boolean>,
) {
    // Clears the previous outcome so stale text is not shown while the request runs.
    restoreMsg.value = ""
    if (!restoreSent.value) {
        val ok = withContext(Dispatchers.IO) { Vpn.requestCode(restoreEmail.value) }
        // The result has three states: true moves to the code phase, false means no active
        // subscription, and null is reported as no connection.
        when (ok) {
            true -> { restoreSent.value = true; restoreMsg.value = t("Cod trimis — verifică emailul (și Spam).") }
            false -> restoreMsg.value = t("Emailul nu are un abonament activ.")
            null -> restoreMsg.value = t("Fără conexiune. Reîncearcă.")
        }
    } else {
        val err = withContext(Dispatchers.IO) { Vpn.verifyCode(restoreEmail.value, restoreCode.value) }
        // A null error means success. Any non-null error keeps restoreSent true, so the next
        // submit verifies again without resending.
        if (err == null) {
            restoreMsg.value = t("Abonament recuperat ✓")
            st.refreshVpnMe(); restoreOpen.value = false
        } else restoreMsg.value = t("Cod greșit sau expirat. Reîncearcă.")
    }
}
