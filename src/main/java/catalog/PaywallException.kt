package catalog

import java.io.IOException

/** The backend answered a profile request with the paywall status (HTTP 402). */
class PaywallException(message: String) : IOException(message)
