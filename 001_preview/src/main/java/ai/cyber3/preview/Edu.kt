package ai.cyber3.preview

// === Educație — „de ce e riscant" ===
/** O fișă de educație: cum funcționează, cum, de ce și care e riscul. */
internal class Edu(val cumFunc: String, val cum: String, val deCe: String, val risc: String)
