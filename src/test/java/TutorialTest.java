/*
 * Plays the whole tutorial in one test, from PLAY to the saved level 1. Even steps are read and
 * passed with a key. Odd steps need an action: moving, shooting, picking up two cubes, nearing a
 * ship, and finally shooting every ship with the 360° look. The helpers await each step number
 * before acting, so no key is spent on the wrong step.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONObject;

/**
 * Job 15, with the look of job 18 in both modes: the tutorial (level 0) step by step, from PLAY to the five ships
 * destroyed, which saves level 1.
 */
class TutorialTest {
  Sketch sketch;
  n0rad game;

  void awaitStep(int step) throws InterruptedException {
    // Passes only when tutorialStep equals the step exactly within the limit; a step already
    // passed makes it fail.
    sketch.await("tutorial step " + step, 60, () -> game.tutorialStep == step);
  }

  /** A reading step goes on with any key. */
  void read(int step) throws Exception {
    awaitStep(step);
    // Any key will do; x has no other use in these steps.
    sketch.key('x', 'X');
    awaitStep(step + 1);
  }

  /**
   * Flies just within reach of the cube the tutorial placed for this step, so that no key pressed after the pickup
   * skips the next reading step. Blocks keep their x and z from the grid's centre.
   */
  void collect(boolean freeze) throws Exception {
    // Takes the first health or freeze cube whose position passes pickupPositionReachable. Adding
    // gridWidth and gridDepth turns the block's offsets into the coordinates that check and flyTo
    // use. findFirst().get() throws when no such cube exists.
    n0rad.Block cube = Arrays.stream(game.blocks).flatMap(Arrays::stream).filter(b -> freeze ? b.hasFreeze : b.hasHealth)
        .filter(b -> game.pickupPositionReachable(b.x + game.lvl.gridWidth, b.z + game.lvl.gridDepth)).findFirst().get();
    sketch.flyTo(cube.x + game.lvl.gridWidth, cube.z + game.lvl.gridDepth, 8);
  }

  @Test
  void tutorial() throws Exception {
    sketch = Sketch.atTitle(new JSONObject().setBoolean("full360Controls", false));
    game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("the tutorial", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && !game.firstLoop);
    assertTrue(game.tutorialActive());
    // An enemy hit does nothing in the tutorial: no damage, no flash.
    sketch.run(() -> game.N0radTask.onBulletHitUserEvent());
    assertEquals(100, game.health);
    assertFalse(game.flashScreenRed);
    read(0);
    assertTrue(sketch.drawnTexts().contains("Tutorial: movement"));
    // Step 1 is passed by holding A, then W, for five frames each.
    for (char direction : new char[] {'a', 'w'}) {
      sketch.press(direction, Character.toUpperCase(direction));
      sketch.frames(5);
      sketch.release(direction, Character.toUpperCase(direction));
    }
    read(2);
    // Without the 360° look the view follows the pointer.
    sketch.move(game.width / 2f + 120, game.height / 2f + 90);
    // With full360Controls off, centerX and centerY follow the pointer exactly.
    assertEquals(game.mouseX, game.centerX);
    assertEquals(game.mouseY, game.centerY);
    // The pointer goes back to the centre so the view stops turning.
    sketch.move(game.width / 2f, game.height / 2f);
    read(4);
    sketch.key(' ', ' ');
    assertTrue(game.tutorialShot);
    read(6);
    // Health must be below 100 here, so that the health cube has something to restore.
    assertTrue(game.health < 100);
    collect(false);
    read(8);
    assertEquals(100, game.health);
    collect(true);
    read(10);
    assertTrue(game.uapsFrozen);
    // Step 11: fly to within 12 cells of a ship, once one has set out (they wait while frozen).
    sketch.await("a ship to set out", 60, () -> Arrays.stream(game.UAPs).anyMatch(u -> u.hasDispatched));
    n0rad.UAP ship = Arrays.stream(game.UAPs).filter(u -> u.hasDispatched).findFirst().get();
    // Steers two frames at a time, for at most 200 rounds, with keys picked from the signs of the
    // ship's offset in cubes. For example, an offset of x = -3, z = 5 presses A and S.
    for (int i = 0; i < 200 && game.tutorialStep == 11; i++) {
      PVector cells = PVector.sub(ship.loc, game.player).div(game.lvl.cubeSize);
      char[] keys = {cells.x < 0 ? 'a' : 'd', cells.z < 0 ? 'w' : 's'};
      for (char k : keys) sketch.press(k, Character.toUpperCase(k));
      sketch.frames(2);
      for (char k : keys) sketch.release(k, Character.toUpperCase(k));
    }
    // the second key of a move that reached the ship may have read step 12 already
    sketch.await("tutorial step 12", 60, () -> game.tutorialStep >= 12);
    // Step 12 is read only if the last move did not already pass it.
    if (game.tutorialStep == 12) read(12);
    // Step 13 with the 360° look, switched on in SETTINGS from the game menu.
    sketch.key(PApplet.ESC, PApplet.ESC);
    sketch.click(game.titleScreenMenuItems, "SETTINGS");
    sketch.click(game.settingsMenuItems[16]);
    sketch.click(game.settingsMenuItems[13]);
    sketch.key(PApplet.ESC, PApplet.ESC);
    // Back in the game, the flag must show that the 360° look was switched on.
    sketch.await("the game again", 10, () -> game.currentScreen == n0rad.GameScreen.GAME && game.full360Controls);
    for (n0rad.UAP u : game.UAPs) {
      // Each ship must be down or have picked an animal; only then does tgtBlock give a place to
      // fly to.
      sketch.await("the ship to take an animal in sight", 60, () -> Sketch.down(u) || u.tgt != null);
      if (Sketch.down(u)) continue;
      // a shot reaches about 3000 from the player (75 cells): fly nearer to a ship beaming further off
      sketch.flyTo(u.tgtBlock.x + game.lvl.gridWidth, u.tgtBlock.z + game.lvl.gridDepth, 40);
      sketch.park(u);
      sketch.shoot(u, true);
    }
    sketch.await("the level end", 10, () -> game.levelPassed);
    // Passing the tutorial saves level 1.
    assertEquals(1, sketch.savedSettings().getInt("level"));
  }
}
