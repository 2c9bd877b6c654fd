/*
 * Two tests. The first walks the language screen in a running sketch: it pages it by key and by
 * button, picks Japanese, then checks settings.json and the menus redrawn in Japanese. The second
 * calls matchLanguage on a bare n0rad that has only languages.json loaded, with no window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Job 8: the language picker, paged 8 a time, and a pick that saves the language and redraws the texts in it. */
class LanguageTest {
  @Test
  void pickingJapanese() throws Exception {
    Sketch sketch = Sketch.atTitle();
    n0rad game = sketch.game;
    sketch.click(game.titleScreenMenuItems, "SETTINGS");
    // Item 15 of the settings menu opens the language screen.
    sketch.click(game.settingsMenuItems[15]);
    assertEquals(n0rad.GameScreen.LANGUAGE, game.currentScreen);
    // Page 0 holds eight language entries, plus the three navigation items.
    assertEquals(8 + 3, game.languageMenuItems.length, "Device language and 7 languages, <, > and BACK");
    sketch.key(PApplet.CODED, PApplet.RIGHT);
    assertEquals(1, game.languagePage);
    sketch.click(game.languageMenuItems, "<");
    assertEquals(0, game.languagePage);
    sketch.click(game.languageMenuItems, ">");
    // The second page holds three languages, plus the same three navigation items.
    assertEquals(3 + 3, game.languageMenuItems.length);
    sketch.click(game.languageMenuItems, "日本語");
    assertEquals(n0rad.GameScreen.SETTINGS, game.currentScreen);
    assertEquals("ja", sketch.savedSettings().getString("language"));
    // The settings menu is already redrawn in Japanese: item 2 is the sound toggle.
    assertEquals("サウンド オン", game.settingsMenuItems[2].text);
    sketch.click(game.settingsMenuItems[15]);
    // Esc on the language screen returns to settings without a pick.
    sketch.key(PApplet.ESC, PApplet.ESC);
    assertEquals(n0rad.GameScreen.SETTINGS, game.currentScreen);
    // Item 13 saves and returns to the title, whose items are then read in Japanese.
    sketch.click(game.settingsMenuItems[13]);
    assertTrue(sketch.drawnTexts().containsAll(java.util.Set.of("プレイ", "設定", "終了")));
  }

  /** The device language: Java's legacy codes, Chinese scripts and regions, Portuguese regions, and no match. */
  @Test
  void deviceLanguageMatching() {
    // A sketch that is never started: matchLanguage needs only supportedLanguages.
    n0rad game = new n0rad();
    game.supportedLanguages = PApplet.loadJSONArray(new java.io.File("data/locales/languages.json"));
    // Legacy codes map to the current codes used in languages.json.
    assertEquals("he", game.matchLanguage(new Locale("iw")));
    assertEquals("id", game.matchLanguage(new Locale("in")));
    assertEquals("fil", game.matchLanguage(new Locale("tl")));
    // The Traditional script or the Taiwan region picks zh-TW, even with a mainland region; plain
    // zh falls to zh-CN.
    assertEquals("zh-TW", game.matchLanguage(Locale.TAIWAN));
    assertEquals("zh-TW", game.matchLanguage(Locale.forLanguageTag("zh-Hant-CN")));
    assertEquals("zh-CN", game.matchLanguage(Locale.forLanguageTag("zh")));
    // Portugal picks pt-PT, and Portuguese without a region falls to pt-BR.
    assertEquals("pt-PT", game.matchLanguage(new Locale("pt", "PT")));
    assertEquals("pt-BR", game.matchLanguage(new Locale("pt")));
    assertEquals("ko", game.matchLanguage(Locale.KOREA));
    // German matches no entry, so the result is null.
    assertNull(game.matchLanguage(Locale.GERMAN));
  }
}
