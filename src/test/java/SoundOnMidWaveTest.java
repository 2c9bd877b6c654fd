/*
 * Starts WAVE ATTACK with sound saved as off, switches sound on through SETTINGS while the wave is
 * loaded, and returns to that same wave. It then waits for a ship to carry off the animal it
 * targets, so the first sounds after the switch play during an abduction.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.data.JSONObject;

/** Jobs 7 and 21: Sound switched ON in the settings during a wave loaded without it; the wave goes on. */
class SoundOnMidWaveTest {
  @Test
  void anAbductionAfterSoundIsSwitchedOnMidWave() throws Exception {
    Sketch sketch = Sketch.atTitle(new JSONObject().setBoolean("soundOn", false));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "WAVE ATTACK");
    sketch.await("wave 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.UAPs != null && !game.firstLoop);
    sketch.key('m', 'M');
    sketch.click(game.titleScreenMenuItems, "SETTINGS");
    // With sound off, the item reads "Sound OFF"; clicking it sets soundOn, as the next line
    // checks.
    sketch.click(game.settingsMenuItems, "Sound OFF");
    assertTrue(game.soundOn);
    sketch.click(game.settingsMenuItems, "SAVE & GO BACK");
    sketch.click(game.titleScreenMenuItems, "BACK TO WAVE ATTACK");
    assertEquals(n0rad.GameScreen.GAME, game.currentScreen);
    n0rad.Block animal = sketch.beamingShip(false).tgtBlock;
    sketch.await("the abduction", 90, () -> !animal.hasAnimal());
    // A few frames run after the abduction, so the sounds it starts are played.
    sketch.frames(10);
  }
}
