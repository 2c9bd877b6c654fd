/*
 * Starts WAVE ATTACK in developer mode with campaign level 3 saved. It checks the shuffled wave
 * list, the HUD and that a ship with no free animal gives up. It then steps through waves 1 to 4,
 * so the fifth brings the Siege mothership.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/** Job 21: WAVE ATTACK plays 50 shuffled waves, every fifth a Siege with a mothership; the HUD names them. */
class WaveAttackTest {
  @Test
  void waveAttack() throws Exception {
    Sketch sketch = Sketch.atTitle(new JSONObject().setBoolean("devMode", true).setInt("level", 3));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "WAVE ATTACK");
    sketch.await("wave 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.UAPs != null && !game.firstLoop);
    assertTrue(game.waveAttack);
    assertEquals(0, game.level);
    assertEquals(3, sketch.savedSettings().getInt("level"), "the campaign level is kept");
    assertEquals(50, game.waveAttackLevels.length);
    for (int group = 0; group < 50; group += 5) {
      Set<Integer> kinds = new HashSet<>();
      for (int wave = group; wave < group + 4; wave++) kinds.add(game.waveAttackLevels[wave].waveEncounter);
      // Set equality means the first four waves of each group of five hold encounters 0 to 3 once
      // each, in any order.
      assertEquals(Set.of(0, 1, 2, 3), kinds);
      assertEquals(4, game.waveAttackLevels[group + 4].waveEncounter);
    }
    Set<String> hud = sketch.drawnTexts();
    assertTrue(hud.contains("Wave: 0"), hud.toString());
    assertTrue(hud.contains(game.waveEncounterNames[game.lvl.waveEncounter]), hud.toString());
    assertNull(game.waveMothership);
    // a ship whose first pick comes after every animal is claimed stays idle instead of searching forever
    n0rad.UAP spare = sketch.call(() -> {
      // Marking every animal targeted before the ship is built leaves its first pick nothing to
      // take.
      for (n0rad.Block b : game.animalBlocks) b.targeted = true;
      return game.new UAP(new processing.core.PVector(0, -1000, 0), game.N0radTask);
    });
    // After 17 s, no thread's stack may still hold pickNewTarget, which would mean a search still
    // looping.
    Thread.sleep(17000);
    assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .anyMatch(frame -> frame.getMethodName().equals("pickNewTarget")), "a thread is still picking a target");
    assertNull(spare.tgtBlock);
    spare.dispose();
    for (int wave = 1; wave <= 4; wave++) {
      // Copied into an effectively final local so the lambda can read it.
      int expected = wave;
      // A coded key with keyCode 33 moves the game on to the next wave.
      sketch.key(PApplet.CODED, 33);
      sketch.await("wave " + wave, 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.level == expected
          && game.UAPs != null && !game.firstLoop);
    }
    assertNotNull(game.waveMothership);
    assertTrue(Arrays.asList(game.UAPs).contains(game.waveMothership));
    assertTrue(sketch.drawnTexts().contains("Siege"));
    sketch.key(PApplet.ESC, PApplet.ESC);
    // Esc opens the title menu, where item 1 now offers a way back to the running wave.
    assertEquals("BACK TO WAVE ATTACK", game.titleScreenMenuItems[1].text);
  }
}
