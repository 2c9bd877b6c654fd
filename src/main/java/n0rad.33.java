import java.awt.image.BufferedImage;

import processing.core.PApplet;

public class n0rad extends PApplet {

    class DesktopTextRenderer {

        /**
         * Rendered text bitmap together with its baseline.
         */
        class Raster {
            BufferedImage bitmap;
            float baseline;

            /**
             * Stores the caller's image reference without copying, so later drawing on it changes
             * this raster.
             */
            Raster(BufferedImage image, float baseline) {
                bitmap = image;
                this.baseline = baseline;
            }
        }
    }
}
