/*
 * Makes the first load fail by pointing level 0's backdrop at a file that does not exist, and
 * waits for the retry dialog on the title. It then restores the backdrop and answers yes. On the
 * loading screen it checks that q steps the animal, and finally that the tutorial loads with no
 * dialog.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 6: the loading screen, q cycling its animal, and the retry dialog after a failed load. */
class LoadingTest {
  @Test
  void failedLoadOffersARetry() throws Exception {
    Sketch sketch = Sketch.atTitle();
    n0rad game = sketch.game;
    // The tutorial's backdrop goes missing, as a missing data file does.
    sketch.run(() -> game.levels[0].backgroundImage = "missing.jpg");
    sketch.click(game.titleScreenMenuItems, "PLAY");
    sketch.await("the retry dialog", 60, () -> game.dialogText.equals("Unable to load this level. Try again?"));
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
    // Restored before Yes, so the retried load finds the file.
    sketch.run(() -> game.levels[0].backgroundImage = "level0.jpg");
    sketch.clickDialogButtonA();
    assertEquals(n0rad.GameScreen.LOADING, game.currentScreen);
    int animal = game.loadingAnimal;
    sketch.key('q', 'Q');
    // q moves to the next of the four animals, wrapping from 3 back to 0.
    assertEquals((animal + 1) % 4, game.loadingAnimal);
    sketch.await("the tutorial", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.UAPs != null);
    assertEquals("", game.dialogText);
  }
}
