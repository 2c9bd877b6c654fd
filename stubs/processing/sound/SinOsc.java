/*
 * Stand-in for the Processing Sound library's sine oscillator, which no registry serves. It keeps the frequency,
 * amplitude and playing state the game sets; it stands in for the audio device, so no sound is sent anywhere.
 */
package processing.sound;

import processing.core.PApplet;

public class SinOsc {
  protected float frequency = 440, amplitude = 1;
  protected boolean playing;

  /**
   * The parent is ignored here, while the Sound library's SinOsc uses it to reach the sketch's
   * audio engine.
   */
  public SinOsc(PApplet parent) {
  }

  public void freq(float freq) {
    frequency = freq;
  }

  public void amp(float amp) {
    amplitude = amp;
  }

  public void play() {
    playing = true;
  }

  public void stop() {
    playing = false;
  }
}
