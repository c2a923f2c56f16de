/*
 * Empty abstract class with no members; it carries no state or behaviour of its own.
 */
package app.messages;

public abstract class AbstractMarkerOne {
}
