/*
 * Drives the attributions screen from the title through one shared sketch. The tests run in their
 * @Order order because the first one ends on the title, and the F8 preview needs the title with no
 * game in progress. Every click, key and wait goes through Sketch. Sketch posts events to the
 * sketch's own thread and waits for frames to pass, so each assertion sees the game after it has
 * handled the input.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

/** Job 11, the attributions from the title, and job 13's F8 preview of the epilogue. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AttributionsTest {
  /**
   * Shared by both tests and started once in start(), so the second test begins on the screen
   * where the first left off.
   */
  static Sketch sketch;
  static n0rad game;

  @BeforeAll
  static void start() throws Exception {
    sketch = Sketch.atTitle();
    game = sketch.game;
  }

  /** Clicks one of BACK, <, pause, > at the foot of the card, 300 ms after the last click. */
  static void button(int index) throws Exception {
    // Waits past the 300 ms the card leaves between clicks, with 50 ms to spare.
    Thread.sleep(350);
    // Buttons sit 24% of the width apart from 14%: index 0 is at 14%, index 3 at 86%, all at 92.5%
    // of the height.
    sketch.click(game.width * (0.14f + index * 0.24f), game.height * 0.925f);
  }

  /** The six animal cards, each with its turning model, its sound and its credits, by button and by key. */
  @Test
  @Order(1)
  void sixAnimalCards() throws Exception {
    sketch.click(game.titleScreenMenuItems, "ATTRIBUTIONS");
    assertEquals(n0rad.GameScreen.ATTRIBUTIONS, game.currentScreen);
    for (int card = 0; card < 6; card++) {
      // An effectively final copy of card for the lambda to capture.
      int expected = card;
      sketch.await("card " + card, 10, () -> game.attributionIndex == expected && game.attributionModel != null
          && game.attributionSound != null);
      // Gives the card time to draw its credits before the drawn texts are read.
      Thread.sleep(1500);
      assertTrue(sketch.drawnTexts().contains(game.attributionCredits.getJSONObject(card).getString("modelTitle")));
      button(3);
    }
    // Six presses of > from card 0 pass cards 0 to 5, and the last one wraps from 5 back to 0.
    assertEquals(0, game.attributionIndex, "> wraps to the first card");
    // < on card 0 wraps back to card 5.
    button(1);
    assertEquals(5, game.attributionIndex);
    button(2);
    assertTrue(game.attributionPaused);
    sketch.key(' ', ' ');
    assertFalse(game.attributionPaused);
    sketch.key(PApplet.CODED, PApplet.RIGHT);
    assertEquals(0, game.attributionIndex);
    sketch.key(PApplet.CODED, PApplet.LEFT);
    assertEquals(5, game.attributionIndex);
    button(0);
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
    sketch.click(game.titleScreenMenuItems, "ATTRIBUTIONS");
    // Esc leaves the screen the same way BACK does.
    sketch.key(PApplet.ESC, PApplet.ESC);
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
  }

  /** Job 13: F8 on the title, with no game in progress, previews the epilogue; R replays it, Esc leaves it. */
  @Test
  @Order(2)
  void f8PreviewsTheEpilogue() throws Exception {
    // 119 is the key code of F8; the epilogue may take up to a minute to load.
    sketch.key(PApplet.CODED, 119);
    sketch.await("the epilogue", 60, () -> game.currentScreen == n0rad.GameScreen.VICTORY);
    Thread.sleep(1000);
    // R is shown to replay the epilogue by a larger epilogueStarted than the one read here.
    int started = game.epilogueStarted;
    sketch.key('r', 'R');
    assertTrue(game.epilogueStarted > started);
    sketch.key(PApplet.ESC, PApplet.ESC);
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
  }
}
