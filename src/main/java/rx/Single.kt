package rx

/** Registers [action] to run once when this subscriber is unsubscribed. */
fun <T> SingleSubscriber<T>.add(action: () -> Unit) {
    add(object : Subscription {
        private var unsubscribed = false

        override fun unsubscribe() {
            if (unsubscribed) return
            action()
            // Set only after action returns, so a throwing action reruns next call.
            unsubscribed = true
        }

        override fun isUnsubscribed() = unsubscribed
    })
}
