/*
 * Starts one sketch whose save holds campaign statistics for levels 1 and 2, wave statistics for
 * wave 0, and achievement counters. It then checks rules against that game: difficulty codes,
 * achievement values and unlock queueing, medals, scores, time formats, translation placeholders,
 * totals and the map bounds. Only locationInBounds starts play; the others read or call the game
 * on the title.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.data.JSONObject;

/** The rules the jobs rest on, read from a sketch started with saved statistics and achievements. */
class RulesTest {
  static Sketch sketch;
  static n0rad game;

  @BeforeAll
  static void start() throws Exception {
    // The campaign holds 90000 ms and 15 animals over two levels; wave 0 adds 5000 ms and 40
    // animals, so the totals are 95000 ms and 55 animals.
    JSONObject campaign = JSONObject.parse("{\"1\": {\"timePlayedMillis\": 60000, \"animalsSaved\": 12},"
        + " \"2\": {\"timePlayedMillis\": 30000, \"animalsSaved\": 3}}");
    JSONObject waves = JSONObject.parse("{\"0\": {\"timePlayedMillis\": 5000, \"animalsSaved\": 40}}");
    sketch = Sketch.atTitle(new JSONObject().setInt("level", 1).setInt("highestLevelPassed", 0)
        .setJSONObject("playerStatistics", new JSONObject().setJSONObject("campaign", campaign)
            .setJSONObject("waveAttack", waves))
        .setJSONObject("achievements", JSONObject.parse("{\"campaign\": 14, \"animals\": 150, \"wave\": 12}")));
    game = sketch.game;
  }

  /** Difficulty: saved codes map to levels, unknown ones to Regular; next() cycles and wraps. */
  @Test
  void difficulty() {
    assertEquals(n0rad.GameDifficulty.EASY, n0rad.GameDifficulty.fromPreference(0));
    assertEquals(n0rad.GameDifficulty.HARD, n0rad.GameDifficulty.fromPreference(2));
    assertEquals(n0rad.GameDifficulty.REGULAR, n0rad.GameDifficulty.fromPreference(7));
    assertEquals(n0rad.GameDifficulty.REGULAR, n0rad.GameDifficulty.EASY.next());
    assertEquals(n0rad.GameDifficulty.EASY, n0rad.GameDifficulty.HARD.next());
  }

  /** Achievement progress from the saved values, and only newly earned ones queued. */
  @Test
  void achievements() throws Exception {
    int[] expected = {1, 3, 100, 150, 0, 5, 10, 12};
    // Eight achievements, indexed 0 to 7, each checked against its value from the save.
    for (int i = 0; i < 8; i++) assertEquals(expected[i], game.achievementValue(i), "achievement " + i);
    // on the sketch's thread, which draws the queued notices
    assertEquals(java.util.List.of(1), sketch.call(() -> {
      game.achievementNotifications.clear();
      // Bits 1 and 8 are newly set between the two masks; only bit 1 is queued, as bit 8 lies past
      // achievements 0 to 7.
      game.queueAchievementUnlocks(0b0101, 0b1_0000_0111);
      java.util.List<Integer> queued = new java.util.ArrayList<>(game.achievementNotifications);
      game.achievementNotifications.clear();
      return queued;
    }));
  }

  /** Medals: the thresholds at 50, 75, 90 and 100 percent, no animals, and no overflow with large counts. */
  @Test
  void rescueMedals() {
    // Zero of zero animals gives medal 0.
    assertEquals(0, game.rescueMedalFor(0, 0));
    assertEquals(4, game.rescueMedalFor(10, 10));
    // 9 of 10 is 90% and gives medal 3; 3 of 4 is 75% and gives 2; 1 of 2 is 50% and gives 1; 4 of
    // 10 is 40% and gives none.
    assertEquals(3, game.rescueMedalFor(9, 10));
    assertEquals(2, game.rescueMedalFor(3, 4));
    assertEquals(1, game.rescueMedalFor(1, 2));
    assertEquals(0, game.rescueMedalFor(4, 10));
    // Near Integer.MAX_VALUE, saved × 100 in int arithmetic would overflow; the result is still 3,
    // the 90% medal.
    assertEquals(3, game.rescueMedalFor(Integer.MAX_VALUE - 1, Integer.MAX_VALUE));
  }

  /** The epilogue score and the formatted times. */
  @Test
  void scoreAndTimes() {
    // An hour with no animals scores 0; 50 animals in an hour score 25000; a negative time with 50
    // animals scores 50000, twice as much.
    assertEquals(0, game.calculateEpilogueScore(3600000, 0));
    assertEquals(25000, game.calculateEpilogueScore(3600000, 50));
    assertEquals(50000, game.calculateEpilogueScore(-5, 50));
    // 125 s is 02:05; minutes are not carried into hours, so 6000 s is 100:00, while
    // formatEpilogueTime shows hours: 3725000 ms is 1:02:05.
    assertEquals("02:05", game.formatSeconds(125));
    assertEquals("100:00", game.formatSeconds(6000));
    assertEquals("1:02:05", game.formatEpilogueTime(3725000));
  }

  /** tr: a missing key is its own text, and every placeholder is filled in order. */
  @Test
  void translationsWithPlaceholders() {
    assertEquals("Best rescue: 95% · Gold", game.tr("Best rescue: {0}% · {1}", 95, "Gold"));
    // {0} appears twice, and both places are filled.
    assertEquals("7 and 7 of 9", game.tr("{0} and {0} of {1}", 7, 9));
  }

  /** The statistics totals add every level of a mode, and both modes. */
  @Test
  void statisticsTotals() {
    assertEquals(90000, game.totalPlayTimeMillis(false));
    assertEquals(15, game.totalAnimalsSaved(false));
    assertEquals(55, game.totalAnimalsSaved());
    assertEquals(95000, game.totalPlayTimeMillis());
  }

  /** The view stays inside the map border: the drawn margin on each side is out of bounds. */
  @Test
  void locationInBounds() throws Exception {
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("level 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && !game.firstLoop);
    sketch.run(() -> {
      // dd rows and dw columns at each edge are drawn but lie outside the bounds.
      int depth = game.blocks.length, width = game.blocks[0].length, dw = game.lvl.drawWidth, dd = game.lvl.drawDepth;
      // The two inner edges are in bounds; half a cell or one cell past them is out.
      assertTrue(game.locationInBounds((float) dd, (float) dw));
      assertTrue(game.locationInBounds((float) depth - dd, (float) width - dw));
      assertFalse(game.locationInBounds((float) dd - 0.5f, (float) dw));
      assertFalse(game.locationInBounds((float) dd, (float) width - dw + 0.5f));
      assertFalse(game.locationInBounds((float) depth - dd + 1, (float) dw + 1));
    });
  }
}
