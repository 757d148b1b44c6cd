/*
 * Lists the app's screens; VzNav.backTo holds one of these as the screen to return to.
 */
package ai.cyber3.preview

enum class Screen { HOME, VPN, GLOBALSCAN, MONITOR, PC, BROWSER, NUM, PWD, BREACH, SCAM, MALWARE, BACKUP, ISOLATION, SETTINGS, FASTCHECK, ACCOUNT }
