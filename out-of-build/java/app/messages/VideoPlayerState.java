/*
 * Immutable value holding a player source, a playing flag, track information and two dimension
 * values. The constructor casts five builder fields to these declared types, so a field of another
 * type fails with ClassCastException. equals compares the fields through ValueUtils.equals, and
 * hashCode combines them with Arrays.hashCode.
 */
package app.messages;

import app.util.ValueUtils;
import java.util.Arrays;

public final class VideoPlayerState {

  public final PlayerSource components;
  public final Boolean playing;
  public final TrackInfo trackInfo;
  public final Dims dimensions;
  public final Dims video;

  public VideoPlayerState(io.flutter.plugins.videoplayer.t_2 builder) {
    this.components = (PlayerSource) builder.b;
    this.playing = (Boolean) builder.c;
    this.trackInfo = (TrackInfo) builder.x;
    this.dimensions = (Dims) builder.y;
    this.video = (Dims) builder.z;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof VideoPlayerState)) return false;
    VideoPlayerState that = (VideoPlayerState) o;
    return ValueUtils.equals(((Object) components), that.components)
        && ValueUtils.equals(((Object) null), null)
        && ValueUtils.equals(playing, that.playing)
        && ValueUtils.equals(((Object) null), null)
        && ValueUtils.equals(trackInfo, that.trackInfo)
        && ValueUtils.equals(dimensions, that.dimensions)
        && ValueUtils.equals(video, that.video);
  }

  @Override
  public int hashCode() {
    // Lists the fields in the same order as equals, so states that compare equal produce the same
    // hash.
    return Arrays.hashCode(
        new Object[] {components, null, playing, null, trackInfo, dimensions, video});
  }
}
