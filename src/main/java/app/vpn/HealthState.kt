/*
 * Verdict of a live-tunnel check; only Dead makes watchTunnel reconnect.
 */
package app.vpn

enum class HealthState { Healthy, Degraded, Dead }
