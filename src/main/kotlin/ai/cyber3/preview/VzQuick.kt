package ai.cyber3.preview

// un buton rapid: icon · etichetă · comutator
class VzQuick(val icon: String, val title: String, val on: Boolean, val set: (Boolean) -> Unit)
