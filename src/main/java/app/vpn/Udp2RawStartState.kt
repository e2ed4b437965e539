package app.vpn

/** Type of a continuation field of Udp2RawWgRunner.start; holds nothing of its own. */
class Udp2RawStartState
