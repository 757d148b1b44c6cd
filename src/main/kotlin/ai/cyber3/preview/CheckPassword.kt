/*
 * Combines the breach count and strength label into the Check stored in pwd: danger for positive
 * counts, safe for zero, otherwise no connection.
 */
package ai.cyber3.preview

/** Checks a password against known breaches and reports its strength.
 *  A negative count means the check could not be made. */
suspend fun AppState.checkPassword(p: String) {
    val n = pwnedCount(p).toInt()
    val strength = passwordStrength(p)
    pwd = when {
        n > 0 -> Check(Verdict.DANGER, t("⚠️ Parolă compromisă"),
            String.format(t("Această parolă a apărut în %s scurgeri de date. Schimb-o imediat și nu o refolosi. (%s)"), String.format("%,d", n).replace(',', '.'), strength))
        n == 0 -> Check(Verdict.SAFE, t("✓ Nu apare în breșe"),
            String.format(t("Nu am găsit-o în scurgerile cunoscute. (%s)"), strength))
        else -> Check(Verdict.SUSPECT, t("Fără conexiune"), t("Nu am putut verifica acum. Reîncearcă."))
    }
}
