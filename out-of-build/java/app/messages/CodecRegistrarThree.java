/*
 * At class initialization, registers three EncodeMarker entries with field tags 1 to 3 in DEFAULT
 * mode. handle always throws the exception that CodecRegistry.unsupported builds for its input.
 */
package app.messages;

import app.encoding.CodecRegistrar;

public final class CodecRegistrarThree implements CodecRegistrar {
  public static final CodecRegistrarThree INSTANCE = new CodecRegistrarThree();

  @Override
  public final void handle(Object input, Object output) {
    throw CodecRegistry.unsupported(input);
  }

  static {
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(1, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(2, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(3, EncodeMode.DEFAULT)));
  }
}
