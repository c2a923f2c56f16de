/*
 * Abstract subtype of JsonSerializable that declares no members of its own.
 */
package at.privatra.sdk.token;

public abstract class BaseJsonModel extends JsonSerializable {}
