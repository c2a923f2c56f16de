/*
 * Takes one Object value and returns nothing.
 */
package app.functional;

public interface ValueConsumer {
	void accept(Object value);
}
