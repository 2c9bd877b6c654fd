/*
 * Plays the last campaign level from a save at level 9 with music on. It then follows the win
 * through the level stats, the epilogue and the ending credits back to the title. Each await waits
 * on the game state the next step needs. The fixed sleeps give the stats screen and the epilogue
 * time to reach the texts that are checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/**
 * Jobs 17, 13 and 12: level 9's Caldera and rising lava; beating it leads to the epilogue, which hands over to the
 * ending credits with their music (ending-cast.mp3 through JLayer), and past the last card back to the title.
 */
class CrucibleTest {
  @Test
  void theCrucibleToTheEndingCredits() throws Exception {
    // The save puts PLAY at level 9, and musicOn makes the level's song and the credits' music
    // load.
    Sketch sketch = Sketch.atTitle(new JSONObject().setInt("level", 9).setInt("highestLevelPassed", 8)
        .setBoolean("musicOn", true));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("level 9", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && !game.firstLoop);
    assertTrue(game.isFurnaceLevel());
    assertTrue(game.waveMothership instanceof n0rad.Caldera);
    assertNotNull(game.currentSong, "level9.mp3 plays through the JLayer fallback");
    // Lava height at the start; a smaller y means higher lava, so the await wants it at least one
    // unit above this.
    float lava = game.furnaceLavaYAt(game.furnaceElapsed);
    sketch.await("the lava to rise", 30, () -> game.furnaceLavaYAt(game.furnaceElapsed) < lava - 1);
    // furnaceLavaYAt reaches furnaceLavaEndY exactly at furnaceLavaDeadline(), to within 0.01.
    assertEquals(game.furnaceLavaEndY, game.furnaceLavaYAt(game.furnaceLavaDeadline()), 0.01f, "top at the deadline");
    // A short fight: the Caldera is down to its last point, and one shot brings it down.
    sketch.await("the Caldera to come down", 60, () -> game.waveMothership.hasDispatched
        && game.waveMothership.phase > game.waveMothership.ARRIVAL);
    // Set on the sketch's thread, between frames, so no frame sees the health half-changed.
    sketch.run(() -> game.waveMothership.health = 1);
    sketch.shoot(game.waveMothership, true);
    sketch.await("the level stats", 60, () -> game.currentScreen == n0rad.GameScreen.LEVELSTATS);
    assertTrue(sketch.drawnTexts().contains("You won the game!"));
    // Four seconds on the stats screen before Enter moves on to the epilogue.
    Thread.sleep(4000);
    sketch.key(PApplet.ENTER, PApplet.ENTER);
    assertEquals(n0rad.GameScreen.VICTORY, game.currentScreen);
    // Seventeen seconds into the epilogue, its closing texts and totals are drawn.
    Thread.sleep(17000);
    assertTrue(sketch.drawnTexts().containsAll(Set.of("The animals thank you.", "Time Played", "Animals Saved", "Score")));
    sketch.await("the ending credits", 30, () -> game.currentScreen == n0rad.GameScreen.ATTRIBUTIONS);
    assertTrue(game.attributionEnding);
    sketch.await("ending-cast.mp3", 30, () -> game.attributionMusic != null);
    // The ending shows cards 0 through SOUNDTRACK_CREDIT, so there is one more card than that
    // index.
    assertEquals(game.SOUNDTRACK_CREDIT + 1, game.attributionCardCount());
    for (int card = 0; card <= game.SOUNDTRACK_CREDIT; card++) {
      int expected = card;
      sketch.await("card " + card, 10, () -> game.attributionIndex == expected);
      // Right on the last card leaves the credits, which is checked after the loop.
      sketch.key(PApplet.CODED, PApplet.RIGHT);
    }
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
  }
}
