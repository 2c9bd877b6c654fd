/*
 * Stand-in for the Processing Sound library's SoundFile, which no registry serves. Written from the game's calls: it
 * reads and decodes the file with javax.sound.sampled and keeps the playback state and clock, but it stands in for
 * the audio device, so no sound is sent anywhere. A file that is missing or can't be decoded (an MP3) throws.
 */
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

public class SoundFile {
  private final byte[] samples;
  private final int frames;
  private final float sampleRate;
  private float amplitude = 1, rate = 1;
  private boolean playing, looping;
  /** Seconds into the file at startNanos. */
  private double position;
  private long startNanos;

  public SoundFile(PApplet parent, String path) {
    this(parent, path, true);
  }

  /**
   * The cache argument is ignored, and each instance decodes its own copy. With cache true, the
   * Sound library reuses samples already decoded from the same path.
   */
  public SoundFile(PApplet parent, String path, boolean cache) {
    InputStream input = parent.createInput(path);
    if (input == null) throw new RuntimeException("Sound file not found: " + path);
    try (AudioInputStream encoded = AudioSystem.getAudioInputStream(new BufferedInputStream(input))) {
      AudioFormat format = encoded.getFormat();
      AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
          format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
      try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, encoded)) {
        samples = decoded.readAllBytes();
      }
      frames = samples.length / pcm.getFrameSize();
      sampleRate = format.getSampleRate();
    } catch (Exception e) {
      throw new RuntimeException("Cannot decode sound file " + path + ": " + e, e);
    }
  }

  public int frames() {
    return frames;
  }

  public void play() {
    start(false);
  }

  public void loop() {
    start(true);
  }

  private void start(boolean loop) {
    if (playing || position >= duration()) position = 0;
    looping = loop;
    playing = true;
    startNanos = System.nanoTime();
  }

  public void pause() {
    position = position();
    playing = false;
  }

  public void stop() {
    position = 0;
    playing = false;
  }

  public void amp(float amp) {
    amplitude = amp;
  }

  public void rate(float playbackRate) {
    position = position();
    startNanos = System.nanoTime();
    rate = playbackRate;
  }

  public boolean isPlaying() {
    return playing && (looping || position() < duration());
  }

  private double duration() {
    return frames / (double) sampleRate;
  }

  private double position() {
    if (!playing) return position;
    double now = position + (System.nanoTime() - startNanos) / 1e9 * rate;
    return looping && duration() > 0 ? now % duration() : now;
  }
}
