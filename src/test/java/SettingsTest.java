/*
 * Opens settings once, on a save that has passed level 1, and clicks items by index. The tests run
 * in @Order order, each going on from the values the one before left. settings.json is read only
 * in the last test, after SAVE & GO BACK writes it.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.data.JSONObject;

/** Job 7: the settings screen, every item by click, and SAVE & GO BACK writing settings.json. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {
  static Sketch sketch;
  static n0rad game;

  @BeforeAll
  static void start() throws Exception {
    sketch = Sketch.atTitle(new JSONObject().setInt("highestLevelPassed", 1));
    game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "SETTINGS");
    sketch.await("settings", 10, () -> game.currentScreen == n0rad.GameScreen.SETTINGS);
  }

  /** Clicks the item with this index where it is drawn and returns its new text. */
  static String click(int index) throws Exception {
    // Waits the click's two frames, then reads the text the item now shows.
    sketch.click(game.settingsMenuItems[index]);
    return game.settingsMenuItems[index].text;
  }

  @Test
  @Order(1)
  void everyItemShowsItsNewValue() throws Exception {
    assertEquals("Sound OFF", click(2));
    assertEquals("Music ON", click(3));
    // Clicked out of index order: item 17 is the Quaddie exclamations toggle.
    assertEquals("Quaddie exclamations OFF", click(17));
    assertEquals("Invert movement X ON", click(6));
    assertEquals("Invert movement Z ON", click(7));
    assertEquals("Invert tilt ON", click(8));
    assertEquals("360° OFF", click(16));
    assertEquals("Display: 1 · Available: 1", click(0));
    assertEquals("Game font size Large", click(10));
    assertEquals("Game difficulty Regular", click(11));
    // With highestLevelPassed 1, level 2 is the highest available.
    assertEquals("Level 1 · Highest available: 2", click(12));
  }

  /** The volumes and the look sensitivity step by ten percent and wrap past 100% to 10%. */
  @Test
  @Order(2)
  void volumesAndSensitivityWrap() throws Exception {
    // The first click gives 10%, so the sound volume starts at 100% and wraps.
    assertEquals("Sound volume 10%", click(4));
    assertEquals("Sound volume 20%", click(4));
    // The music volume steps from 70%: 80, 90 and 100, then wraps to 10.
    for (String expected : new String[] {"80%", "90%", "100%", "10%"}) {
      assertEquals("Music volume " + expected, click(5));
    }
    // Look sensitivity goes from 20% to 30%; seven more clicks reach 100%, and the next wraps to
    // 10%.
    assertEquals("Look sensitivity 30%", click(9));
    for (int i = 0; i < 7; i++) click(9);
    assertEquals("Look sensitivity 10%", click(9));
  }

  /** The resolution cycles through the windowed sizes and full screen; a size off the cycle starts it at 1920. */
  @Test
  @Order(3)
  void resolutionCycles() throws Exception {
    // Starting from Sketch's 640x360, which is not in the cycle, the first click gives 1920 x
    // 1080, and the seventh reaches 1366 x 768.
    for (String expected : new String[] {"1920 x 1080", "2560 x 1440", "3840 x 2160", "Full screen", "1024 x 768",
        "1280 x 720", "1366 x 768"}) {
      assertEquals("Resolution: " + expected, click(1));
    }
  }

  @Test
  @Order(4)
  void saveAndGoBackWritesTheSettings() throws Exception {
    // The settings.json written by Sketch has no soundOn key yet.
    assertFalse(sketch.savedSettings().hasKey("soundOn"), "nothing is written before SAVE & GO BACK");
    click(13);
    sketch.await("the title", 10, () -> game.currentScreen == n0rad.GameScreen.TITLE);
    JSONObject saved = sketch.savedSettings();
    assertFalse(saved.getBoolean("soundOn"));
    assertTrue(saved.getBoolean("musicOn"));
    assertFalse(saved.getBoolean("quaddieExclamationsOn"));
    assertTrue(saved.getBoolean("invertMovementX"));
    assertTrue(saved.getBoolean("invertMovementZ"));
    assertTrue(saved.getBoolean("invertTilt"));
    assertFalse(saved.getBoolean("full360Controls"));
    // The Large font size is stored as 72.
    assertEquals(72, saved.getInt("gameFontSize"));
    assertEquals(1, saved.getInt("gameDifficulty"));
    assertEquals(1, saved.getInt("level"));
    // Volumes are saved as fractions: 20% sound is 0.2 and 10% music is 0.1.
    assertEquals(0.2f, saved.getFloat("soundVolume"), 1e-6);
    assertEquals(0.1f, saved.getFloat("musicVolume"), 1e-6);
    assertEquals(0.04f, saved.getFloat("lookSensitivity"), 1e-6);
    // 1366 is the last resolution the cycle reached.
    assertEquals(1366, saved.getInt("resolutionWidth"));
  }
}
