import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
    n0radTask N0radTask;

    boolean attractActive = false;
    boolean bossPreviewActive = false;
    Boolean isQuaddieBlowingUp = false;
    Boolean isQuaddieBlowedUp = false;
    Boolean levelPassed = false;
    Boolean levelFailed = false;
    Boolean bossFightInProgress = false;
    Boolean paused = false;
    Boolean drawCrosshair = true;

    PVector player;
    int locX;
    int locZ;
    int health = 100;
    int skyhorsesDestroyed;
    float whaleLevel;

    Level lvl;
    Block[][] blocks; // a 2d array for easy texturing and movement. each block can hold one animal
    UAP[] UAPs;
    ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
    Cloud[][] clouds;
    Skyhorse[] skyhorses;
    ReverseRaindrop[] reverseRain;
    Pig[] pigs;
    /**
     * This is written last in loadLevel. Because it is volatile, a thread that reads true also
     * sees the level fields set before it.
     */
    volatile boolean levelLoadReady = false;

    PImage[] textures = new PImage[4];

    int levelWidthMid;
    int levelDepthMid;
    int levelWidthMax;
    int levelDepthMax;
    int blockWidthMax;
    int blockDepthMax;
    int blockDrawWidthMax;
    int blockDrawDepthMax;
    int blockDrawWidthMid;
    int blockDrawDepthMid;

    int gridWidth;
    int gridDepth;
    int drawWidthMax;
    int drawDepthMax;
    int drawWidthMid;
    int drawDepthMid;
    int loadingAnimal;

    JSONObject translations;
    JSONArray supportedLanguages;
    String languageCode = "en";
    String languagePreference = "system";
    DesktopTextRenderer desktopText;
    Locale textLocale = Locale.ENGLISH;
    /**
     * Access order is on (the third argument), so each get() moves its entry to the end. The first
     * key in iteration is therefore always the least recently used raster.
     */
    LinkedHashMap<String, LocalizedRaster> textRasters = new LinkedHashMap<String, LocalizedRaster>(64, 0.75f, true);
    int textRasterBytes = 0;
    float boundaryWallTime;
    int boundaryWallLastTick;
    float viewMoveRemainderX;
    float viewMoveRemainderZ;

    JSONObject prefs;
    Boolean musicOn;
    Boolean soundOn;
    float musicVolume;

    SoundFile currentSong;
    SoundFile sndMoo;
    SoundFile sndBugawwwk;
    SoundFile sndBaaah;
    SoundFile sndOink;
    SoundFile sndWhale;
    SoundFile sndCroak;
    SoundFile sndCrowdOhh;
    SoundFile sndSplat;

    float pitch;
    float yaw;

    class ReverseRaindrop {
        float x, y, z;
        float vy;
        float startY;

        ReverseRaindrop(float x, float y, float z, float startY) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.startY = startY;
            vy = random(-30f, -20f);
        }

        /**
         * vy starts between -30 and -20, so drops rise and slow by 0.01 per frame. Past y = -1000
         * they restart at startY with their current speed.
         */
        public void update() {
            y += vy;
            vy += 0.01f;
            if (y < -1000) {
                y = startY;
            }
        }

        public void display() {
            // Nine spheres form a trail below the head, getting smaller and fainter further down.
            for (int i = 8; i >= 0; i--) {
                pushMatrix();
                translate(x, y - (10 - i * 6), z);
                fill(0, 128, 255, 255 - i * 32);
                sphere(2.0f - i * 0.15f);
                popMatrix();
            }
        }
    }

    class LocalizedRaster {
        PImage image;
        float baseline;
        int bytes;

        LocalizedRaster(String value, float size) {
            DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
            baseline = raster.baseline;
            image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
            image.loadPixels();
            raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
            image.updatePixels();
            // This counts 4 bytes per ARGB pixel, for example 200 x 40 pixels = 32000 bytes toward
            // the cache cap.
            bytes = image.width * image.height * Integer.BYTES;
            raster.bitmap.flush();
        }
    }

    /**
     * lvl must be set first. The grid is twice gridWidth by twice gridDepth and centered on the
     * origin. For example, gridWidth 30 and cubeSize 50 give 60 columns, levelWidthMid 1500 and
     * levelWidthMax 3000.
     */
    public void loadLevel() {
        viewMoveRemainderX = viewMoveRemainderZ = 0;
        pitch = 0;
        yaw = 0;
        isQuaddieBlowingUp = false;
        isQuaddieBlowedUp = false;
        drawCrosshair = true;
        levelPassed = false;
        levelFailed = false;
        bossFightInProgress = false;
        health = 100;
        skyhorsesDestroyed = 0;
        whaleLevel = lvl.waterLevel + 175;

        locX = lvl.gridWidth;
        locZ = lvl.gridDepth;
        gridWidth = lvl.gridWidth;
        gridDepth = lvl.gridDepth;
        levelWidthMid = lvl.gridWidth * lvl.cubeSize;
        levelDepthMid = lvl.gridDepth * lvl.cubeSize;
        blockWidthMax = lvl.gridWidth * 2;
        blockDepthMax = lvl.gridDepth * 2;
        blockDrawWidthMid = lvl.drawWidth;
        blockDrawDepthMid = lvl.drawDepth;
        blockDrawWidthMax = lvl.drawWidth * 2;
        blockDrawDepthMax = lvl.drawDepth * 2;
        levelWidthMax = blockWidthMax * lvl.cubeSize;
        levelDepthMax = blockDepthMax * lvl.cubeSize;
        drawWidthMax = blockDrawWidthMax * lvl.cubeSize;
        drawDepthMax = blockDrawDepthMax * lvl.cubeSize;
        drawWidthMid = blockDrawWidthMid * lvl.cubeSize;
        drawDepthMid = blockDrawDepthMid * lvl.cubeSize;
        // This must come before the noise() calls below so that textures and clouds follow this
        // level's settings.
        noiseDetail(lvl.noiseOctaves, lvl.noiseFalloff);
        if (isOpenSkyLevel()) {
            createOpenSkyGroundColors();
        }

        blocks = new Block[blockDepthMax][blockWidthMax];

        for (int z = 0; z < blockDepthMax; z++) {
            for (int x = 0; x < blockWidthMax; x++) {
                float noiseVal = noise(x * 0.1f, z * 0.1f);
                int textureIndex = PApplet.parseInt(noiseVal * textures.length);
                int y = terrainHeightAt(x, z);

                // Subtracting gridWidth and gridDepth centers the grid
                blocks[z][x] = new Block(x - gridWidth, y, z - gridDepth, lvl.cubeStyle, textureIndex);
                if (isDuskLevel()) {
                    blocks[z][x].duskGroundColor = duskGroundColor(x, z);
                }
                if (isHighlandLevel()) {
                    blocks[z][x].highlandGroundColor = highlandGroundColor(x, z);
                }
            }
        }

        if (lvl.clouds) {
            clouds = new Cloud[blockDepthMax][blockWidthMax];
            for (int z = 0; z < blockDepthMax; z++) {
                for (int x = 0; x < blockWidthMax; x++) {
                    float noiseVal = noise(x * 0.1f, z * 0.1f);
                    // The value is 0 to 2, and only 2 is kept as a cloud type. Anything lower
                    // becomes 0.
                    int val = PApplet.parseInt(noiseVal * 3);
                    clouds[z][x] = new Cloud(x - gridWidth, -200, z - gridDepth,
                            (val > 1) ? val : 0);
                }
            }
        }


        if (lvl.reverseRain) {
            reverseRain = new ReverseRaindrop[50];
            for (int i = 0; i < 50; i++) {
                reverseRain[i] = new ReverseRaindrop(randomBetween(-drawWidthMid, drawWidthMid),
                        randomBetween(-1000f, 0f), randomBetween(-drawDepthMid, drawDepthMid), lvl.waterLevel);
            }
        }

        if (lvl.skyhorses > 0) {
            skyhorses = new Skyhorse[lvl.skyhorses];
            for (int i = 0; i < lvl.skyhorses; i++) {
                skyhorses[i] = new Skyhorse(randomBetween(0, blockWidthMax), randomBetween(0, blockDepthMax));
            }
        }

        // Empty blocks are marked before animals so that placement skips them. The same block can
        // be drawn twice, so fewer than emptyBlocks may end up empty.
        for (int i = 0; i < lvl.emptyBlocks; i++) {
            final Block selectedBlock = blocks[randomBetween(0, blockDepthMax)][randomBetween(0, blockWidthMax)];
            selectedBlock.textureIndex = -1;
            selectedBlock.state = -1;
        }

        // Animals are placed on random textured blocks within the inner area, one per block
        for (int i = 0; i < lvl.cows; i++) {
            Block b;
            do {
                // The blockDrawMid offset keeps animals out of the drawWidth/drawDepth border. The
                // inner area must hold more free textured blocks than the animals requested, or
                // this retry loop does not end.
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasCow = true;
            // A larger y is lower in Processing, so a block past the water level is underwater and
            // the cow gets a boat. Frogs and whales never get boats.
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.chickens; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasChicken = true;
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.sheep; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasSheep = true;
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.frogs; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasFrog = true;
        }

        for (int i = 0; i < lvl.whales; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasWhale = true;
        }

        if (lvl.pigs > 0) {
            pigs = new Pig[lvl.pigs];
            for (int i = 0; i < pigs.length; i++) {
                pigs[i] = new Pig(i, levelWidthMid / 2, 100, levelDepthMid / 2,
                        drawWidthMax, drawDepthMax);
            }
        }

        placeLevelPickups();
        if (isFurnaceLevel()) {
            raiseFurnaceIslands();
        }
        buildBlockIndexes();

        UAPs = new UAP[lvl.uaps];
        for (int i = 0; i < UAPs.length; i++) {
            UAPs[i] = new UAP(new PVector(randomBetween(0.0f, 1000) - 500, -1000,
                    randomBetween(0f, 1000) - 500), N0radTask, !bossPreviewActive);
            // In boss preview, UAPs start already blown up.
            if (bossPreviewActive) {
                UAPs[i].isBlowedUp = true;
            }
        }
        prepareWaveMothership();

        airplanes.clear();
        for (int i = 0; i < lvl.airplanes; i++) {
            airplanes.add(new Airplane(random(1) * levelWidthMax - levelWidthMid,
                    -300 + (random(1f) * 100f - 50f), random(1) * levelDepthMax - levelDepthMid));
        }


        // Each sound is loaded only if the level uses it. Others keep their earlier value.
        if (soundOn) {
            if (lvl.cows > 0) {
                sndMoo = new SoundFile(this, "m00.wav");
            }
            if (lvl.chickens > 0) {
                sndBugawwwk = new SoundFile(this, "bugawwwk.wav");
            }
            if (lvl.sheep > 0) {
                sndBaaah = new SoundFile(this, "baaah.wav");
            }
            if (lvl.airplanes > 0) {
                sndCrowdOhh = new SoundFile(this, "crowdohh.wav");
            }
            if (lvl.skyhorses > 0) {
                sndSplat = new SoundFile(this, "splat.wav");
            }
            if (lvl.pigs > 0 || isFurnaceLevel()) {
                sndOink = new SoundFile(this, "oink.wav");
            }
            if (lvl.whales > 0) {
                sndWhale = new SoundFile(this, "whale.wav");
            }
            if (lvl.frogs > 0) {
                sndCroak = new SoundFile(this, "croak.wav");
            }
        }

        // This is Processing's default camera distance, (height/2) / tan(30°).
        player = new PVector(0, 0, (float) (height / 2.0) / tan(PI * 60.0f / 360.0f));

        if (musicOn && !attractActive && !hasRetryMusic()) {
            currentSong = loadMusicTrack(lvl.songFile);
            if (currentSong != null) {
                currentSong.amp(musicVolume);
            }
        }

        // Everything the level needs is now prepared.
        levelLoadReady = true;
    }

    public void changeLoadingAnimal() {
        loadingAnimal++;
        // The loading animal cycles through 0 to 3.
        if (loadingAnimal > 3) {
            loadingAnimal = 0;
        }
    }

    /**
     * Only leaf shapes get the texture. Groups just pass it down to their children.
     */
    public void applyTextureRecursive(PShape shape, PImage texture) {
        if (shape.getChildCount() > 0) {
            for (int i = 0; i < shape.getChildCount(); i++) {
                applyTextureRecursive(shape.getChild(i), texture);
            }
        } else {
            shape.setTexture(texture);
        }
    }

    public void loadShaders() {
    }

    public void loadLocalization() {
        supportedLanguages = loadJSONArray("locales/languages.json");
        try {
            desktopText = new DesktopTextRenderer(new File(dataPath("fonts")));
        } catch (Exception e) {
            throw new RuntimeException("Could not load bundled language fonts", e);
        }
        selectLanguage(prefs.getString("language", "system"));
    }

    public boolean supportsLanguage(String code) {
        for (int i = 0; i < supportedLanguages.size(); i++) {
            if (supportedLanguages.getJSONObject(i).getString("code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    public String matchLanguage(Locale locale) {
        String lang = locale.getLanguage();
        // Java's Locale reports Hebrew and Indonesian with the legacy codes "iw" and "in". Those
        // and "tl" are mapped to the codes used by the locale files.
        if (lang.equals("iw")) {
            lang = "he";
        }
        if (lang.equals("in")) {
            lang = "id";
        }
        if (lang.equals("tl")) {
            lang = "fil";
        }
        if (lang.equals("zh")) {
            String script = locale.getScript();
            // An explicit Hant script, or no script with Taiwan, Hong Kong or Macau as the
            // country, picks Traditional. Every other Chinese locale gets "zh-CN".
            boolean traditional = script.equals("Hant")
                    || script.length() == 0 && (locale.getCountry().equals("TW")
                            || locale.getCountry().equals("HK")
                            || locale.getCountry().equals("MO"));
            // Chinese and Portuguese return a variant without checking supportsLanguage.
            return traditional ? "zh-TW" : "zh-CN";
        }
        if (lang.equals("pt")) {
            return locale.getCountry().equals("PT") ? "pt-PT" : "pt-BR";
        }
        // Null means no supported match, and deviceLanguage then uses "en".
        return supportsLanguage(lang) ? lang : null;
    }

    public String deviceLanguage() {
        String match = matchLanguage(Locale.getDefault(Locale.Category.DISPLAY));
        return match == null ? "en" : match;
    }

    public void selectLanguage(String preference) {
        // An unsupported preference falls back to "system" rather than being kept.
        languagePreference = preference.equals("system") || supportsLanguage(preference)
                ? preference : "system";
        languageCode = languagePreference.equals("system") ? deviceLanguage() : languagePreference;
        String[] parts = languageCode.split("-");
        // A code like "pt-BR" becomes Locale("pt", "BR"). A plain "de" becomes Locale("de").
        textLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        translations = loadJSONObject("locales/" + languageCode + ".json");
        // If the language file gives null, English translations are used instead.
        if (translations == null) {
            translations = loadJSONObject("locales/en.json");
        }
        // Rasters are rendered with languageCode, so cached images from the previous language are
        // dropped and the byte count restarts.
        textRasters.clear();
        textRasterBytes = 0;
    }

    /**
     * A missing key returns the key itself. Then "{0}", "{1}" and so on are replaced in order, so
     * tr("Level {0}", 3) gives "Level 3".
     */
    public String tr(String key, Object... arguments) {
        String value = (translations != null && translations.hasKey(key))
                ? translations.getString(key) : key;
        for (int i = 0; i < arguments.length; i++) {
            value = value.replace("{" + i + "}", String.valueOf(arguments[i]));
        }
        return value;
    }

    public String languageName() {
        if (languagePreference.equals("system")) {
            return tr("Device language");
        }
        for (int i = 0; i < supportedLanguages.size(); i++) {
            JSONObject item = supportedLanguages.getJSONObject(i);
            if (item.getString("code").equals(languageCode)) {
                return item.getString("name");
            }
        }
        // This is used when languageCode is not in the list.
        return "English";
    }

    public LocalizedRaster rasterText(String value, float size) {
        // The key joins the float size and the text, for example "24.0\nScore", so the same text
        // at two sizes is cached twice.
        String cacheKey = size + "\n" + value;
        LocalizedRaster raster = textRasters.get(cacheKey);
        if (raster == null) {
            raster = new LocalizedRaster(value, size);
            // Evict least recently used rasters to stay within an 8 MiB cache
            while (!textRasters.isEmpty()
                    && textRasterBytes + raster.bytes > 8388608) {
                String oldest = textRasters.keySet().iterator().next();
                textRasterBytes -= textRasters.remove(oldest).bytes;
            }
            // A raster larger than 8 MiB is still returned to the caller, but it is never cached
            // or counted in textRasterBytes.
            if (raster.bytes <= 8388608) {
                textRasters.put(cacheKey, raster);
                textRasterBytes += raster.bytes;
            }
        }
        return raster;
    }

    public float localizedWidth(String value, float size, float maxWidth) {
        return min(maxWidth, rasterText(tr(value), size).image.width);
    }

    public void uiText(Object value, float x, float y) {
        uiText(g, String.valueOf(value), x, y, width * 0.9f);
    }

    public void uiText(PGraphics pg, String value, float x, float y) {
        uiText(pg, value, x, y, width * 0.9f);
    }

    /**
     * The value goes through tr(), so callers pass translation keys. Null or empty text draws
     * nothing.
     */
    public void uiText(PGraphics pg, String value, float x, float y, float maxWidth) {
        if (value == null || value.length() == 0) {
            return;
        }

        LocalizedRaster raster = rasterText(tr(value), max(1, pg.textSize));
        // Text is only ever shrunk to fit and never enlarged. For example, 1200 pixels wide with
        // maxWidth 900 gives a scale of 0.75.
        float scale = min(1, maxWidth / raster.image.width);
        float w = raster.image.width * scale;
        float h = raster.image.height * scale;
        float left = pg.textAlign == CENTER ? x - w / 2 : pg.textAlign == RIGHT ? x - w : x;
        // Any vertical alignment other than CENTER, TOP or BOTTOM places y on the raster's
        // baseline.
        float top = pg.textAlignY == CENTER ? y - h / 2 : pg.textAlignY == TOP ? y : pg.textAlignY == BOTTOM ? y - h : y - raster.baseline * scale;

        pg.pushStyle();
        pg.imageMode(CORNER);
        // The text is drawn as an image, so the fill color is applied as a tint. pushStyle and
        // popStyle keep this and imageMode from leaking to the caller.
        pg.tint(pg.fillColor);
        pg.image(raster.image, left, top, w, h);
        pg.popStyle();
    }

    public void updateBoundaryWallTime() {
        int now = millis();
        // The first call only records the time. While paused, the tick still advances, so resuming
        // does not jump.
        if (!paused && boundaryWallLastTick != 0) {
            // Each step adds at most 0.1 s, so a stalled frame cannot make the wall animation
            // leap.
            boundaryWallTime += constrain(now - boundaryWallLastTick, 0, 100) * 0.001f;
        }
        boundaryWallLastTick = now;
    }

    /**
     * Sides 0 and 1 are the low and high x walls, and 2 and 3 are the z walls. Any other value is
     * treated as side 3. Each wall sits 3 blocks inside the drawn margin and moves with the eye.
     */
    public float boundaryWallCoordinate(int side) {
        float eyeX = player == null ? 0 : player.x / lvl.cubeSize;
        float eyeZ = player == null ? 0 : player.z / lvl.cubeSize;
        if (side == 0) {
            return lvl.drawWidth + eyeX - 3;
        }
        if (side == 1) {
            return blocks[0].length - lvl.drawWidth + eyeX + 3;
        }
        if (side == 2) {
            return lvl.drawDepth + eyeZ - 3;
        }
        return blocks.length - lvl.drawDepth + eyeZ + 3;
    }

    public float boundaryWallSurface(float gridX, float gridZ) {
        // Coordinates are rounded and clamped, so points off the grid read the nearest edge block.
        int x = constrain(round(gridX), 0, blocks[0].length - 1);
        int z = constrain(round(gridZ), 0, blocks.length - 1);
        Block b = blocks[z][x];
        float ground = lvl.heavingGround ? getSineY(b.x, b.z) : stableGroundHeight(b);
        if (b.cubeStyle <= 1) {
            ground -= lvl.cubeSize * 0.5f;
        }
        if (lvl.water) {
            // Processing's y axis points down, so min keeps whichever of ground and water lies
            // higher.
            ground = min(ground, lvl.waterLevel + getWaterSine(b.x, b.z));
        }
        return ground;
    }

    public void drawMapBoundary() {
        updateBoundaryWallTime();
        float eyeX = mapPositionX() + (player == null ? 0 : player.x / lvl.cubeSize);
        float eyeZ = mapPositionZ() + (player == null ? 0 : player.z / lvl.cubeSize);
        // For example, drawWidth 20 and drawDepth 16 give a range of 24 blocks. Walls farther away
        // than this are skipped.
        float range = min(lvl.drawWidth, lvl.drawDepth) * 1.5f;

        pushStyle();
        colorMode(RGB, 255);
        // Additive blending with depth writes off keeps translucent panels from hiding each other.
        // Both settings are restored after the loop.
        blendMode(ADD);
        hint(DISABLE_DEPTH_MASK);
        for (int side = 0; side < 4; side++) {
            boolean alongZ = side < 2;
            float fixed = boundaryWallCoordinate(side);
            float distance = abs(fixed - (alongZ ? eyeX : eyeZ));
            if (distance >= range) {
                continue;
            }
            // The fade is quadratic: 1 at the wall, 0.25 at half the range, 0 at the range.
            float fade = sq(1 - distance / range);
            // Proximity is full within 3 blocks of the wall and reaches 0 at 15 blocks.
            float proximity = 1 - constrain((distance - 3) / 12, 0, 1);
            float center = alongZ ? eyeZ : eyeX;
            float low = boundaryWallCoordinate(alongZ ? 2 : 0);
            float high = boundaryWallCoordinate(alongZ ? 3 : 1);
            // Panels are 4 grid units wide and are clipped to the wall's ends and to the visible
            // range.
            int first = floor(max(low, center - range) / 4);
            int last = ceil(min(high, center + range) / 4);
            for (int panel = first; panel < last; panel++) {
                float a = max(low, panel * 4);
                float b = min(high, (panel + 1) * 4);
                if (b <= a) {
                    continue;
                }
                // Panels fade out over the last 8 units at each end of the visible span.
                float edgeFade = constrain((range - abs((a + b) * 0.5f - center)) / 8, 0, 1);
                drawBoundaryPanel(alongZ, fixed, a, b, fade * edgeFade, proximity);
            }
        }
        hint(ENABLE_DEPTH_MASK);
        blendMode(BLEND);
        popStyle();
    }

}
