/*
 * Stand-in for the Processing Sound library's triangle oscillator, which no registry serves: the same state as the
 * SinOsc stand-in, and no sound is sent anywhere.
 */
package processing.sound;

import processing.core.PApplet;

/**
 * Extends SinOsc here, unlike the library, where TriOsc and SinOsc are sibling Oscillator
 * subclasses.
 */
public class TriOsc extends SinOsc {
  public TriOsc(PApplet parent) {
    super(parent);
  }
}
