/*
 * Holds two public mutable strings with no constructor logic, so both start as null until
 * assigned.
 */
package io.flutter.plugins.camerax;

public final class StringPair {
    public String firstValue;
    public String secondValue;
}
