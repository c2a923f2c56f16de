/*
 * Abstract class with no members; its class literal appears in ByteArrayConverter.configure.
 */
package app.messages;

public abstract class ModelSupport {
}
