/*
 * Leaves the title untouched and checks three things. The demo starts no sooner than 15 s in, with
 * 40 s allowed. The autopilot fires in a level that has no tutorial running. One key press returns
 * to the title and ends the demo.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 29: 20 s idle on the title starts the demo, a level flown by the autopilot; any input ends it. */
class DemoTest {
  @Test
  void idleTitleStartsTheDemo() throws Exception {
    Sketch sketch = Sketch.atTitle();
    n0rad game = sketch.game;
    long idle = System.currentTimeMillis();
    sketch.await("the demo", 40, () -> game.attractActive);
    assertTrue(System.currentTimeMillis() - idle > 15000);
    sketch.await("the demo level", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.attractStarted != 0);
    int shots = game.bullets.size();
    // Any change in the number of bullets shows the autopilot shooting.
    sketch.await("the autopilot to fire", 30, () -> game.bullets.size() != shots);
    assertFalse(game.tutorialActive());
    sketch.key('x', 'X');
    sketch.await("the title", 30, () -> game.currentScreen == n0rad.GameScreen.TITLE && !game.attractActive);
  }
}
