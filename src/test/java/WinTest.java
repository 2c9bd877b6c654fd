/*
 * Starts campaign level 1 with nothing passed and ends it quickly: every ship but one is blown up,
 * and that one is shot. It then checks the stats screen and the saved progress, statistics and
 * achievement. Last, it checks that Enter moves on to level 2 only after the wait.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/** Jobs 26, 27 and 10: a won level shows its stats, saves the progress, statistics and achievement, and goes on. */
class WinTest {
  @Test
  void winningALevel() throws Exception {
    Sketch sketch = Sketch.atTitle(new JSONObject().setInt("level", 1).setInt("highestLevelPassed", 0));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("level 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && !game.firstLoop);
    // A short level: every ship but one in range goes down as a shot ship does, and the last one is shot.
    n0rad.UAP last = sketch.beamingShip(false);
    sketch.run(() -> {
      // blowUp brings each other ship down the way a shot does, so only the last one needs real
      // aiming.
      for (n0rad.UAP u : game.UAPs) if (u != last) u.blowUp();
    });
    sketch.shoot(last, true);
    sketch.await("the level stats", 10, () -> game.currentScreen == n0rad.GameScreen.LEVELSTATS);
    assertTrue(sketch.drawnTexts().contains("Level 1 complete."));
    JSONObject saved = sketch.savedSettings();
    assertEquals(1, saved.getInt("highestLevelPassed"));
    assertEquals(game.animalCount(), saved.getJSONObject("playerStatistics").getJSONObject("campaign")
        .getJSONObject("1").getLong("animalsSaved"));
    assertEquals(2, saved.getJSONObject("achievements").getInt("campaign"));
    assertEquals(1, game.achievementValue(0));
    sketch.await("the achievement notice", 10, () -> game.achievementNotice == 0);
    assertTrue(sketch.drawnTexts().contains("Achievement unlocked"));
    // Enter goes on only after 3 s.
    sketch.key(PApplet.ENTER, PApplet.ENTER);
    assertEquals(n0rad.GameScreen.LEVELSTATS, game.currentScreen);
    Thread.sleep(4000);
    sketch.key(PApplet.ENTER, PApplet.ENTER);
    sketch.await("level 2", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.level == 2);
  }
}
