/*
 * Runs one static sketch, shared by all tests, through the title menu in the fixed @Order
 * sequence. Each test starts on the screen the one before left, so the order matters. The sequence
 * covers the hover sound, HOW TO PLAY, ACHIEVEMENTS, the QUIT dialog, a resize and full screen. It
 * then turns developer mode on and runs the boss previews, which need that mode. QUIT with Yes
 * comes last because it ends the sketch.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.jogamp.newt.opengl.GLWindow;

import processing.core.PApplet;
import processing.event.KeyEvent;

/** The title menu and the screens it opens without starting a game (jobs 2, 3, 5, 9, 10 and 32). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleTest {
  /**
   * Set once in start and never replaced, so every test drives the same window.
   */
  static Sketch sketch;
  static n0rad game;

  @BeforeAll
  static void start() throws Exception {
    sketch = Sketch.atTitle();
    game = sketch.game;
  }

  /**
   * Waits with a limit of 10 until the given screen shows; the enum's name labels the wait.
   */
  static void awaitScreen(n0rad.GameScreen screen) throws InterruptedException {
    sketch.await(screen.name(), 10, () -> game.currentScreen == screen);
  }

  /** Job 5: hovering a menu item plays MenuMouseOver.wav; the starfield backdrop before level 1 is passed. */
  @Test
  @Order(1)
  void hoverPlaysTheMenuSoundOverTheStarfield() throws Exception {
    n0rad.menuItem settings = game.titleScreenMenuItems[2];
    assertFalse(game.sndMenuMouseOver.isPlaying());
    // Menu item coordinates are relative to the window centre, so the pointer goes to half the
    // size plus x and y. It lands 10 above the item's y, which still counts as over the item.
    sketch.move(game.width / 2f + settings.x, game.height / 2f + settings.y - 10);
    assertTrue(settings.wasMouseOver);
    assertTrue(game.sndMenuMouseOver.isPlaying());
    assertFalse(game.quaddieTitleUnlocked());
    assertEquals(-1, game.titleLastFrameMillis, "the quadcopter backdrop is drawn only once level 1 is passed");
  }

  /** Job 9: HOW TO PLAY shows the rules; a click returns to the title. */
  @Test
  @Order(2)
  void howToPlayAndBack() throws Exception {
    sketch.click(game.titleScreenMenuItems, "HOW TO PLAY");
    awaitScreen(n0rad.GameScreen.HOWTOPLAY);
    // Any click leaves HOW TO PLAY; the top-left corner is used here.
    sketch.click(10, 10);
    awaitScreen(n0rad.GameScreen.TITLE);
  }

  /** Job 10: ACHIEVEMENTS shows the cards; BACK and Esc return. */
  @Test
  @Order(3)
  void achievementsAndBack() throws Exception {
    sketch.click(game.titleScreenMenuItems, "ACHIEVEMENTS");
    awaitScreen(n0rad.GameScreen.ACHIEVEMENTS);
    // The BACK button sits at the bottom centre, 91.5% of the height down.
    sketch.click(game.width / 2f, game.height * 0.915f);
    awaitScreen(n0rad.GameScreen.TITLE);
    sketch.click(game.titleScreenMenuItems, "ACHIEVEMENTS");
    awaitScreen(n0rad.GameScreen.ACHIEVEMENTS);
    // Esc is sent as both key and key code, and must close the screen without ending the sketch.
    sketch.key(PApplet.ESC, PApplet.ESC);
    awaitScreen(n0rad.GameScreen.TITLE);
    assertTrue(game.isLooping(), "Esc must not quit the sketch");
  }

  /** Job 2: QUIT asks first; No, or a click outside the dialog, closes it. */
  @Test
  @Order(4)
  void quitDialogNoAndOutside() throws Exception {
    sketch.click(game.titleScreenMenuItems, "QUIT");
    assertEquals("Are you sure you want to quit?", game.dialogText);
    // Clicks the centre of button B, the No answer; an empty dialogText means the dialog closed.
    sketch.click(game.buttonB_pos.x + game.buttonW / 2, game.buttonB_pos.y + game.buttonH / 2);
    assertEquals("", game.dialogText);
    sketch.click(game.titleScreenMenuItems, "QUIT");
    assertEquals("Are you sure you want to quit?", game.dialogText);
    // Five pixels in from the bottom-left corner lies outside the dialog.
    sketch.click(5, game.height - 5);
    assertEquals("", game.dialogText);
    assertEquals(n0rad.GameScreen.TITLE, game.currentScreen);
  }

  /** Job 3: resizing the window rebuilds the title, dialog and menu buffers at the new size. */
  @Test
  @Order(5)
  void windowResizeRebuildsTheBuffers() throws Exception {
    ((GLWindow) game.getSurface().getNative()).setSize(1024, 600);
    // The new size reaches the sketch only on a later frame, so the test waits for width and
    // height to match.
    sketch.await("the resize", 10, () -> game.width == 1024 && game.height == 600);
    // A few more frames give the buffers time to be rebuilt before their sizes are checked.
    sketch.frames(3);
    assertEquals(1024, game.titleScreen.width);
    assertEquals(600, game.titleScreen.height);
    assertEquals(1024, game.dialogBuffer.width);
    // HOW TO PLAY must still open and close at the new size.
    sketch.click(game.titleScreenMenuItems, "HOW TO PLAY");
    awaitScreen(n0rad.GameScreen.HOWTOPLAY);
    sketch.click(10, 10);
    awaitScreen(n0rad.GameScreen.TITLE);
  }

  /** Job 30: Alt+Enter covers the screen with the window, and again restores the window. */
  @Test
  @Order(6)
  void altEnterTogglesFullScreen() throws Exception {
    // Kept from before the first switch, so the second pass can check that the window gets this
    // width back.
    int width = game.width;
    for (boolean full : new boolean[] {true, false}) {
      // Enter with the ALT modifier, then released; each pass toggles once, first to full screen
      // and then back.
      sketch.press(PApplet.ENTER, PApplet.ENTER, KeyEvent.ALT);
      sketch.release(PApplet.ENTER, PApplet.ENTER);
      // Waiting for fullscreenSwitchInProgress to clear too keeps the next toggle from arriving
      // mid-switch.
      sketch.await("the switch", 10, () -> game.desktopFullscreen == full && !game.fullscreenSwitchInProgress
          && game.width == (full ? game.displayWidth : width));
    }
  }

  /** Job 32: seven clicks on the logo turn developer mode on, unlock everything and offer the boss previews. */
  @Test
  @Order(7)
  void sevenLogoClicksToggleDeveloperMode() throws Exception {
    // Five pixels from the top in the middle is where the logo is clicked.
    for (int i = 0; i < 7; i++) sketch.click(game.width / 2f, 5);
    assertTrue(game.devMode);
    assertTrue(sketch.savedSettings().getBoolean("devMode"));
    // The saved maxima, 9 levels and 49 waves, show that everything is unlocked.
    assertEquals(9, sketch.savedSettings().getInt("highestLevelPassed"));
    assertEquals(49, sketch.savedSettings().getInt("highestWavePassed"));
    assertTrue(game.bossPreviewAvailable());
    // Job 5: with level 1 passed the title shows the quadcopter backdrop.
    sketch.frames(3);
    // A positive titleLastFrameMillis shows the backdrop has now been drawn, unlike the -1 checked
    // in the first test.
    assertTrue(game.titleLastFrameMillis > 0);
  }

  /** Job 32: in developer mode PREVIEW BOSS loads a wave mothership, PREVIEW STORY BOSS the Caldera. */
  @Test
  @Order(8)
  void bossPreviews() throws Exception {
    // PREVIEW BOSS sits at 15% across and 8% down; PREVIEW STORY BOSS, clicked below, sits at 23%
    // down.
    sketch.click(game.width * 0.15f, game.height * 0.08f);
    // A wave boss is any mothership that is not a Caldera.
    sketch.await("the wave boss", 60, () -> game.currentScreen == n0rad.GameScreen.GAME && game.bossPreviewActive
        && game.waveMothership != null && !(game.waveMothership instanceof n0rad.Caldera));
    sketch.key(PApplet.ESC, PApplet.ESC);
    awaitScreen(n0rad.GameScreen.TITLE);
    sketch.click(game.width * 0.15f, game.height * 0.23f);
    sketch.await("the Caldera", 60, () -> game.currentScreen == n0rad.GameScreen.GAME
        && game.waveMothership instanceof n0rad.Caldera);
    sketch.key(PApplet.ESC, PApplet.ESC);
    awaitScreen(n0rad.GameScreen.TITLE);
  }

  /** Job 2: Yes in the QUIT dialog ends the program through shutdownGame. */
  @Test
  @Order(9)
  void quitYesExits() throws Exception {
    sketch.click(game.titleScreenMenuItems, "QUIT");
    // Button A is the Yes answer; this test runs last because the sketch exits.
    sketch.clickDialogButtonA();
    sketch.await("the exit", 10, () -> sketch.exited);
  }
}
