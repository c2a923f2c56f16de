/*
 * Every method is a stateless one-line forward to an Android platform call, whether to
 * MediaParser, SdkExtensions, Os, ResourcesProvider or KeyGenParameterSpec.Builder. These calls
 * exist only on the releases that ship those APIs, so callers must gate them by SDK level.
 */
package androidx.media3.exoplayer.source.chunk;

import android.content.res.loader.ResourcesProvider;
import android.media.MediaParser;
import android.os.ParcelFileDescriptor;
import android.os.ext.SdkExtensions;
import android.security.keystore.KeyGenParameterSpec;
import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

/** Static wrappers around newer Android platform APIs. */
public abstract class a_2 {

  public static int B() {
    // Returns the extension level the device reports for the API 30 release; zero means no
    // extensions are present for it.
    return SdkExtensions.getExtensionVersion(30);
  }

  public static int a() {
    return SdkExtensions.getExtensionVersion(31);
  }

  public static int z() {
    return SdkExtensions.getExtensionVersion(1000000);
  }

  public static void C(MediaParser mediaParser) {
    // Each setter switches on one named MediaParser option by its string key, and the key must be
    // spelled exactly as the platform defines it.
    mediaParser.setParameter("android.media.mediaParser.exposeChunkIndexAsMediaFormat", Boolean.TRUE);
  }

  public static void A(MediaParser mediaParser) {
    mediaParser.setParameter("android.media.mediaparser.exposeDummySeekMap", Boolean.TRUE);
  }

  public static void t(MediaParser mediaParser) {
    mediaParser.setParameter("android.media.mediaparser.matroska.disableCuesSeeking", Boolean.TRUE);
  }

  public static void D(MediaParser mediaParser) {
    mediaParser.setParameter("android.media.mediaParser.overrideInBandCaptionDeclarations", Boolean.TRUE);
  }

  public static void u(MediaParser mediaParser, ArrayList parameterValue) {
    // The list is passed as the parameter value as-is, unlike the boolean switches above.
    mediaParser.setParameter("android.media.mediaParser.exposeCaptionFormats", parameterValue);
  }

  public static MediaParser.InputReader l(Object object) {
    // Throws ClassCastException when the object is not a MediaParser.InputReader.
    return (MediaParser.InputReader) object;
  }

  public static int c(
      MediaParser.InputReader inputReader, byte[] textBuffer, int position, int length)
      throws IOException {
    // Returns the number of bytes copied into the buffer from position onward, or -1 at the end of
    // input.
    return inputReader.read(textBuffer, position, length);
  }

  public static long d(MediaParser.InputReader inputReader) {
    // Returns -1 when the input length is unknown.
    return inputReader.getLength();
  }

  public static FileDescriptor q() throws ErrnoException {
    // Creates an anonymous in-memory file. Flags of 0 mean no close-on-exec or sealing options are
    // set.
    return Os.memfd_create("temp.arsc", 0);
  }

  public static ResourcesProvider g(ParcelFileDescriptor fd) throws IOException {
    // Passing null means no AssetsProvider is attached, so only the resource table is loaded.
    return ResourcesProvider.loadFromTable(fd, null);
  }

  public static void v(
      KeyGenParameterSpec.Builder builder, int timeout, int keyAuthenticationPolicy) {
    // The timeout is in seconds and 0 requires authentication for every use of the key; the second
    // argument is a bit mask of the allowed authenticator types.
    builder.setUserAuthenticationParameters(timeout, keyAuthenticationPolicy);
  }
}
