package app.vpn

/** Type of a continuation field of attemptProfile; holds nothing of its own. */
class AttemptState
