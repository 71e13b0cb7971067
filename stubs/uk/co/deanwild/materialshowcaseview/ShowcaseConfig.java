// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings a MaterialShowcaseSequence hands to each of its items: the wait before an item shows
 * and the mask colour for items that did not choose their own.
 */
public class ShowcaseConfig {

    /** Translucent black, used when neither the item nor the config picks a colour. */
    static final int DEFAULT_MASK_COLOUR = 0xDD000000;

    private long delay;
    private int maskColor = DEFAULT_MASK_COLOUR;

    /** Milliseconds waited before each item of the sequence appears. */
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** ARGB colour dimming the screen around the highlighted target. */
    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }
}
