/*
 * Runs one step of a two-stage subscription restore: until restoreSent is set, a call asks Vpn to
 * email a code; after that, a call verifies the entered code. Each outcome is written to
 * restoreMsg, and success refreshes the account and closes the dialog.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun vpnRestoreFlow(
    st: AppState,
    restoreMsg: MutableState<String>,
    restoreSent: MutableState<Boolean>,
    restoreEmail: MutableState<String>,
    restoreCode: MutableState<String>,
    restoreOpen: MutableState<Boolean>,
) {
    restoreMsg.value = ""
    if (!restoreSent.value) {
        // On false or null, restoreSent stays false, so the next call requests a code again.
        when (withContext(Dispatchers.IO) { Vpn.requestCode(restoreEmail.value) }) {
            true  -> { restoreSent.value = true; restoreMsg.value = t("Cod trimis — verifică emailul (și Spam).") }
            false -> restoreMsg.value = t("Emailul nu are un abonament activ.")
            null  -> restoreMsg.value = t("Fără conexiune. Reîncearcă.")
        }
    } else {
        // A null result means success; any non-null value gets the same retry message.
        val err = withContext(Dispatchers.IO) { Vpn.verifyCode(restoreEmail.value, restoreCode.value) }
        if (err == null) {
            restoreMsg.value = t("Abonament recuperat ✓")
            st.refreshVpnMe()
            restoreOpen.value = false
        } else {
            restoreMsg.value = t("Cod greșit sau expirat. Reîncearcă.")
        }
    }
}
