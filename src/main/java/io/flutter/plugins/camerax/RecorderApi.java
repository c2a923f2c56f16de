/*
 * Declares no methods; RecorderMessageHandler holds a value of this type and casts it to g2_2
 * before every use.
 */
package io.flutter.plugins.camerax;

public interface RecorderApi {
}
