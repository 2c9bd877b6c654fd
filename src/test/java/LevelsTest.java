/*
 * Starts in developer mode and loads every campaign level, 0 to 9, one after another in one
 * sketch. PLAY loads the first level, and Page Up each next one. Each level must reach play with
 * its UAPs made, no dialog, and the level object from the levels array. Level 7 also checks that
 * its rising rain behaves over a long run.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/**
 * Jobs 6, 14, 16, 17 and 32: PLAY loads the saved level through the loading screen, and in developer mode Page Up
 * loads each campaign level in turn, each to play without the failure dialog.
 */
class LevelsTest {
  @Test
  void everyCampaignLevelLoads() throws Exception {
    Sketch sketch = Sketch.atTitle(new JSONObject().setBoolean("devMode", true));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    for (int level = 0; level <= 9; level++) {
      int expected = level;
      // 33 is the key code of Page Up; in developer mode it loads the next level.
      if (level > 0) sketch.press(PApplet.CODED, 33);
      sketch.await("level " + level, 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.level == expected
          && game.UAPs != null);
      // An empty dialog text shows that no failure dialog came up.
      assertEquals("", game.dialogText);
      assertSame(game.levels[level], game.lvl);
      if (level == 7) {
        // the reverse storm's rain still rises after thousands of frames
        n0rad.ReverseRaindrop drop = game.reverseRain[0];
        // All 4000 updates run on the sketch's thread in one go, between two frames.
        sketch.run(() -> { for (int frame = 0; frame < 4000; frame++) drop.update(); });
        // vy stays negative, and y never drops below startY.
        assertTrue(drop.vy < 0 && drop.y <= drop.startY, "vy " + drop.vy + ", y " + drop.y);
      }
      System.out.println("level " + level + " loaded");
    }
  }
}
