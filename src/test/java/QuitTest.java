/*
 * Starts level 1 and plays for about three seconds. It then sends the native window the notice a
 * window close sends. Once the overridden exitActual in Sketch marks the exit, it reads level 1's
 * saved play time from settings.json.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;

import processing.data.JSONObject;

/** Jobs 2 and 27: closing the window during play runs dispose(), which saves the play time in the statistics. */
class QuitTest {
  @Test
  void closingTheWindowSavesTheStatistics() throws Exception {
    Sketch sketch = Sketch.atTitle(new JSONObject().setInt("level", 1).setInt("highestLevelPassed", 0));
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("level 1", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.statisticsRunning);
    long started = System.currentTimeMillis();
    Thread.sleep(3000);
    ((GLWindow) game.getSurface().getNative()).sendWindowEvent(WindowEvent.EVENT_WINDOW_DESTROY_NOTIFY);
    sketch.await("the exit", 10, () -> sketch.exited);
    JSONObject level1 = sketch.savedSettings().getJSONObject("playerStatistics").getJSONObject("campaign")
        .getJSONObject("1");
    long played = level1.getLong("timePlayedMillis");
    // The lower bound allows 500 ms under the 3 s slept; the upper bound is the wall time since
    // play began, plus 100 ms.
    assertTrue(played >= 2500 && played <= System.currentTimeMillis() - started + 100, "played " + played);
  }
}
