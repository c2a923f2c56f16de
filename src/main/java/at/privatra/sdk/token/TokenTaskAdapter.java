/*
 * Abstract JsonSerializable subtype that adds no members of its own.
 */
package at.privatra.sdk.token;

public abstract class TokenTaskAdapter extends JsonSerializable {
}
