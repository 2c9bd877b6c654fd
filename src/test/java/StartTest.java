/*
 * Launches the sketch with empty settings and checks the startup order: the splash first, then the
 * snort flag, then the title screen. It also times the splash with the wall clock and checks the
 * title menu's order and the width of 640.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.data.JSONObject;

/** Jobs 1 (start) and 4 (startup splash): the program starts, shows the splash, then the title menu. */
class StartTest {
  @Test
  void startsThroughTheSplashToTheTitleMenu() throws Exception {
    Sketch sketch = new Sketch(new JSONObject());
    n0rad game = sketch.game;
    sketch.await("the splash", 60, () -> game.startupAssetsReady && game.startupStartedAt >= 0);
    assertEquals(n0rad.GameScreen.STARTUP, game.currentScreen);
    assertNotNull(game.companyLogo);
    // The clock starts only once the splash is up, so the 4000 to 7000 ms bound counts from then.
    long shown = System.currentTimeMillis();
    sketch.await("the snort", 10, () -> game.startupSnortPlayed);
    sketch.await("the title", 10, () -> game.currentScreen == n0rad.GameScreen.TITLE);
    long splash = System.currentTimeMillis() - shown;
    assertTrue(splash > 4000 && splash < 7000, "splash lasted " + splash + " ms");
    // Sorting by y lists the items top to bottom, whatever order the array keeps.
    String[] items = java.util.Arrays.stream(game.titleScreenMenuItems).sorted((a, b) -> a.y - b.y).map(item -> item.text)
        .toArray(String[]::new);
    assertArrayEquals(new String[] {"PLAY", "WAVE ATTACK", "SETTINGS", "HOW TO PLAY", "ATTRIBUTIONS", "ACHIEVEMENTS",
        "QUIT"}, items);
    assertEquals(640, game.width);
  }
}
