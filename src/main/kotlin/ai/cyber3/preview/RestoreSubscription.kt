/*
 * Runs a two-step subscription restore: while restoreSent is false a call requests a code for the
 * entered email, and afterwards each call verifies the entered code. Results reach the user as
 * translated text in restoreMsg, and both network calls run on Dispatchers.IO.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AppState.restoreSubscription(
    restoreMsg: MutableState<String>,
    restoreSent: MutableState<Boolean>,
    restoreEmail: MutableState<String>,
    restoreCode: MutableState<String>,
    restoreOpen: MutableState<Boolean>
) {
    // Cleared first so no message from the previous attempt lingers.
    restoreMsg.value = ""
    if (!restoreSent.value) {
        val st = withContext(Dispatchers.IO) {
            Vpn.requestCode(restoreEmail.value)
        }
        // Only true advances to the verify step; false and null leave restoreSent unchanged, so
        // the next call sends the request again.
        when (st) {
            true -> {
                restoreSent.value = true
                restoreMsg.value = t("Cod trimis — verifică emailul (și Spam).")
            }

            false -> restoreMsg.value = t("Emailul nu are un abonament activ.")
            null -> restoreMsg.value = t("Fără conexiune. Reîncearcă.")
        }
    } else {
        val err = withContext(Dispatchers.IO) {
            Vpn.verifyCode(restoreEmail.value, restoreCode.value)
        }
        // A null result means success, so account data is refreshed and the dialog closed; any
        // error keeps the code step open.
        if (err == null) {
            restoreMsg.value = t("Abonament recuperat ✓")
            refreshVpnMe()
            restoreOpen.value = false
        } else {
            restoreMsg.value = t("Cod greșit sau expirat. Reîncearcă.")
        }
    }
}
