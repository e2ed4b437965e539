/*
 * Four plain enum constants with no fields or methods of their own.
 */
package core

enum class AminyxMode { OFF, PREFERRED, STRICT, PICKED }
