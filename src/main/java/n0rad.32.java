import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import processing.core.PApplet;

public class n0rad extends PApplet {

  class DesktopTextRenderer {
    class Raster {
      BufferedImage bitmap;
      float baseline;
      Raster(BufferedImage image, float baseline) {
        bitmap = image;
        this.baseline = baseline;
      }
    }

    public Raster render(String value, float size, String language) {
      TextLayout line = layout(value, size, language);
      // shrink the font so the line fits within the maximum width
      if (line.getAdvance() > 2020.0F) {
        // Scales the size by the overflow ratio, e.g. size 30 at advance 3030 becomes 20; the
        // result is not rechecked.
        line = layout(value, size * 2020.0F / line.getAdvance(), language);
      }
      Rectangle2D bounds = line.getBounds();
      // Union of the ink bounds and the origin/ascent box, so overhanging glyphs are not clipped.
      float left = (float) Math.min(0, bounds.getX()), top = (float) Math.min(-line.getAscent(), bounds.getY());
      float right = (float) Math.max(line.getAdvance(), bounds.getMaxX());
      float bottom = (float) Math.max(line.getDescent(), bounds.getMaxY());
      // Four pixels of margin per side; at least 1 because BufferedImage rejects zero sizes.
      int w = Math.max(1, (int) Math.ceil(right - left) + 8);
      int h = Math.max(1, (int) Math.ceil(bottom - top) + 8);
      BufferedImage bitmap = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = bitmap.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      graphics.setColor(Color.WHITE);
      line.draw(graphics, 4.0F - left, 4.0F - top);
      graphics.dispose();
      // The baseline's y inside the bitmap, matching the draw offset.
      return new Raster(bitmap, 4.0F - top);
    }
  }

}
