/*
 * Plays campaign level 1 in one shared sketch, started in start() with invert X on. The tests run
 * in @Order order, 1 to 11, not in source order, because each relies on the state the one before
 * leaves. The health cube expects the health the hit lowered, and the escape test waits out the
 * boost the rescues earned. A level lost while waiting is cleared by retryIfFailed. Game state
 * that must change or be read within one frame goes through sketch.run or sketch.call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.JSONObject;

/** Playing campaign level 1 with the 360° mouse look: jobs 18 to 25, 28 and 31. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
  static Sketch sketch;
  static n0rad game;

  @BeforeAll
  static void start() throws Exception {
    sketch = Sketch.atTitle(new JSONObject().setInt("level", 1).setInt("highestLevelPassed", 0)
        .setBoolean("invertMovementX", true));
    game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    awaitPlay();
  }

  /**
   * Play is under way when the screen is GAME, the first loop is done and the game is not paused;
   * after a retry or BACK TO GAME, all three must hold again.
   */
  static void awaitPlay() throws InterruptedException {
    sketch.await("level 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && !game.firstLoop && !game.paused);
  }

  /** The ships may have taken every animal while the tests before waited for them: Enter retries the level. */
  static void retryIfFailed() throws Exception {
    if (game.levelFailed) {
      // Any other failure reason fails the test here instead of being retried.
      assertEquals("All animals were abducted.", game.levelFailedReason);
      sketch.key(PApplet.ENTER, PApplet.ENTER);
      awaitPlay();
    }
  }

  /** The cell under the player, where pickups are gathered. */
  static n0rad.Block groundBlock() {
    // blocks is indexed [row][column]: the column comes from mapPositionX and the row from
    // droneRow, each rounded to the nearest cell.
    int x = Math.round(game.mapPositionX());
    int z = Math.round(sketch.droneRow());
    return game.blocks[z][x];
  }

  /** Job 22 and the hit rules: an enemy shot costs the level's bullet damage, flashes red and shakes. */
  @Test
  @Order(2)
  void enemyHitFlashesShakesAndDamages() throws Exception {
    // health read in the same frame, before a health cube nearby can restore it
    int health = sketch.call(() -> {
      // Calls the hit handler directly instead of waiting for a ship to shoot.
      game.N0radTask.onBulletHitUserEvent();
      return game.health;
    });
    // Health starts at 100, so one hit leaves 100 minus uapBulletDamage.
    assertEquals(100 - game.lvl.uapBulletDamage, health);
    assertTrue(game.flashScreenRed);
    assertTrue(game.shakeScreen);
    assertTrue(game.sndOw.isPlaying());
  }

  /** Job 19: the health cube restores health, never past 100. */
  @Test
  @Order(3)
  void healthCube() throws Exception {
    sketch.run(() -> groundBlock().hasHealth = true);
    sketch.frames(3);
    // For example, with damage 10 and healthsValue 25: 90 + 25 is 115, capped to 100.
    assertEquals(Math.min(100, 100 - game.lvl.uapBulletDamage + game.lvl.healthsValue), game.health);
  }

  /** Job 19: the freeze cube stops the ships, and the freeze ends by itself. */
  @Test
  @Order(4)
  void freezeCube() throws Exception {
    sketch.run(() -> groundBlock().hasFreeze = true);
    // Waits frames so the cube under the player is gathered.
    sketch.frames(3);
    assertTrue(game.uapsFrozen);
    assertTrue(Arrays.stream(game.UAPs).allMatch(u -> u.froze));
    // freezeTime is waited as seconds here, with ten seconds to spare.
    sketch.await("the end of the freeze", game.lvl.freezeTime + 10, () -> !game.uapsFrozen);
    assertTrue(Arrays.stream(game.UAPs).noneMatch(u -> u.froze));
  }

  /** Job 18: W moves forward, and with invert X on, A moves right; the mouse turns the view. */
  @Test
  @Order(1)
  void moveWithKeys() throws Exception {
    // Positions are in map cells; W must reduce z by more than one cell in ten frames.
    float z = game.mapPositionZ(), x = game.mapPositionX();
    sketch.press('w', 'W');
    sketch.frames(10);
    sketch.release('w', 'W');
    assertTrue(game.mapPositionZ() < z - 1, "W moves forward");
    sketch.press('a', 'A');
    sketch.frames(10);
    sketch.release('a', 'A');
    // With invert X on, A increases x.
    assertTrue(game.mapPositionX() > x + 1, "A moves right with invert X");
    float[] view = game.cam.getRotations();
    // Moves the mouse 100 pixels right of the centre.
    sketch.move(game.width / 2f + 100, game.height / 2f);
    // The yaw turns by -100 × lookSensitivity degrees, in radians: for example, a sensitivity of
    // 0.2 gives -20°, about -0.349.
    assertEquals(-PApplet.radians(100 * game.lookSensitivity), game.yaw, 1e-4);
    sketch.frames(2);
    // The camera takes up the turn within the next frames.
    assertNotEquals(view[1], game.cam.getRotations()[1]);
  }

  /** Jobs 18 and 20: the mouse aims a click; shooting a ship that beams an animal saves it, three in a row boost. */
  @Test
  @Order(8)
  void rescuesInARowBoostTheWeapon() throws Exception {
    // The boost must be off, so the three rescues below are what turns it on.
    assertFalse(game.weaponBoostActive());
    for (int rescues = 1; rescues <= 3; rescues++) {
      // false: any beaming ship will do, hurt or not.
      n0rad.UAP ship = sketch.beamingShip(false);
      sketch.shoot(ship, true);
      // Each rescue adds one animal to rewardedAnimals.
      assertEquals(rescues, game.rewardedAnimals.size());
    }
    assertTrue(game.weaponBoostActive());
    assertTrue(game.rescueCues.size() > 0, "the SAVED! cue shows");
  }

  /** Job 28: a ship that was hit and still gets away with its animal sets off a Quaddie departure clip. */
  @Test
  @Order(9)
  void quaddieReactsToAnEscape() throws Exception {
    sketch.await("the end of the boost", 30, () -> !game.weaponBoostActive());
    // true: only a ship at full health, so the hit below is its first.
    n0rad.UAP ship = sketch.beamingShip(true);
    // false: stops at the first hit, which leaves the ship able to leave with its animal.
    sketch.shoot(ship, false);
    assertTrue(ship.hitSinceLastTarget);
    // The first departure sound plays once the ship gets away.
    sketch.await("the departure clip", 60, () -> game.shipDepartureSounds.get(0).isPlaying());
  }

  /** Job 23: P pauses the play and shows the panel; P again resumes. */
  @Test
  @Order(6)
  void pause() throws Exception {
    sketch.key('p', 'P');
    assertTrue(game.paused);
    assertTrue(game.showPlayerPauseOverlay());
    // Copies of each ship's position, so the check compares against the values from before the
    // frames.
    PVector[] before = Arrays.stream(game.UAPs).map(u -> u.loc.copy()).toArray(PVector[]::new);
    sketch.frames(10);
    // No ship moves during ten paused frames.
    for (int i = 0; i < before.length; i++) assertEquals(before[i], game.UAPs[i].loc);
    sketch.key('p', 'P');
    assertFalse(game.paused);
  }

  /** Job 31: Tab writes a screenshot of the window into screenshots/ under the sketch folder. */
  @Test
  @Order(7)
  void screenshot() throws Exception {
    File folder = new File(game.sketchPath("screenshots"));
    // The files present before, so the new one can be told apart.
    File[] before = folder.exists() ? folder.listFiles() : new File[0];
    sketch.key(PApplet.TAB, PApplet.TAB);
    sketch.await("the screenshot", 10, () -> folder.exists() && folder.listFiles().length > before.length);
    File shot = Arrays.stream(folder.listFiles()).filter(f -> !Arrays.asList(before).contains(f)).findFirst().get();
    // The name is the word screenshot, then digits in groups of four, two and two, an underscore
    // and six more digits.
    assertTrue(shot.getName().matches("screenshot-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"), shot.getName());
    // Processing writes the file on a thread of its own, so it is read once it is whole.
    sketch.await("the whole screenshot", 10, () -> {
      PImage image = game.loadImage(shot.getAbsolutePath());
      return image != null && image.width == game.width;
    });
    // Deleting the file leaves the folder as the test found it.
    assertTrue(shot.delete());
  }

  /** Job 19: the hover car drives the ground for 60 s and fires homing missiles. */
  @Test
  @Order(10)
  void hoverCar() throws Exception {
    // The waits in earlier tests may have let every animal be taken.
    retryIfFailed();
    sketch.run(() -> groundBlock().hasRcCar = true);
    sketch.frames(3);
    assertTrue(game.rcCarActive());
    // Remaining time just under 60000 ms shows a fresh 60 s ride; the lower bound allows for the
    // frames already passed.
    assertTrue(game.rcCarRemainingMillis > 55000 && game.rcCarRemainingMillis <= 60000);
    // the homing missile can reach a ship and be gone within the key's frames, so the missile's 24-frame cooldown
    // (6 for a shot) tells it was fired
    sketch.key(' ', ' ');
    assertTrue(sketch.call(() -> game.bulletCooldownTimer) > 6);
  }

  /** Job 24: Esc opens the title as the game menu; BACK TO GAME resumes the same level. */
  @Test
  @Order(5)
  void gameMenu() throws Exception {
    // Kept so the check can show the same Level object comes back, not a reloaded one.
    n0rad.Level level = game.lvl;
    sketch.key(PApplet.ESC, PApplet.ESC);
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
    // The game menu keeps play paused underneath.
    assertTrue(game.paused);
    sketch.click(game.titleScreenMenuItems, "BACK TO GAME");
    awaitPlay();
    assertSame(level, game.lvl);
  }

  /** Job 25: health 0 fails the level with its reason; Enter retries. */
  @Test
  @Order(11)
  void failAndRetry() throws Exception {
    retryIfFailed();
    while (game.health > 0) sketch.run(() -> game.N0radTask.onBulletHitUserEvent());
    // Hits at uapBulletDamage each until health reaches 0 fail the level.
    assertTrue(game.levelFailed);
    assertEquals("Your vehicle was destroyed.", game.levelFailedReason);
    sketch.key(PApplet.ENTER, PApplet.ENTER);
    awaitPlay();
    assertFalse(game.levelFailed);
    // The retry restores full health.
    assertEquals(100, game.health);
  }
}
