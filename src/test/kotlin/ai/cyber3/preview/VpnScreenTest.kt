/*
 * Renders VpnUsage and PlanPicker in a headless Compose test that shares one AppState and one
 * payment-message state. It picks the maximum-protection plan and subscribes, then marks the user
 * as paid on the server and checks that the plan label follows after a refresh. Texts are looked
 * up through t(), so the test holds in whichever language is set.
 */
package ai.cyber3.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals

/** The VPN screen's plan picker and plan label, rendered headless against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class VpnScreenTest {
    private val env = TestEnv

    @Test fun `the second plan checks out as maximus and a maximus plan shows as Protectie maxima`() = runComposeUiTest {
        val st = AppState()
        val open = mutableStateOf(true); val payMsg = mutableStateOf("")
        setContent { Column { VpnUsage(st, mutableStateOf(false), mutableStateOf(false), payMsg); PlanPicker(st, open, payMsg) } }
        onNodeWithText(t("Protecție maximă")).performClick()
        onNodeWithText(t("Abonează-te")).performClick()
        // Checkout runs in the background, and a non-empty message is the sign that it has
        // returned.
        waitUntil(timeoutMillis = 20_000) { payMsg.value.isNotEmpty() }
        assertEquals(t("Aștept confirmarea plății din browser…"), payMsg.value, "the stand-in took the plan's tier")

        // The server records payment at tier maximus for this user. refreshVpnMe reloads the plan,
        // and the wait covers its background update.
        env.call("POST", "/test/paid", JSONObject().put("user_id", Vpn.uid()).put("tier", "maximus").toString())
        st.refreshVpnMe()
        waitUntil(timeoutMillis = 20_000) { st.vpnMe?.premium == true }
        onNodeWithText(t("Abonament: Protecție maximă — activ pe acest calculator")).assertExists()
    }
}
