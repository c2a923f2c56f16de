/*
 * Registers eight EncodeMarker entries with CodecRegistry when the class initializes, which
 * happens at the latest on first access to the shared INSTANCE. The entries carry field tags 1
 * through 8, all in DEFAULT mode. The handle method never encodes anything: each call throws the
 * exception that CodecRegistry.unsupported returns for the input.
 */
package app.messages;

import app.encoding.CodecRegistrar;

public final class CodecRegistrarEight implements CodecRegistrar {
  public static final CodecRegistrarEight INSTANCE = new CodecRegistrarEight();

  @Override
  public final void handle(Object input, Object output) {
    throw CodecRegistry.unsupported(input);
  }

  static {
    // Each FieldTag is passed with EncodeMarker.class through the same helper call before
    // registration, in ascending tag order with no gaps.
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(1, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(2, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(3, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(4, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(5, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(6, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(7, EncodeMode.DEFAULT)));
    CodecRegistry.register(androidx.media2.session.a_2.l(EncodeMarker.class, new FieldTag(8, EncodeMode.DEFAULT)));
  }
}
