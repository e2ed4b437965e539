/*
 * Class with no members; it carries no state or behaviour.
 */
package app.vpn;

public final class EmptyHolder {
}
