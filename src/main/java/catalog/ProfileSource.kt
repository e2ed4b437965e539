package catalog

/** Where a profile came from: the backend, or a profile saved on the device. */
enum class ProfileSource { Network, LocalFallback }
