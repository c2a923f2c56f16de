/*
 * Its static block registers EncodeMarker with field tags 1 through 4, all in DEFAULT mode, once
 * when the class initializes. Every call to handle throws the exception that
 * CodecRegistry.unsupported builds for the given input.
 */
package app.messages;

import app.encoding.CodecRegistrar;

public final class CodecRegistrarFourBeta implements CodecRegistrar {
  public static final CodecRegistrarFourBeta INSTANCE = new CodecRegistrarFourBeta();

  @Override
  public final void handle(Object input, Object output) {
    throw CodecRegistry.unsupported(input);
  }

  static {
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(1, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(2, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(3, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(4, EncodeMode.DEFAULT)));
  }
}
