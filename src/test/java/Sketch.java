import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import processing.core.PApplet;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch under the display in DISPLAY, the way n0rad.main does, with user.home in a temporary folder,
 * and gives input to it as a user does: Processing events posted to the sketch, handled on its own thread.
 */
public class Sketch {
  /** Set where the program would end the JVM. */
  public volatile boolean exited;
  public final n0rad game = new n0rad() {
    @Override
    public void exitActual() {
      exited = true;
    }
  };
  public final Path home;
  private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

  /** Starts the game with these settings in settings.json (a 640x360 window unless they name one). */
  public Sketch(JSONObject settings) throws Exception {
    home = Files.createTempDirectory("n0rad-home");
    System.setProperty("user.home", home.toString());
    if (!settings.hasKey("resolutionWidth")) settings.setInt("resolutionWidth", 640).setInt("resolutionHeight", 360);
    Files.createDirectories(home.resolve(".n0rad"));
    settings.save(home.resolve(".n0rad/settings.json").toFile(), null);
    PApplet.runSketch(new String[] {"n0rad"}, game);
    game.registerMethod("pre", this);
  }

  /** Starts the game and waits for the title menu. */
  public static Sketch atTitle(JSONObject settings) throws Exception {
    Sketch sketch = new Sketch(settings);
    sketch.await("the title menu", 60, () -> sketch.game.currentScreen == n0rad.GameScreen.TITLE);
    return sketch;
  }

  public static Sketch atTitle() throws Exception {
    return atTitle(new JSONObject());
  }

  /** Runs the queued calls on the sketch's thread at the start of a frame. */
  public void pre() {
    for (Runnable task; (task = tasks.poll()) != null; ) task.run();
  }

  /** Calls into the game on its own thread, between frames. */
  public <T> T call(Supplier<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work::get);
    tasks.add(task);
    return task.get(30, TimeUnit.SECONDS);
  }

  public void run(Runnable work) throws Exception {
    call(() -> {
      work.run();
      return null;
    });
  }

  public void await(String what, double seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + (long) (seconds * 1e9);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Waits for the game to draw this many more frames. */
  public void frames(int count) throws InterruptedException {
    int target = game.frameCount + count;
    await(count + " frames", 60, () -> game.frameCount >= target || game.exitCalled());
  }

  public void click(float x, float y) throws InterruptedException {
    for (int action : new int[] {MouseEvent.MOVE, MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK}) {
      game.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, PApplet.LEFT, 1));
    }
    frames(2);
  }

  /** Clicks a menu item where it is drawn: menu items are placed relative to the window's centre. */
  public void click(n0rad.menuItem item) throws InterruptedException {
    click(game.width / 2f + item.x, game.height / 2f + item.y - item.textSize * 0.3f);
  }

  public void click(n0rad.menuItem[] items, String text) throws InterruptedException {
    for (n0rad.menuItem item : items) {
      if (item != null && item.text.equals(text)) {
        click(item);
        return;
      }
    }
    throw new AssertionError("no menu item " + text);
  }

  public void move(float x, float y) throws InterruptedException {
    game.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, (int) x, (int) y, PApplet.LEFT, 0));
    frames(2);
  }

  public void key(char key) throws InterruptedException {
    key(key, key);
  }

  public void key(int key, int keyCode) throws InterruptedException {
    press(key, keyCode);
    release(key, keyCode);
  }

  public void press(int key, int keyCode) throws InterruptedException {
    press(key, keyCode, 0);
  }

  /** Presses a key with modifiers such as KeyEvent.ALT held. */
  public void press(int key, int keyCode, int modifiers) throws InterruptedException {
    keyEvent(KeyEvent.PRESS, key, keyCode, modifiers);
    if (key != PApplet.CODED) keyEvent(KeyEvent.TYPE, key, 0, modifiers);
    frames(2);
  }

  public void release(int key, int keyCode) throws InterruptedException {
    keyEvent(KeyEvent.RELEASE, key, keyCode, 0);
    frames(2);
  }

  private void keyEvent(int action, int key, int keyCode, int modifiers) {
    game.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, modifiers, (char) key, keyCode, false));
  }

  public JSONObject savedSettings() {
    return PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile());
  }
}
