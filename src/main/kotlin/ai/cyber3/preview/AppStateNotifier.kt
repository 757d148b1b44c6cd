/*
 * Lets an AppState serve as a (title, message) callback by forwarding both to its notify.
 */
package ai.cyber3.preview

class AppStateNotifier(private val receiver: AppState) : (String, String) -> Unit {

    override fun invoke(
        title: String,
        message: String
    ) =
        receiver.notify(title, message)
}
