/*
 * Extends the SMS display window with MSX video. It adds a sixteen-entry TMS palette that CRAM
 * writes can replace, the sprite attribute layout of the newer modes, and renderers for an
 * 80-column text mode, a tiled mode and four bitmap modes. setMode picks the renderer from the
 * mode bits and resizes the output; modes below 8 resize to 284 wide and defer to the parent. The
 * bitmap renderers read pixel bytes from VRAM and draw them between a 13-pixel left and 15-pixel
 * right border, then draw sprites using a 16-byte-per-sprite attribute lookup.
 */
package output;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;

public class MSXDisplayWindow extends SMSDisplayWindow {
    private static final String[] PALETTE_NAMES = new String[] {"Transparent", "Backdrop Color", "Black", "Pink"};
    private static final int[] TMS_COLORS = new int[] {
            DisplayWindow.toPlatformColor(0, 0, 0),
            DisplayWindow.toPlatformColor(0, 0, 0),
            DisplayWindow.toPlatformColor(0x21, 0xc8, 0x42),
            DisplayWindow.toPlatformColor(0x5e, 0xdc, 0x78),
            DisplayWindow.toPlatformColor(0x54, 0x55, 0xed),
            DisplayWindow.toPlatformColor(0x7d, 0x76, 0xfc),
            DisplayWindow.toPlatformColor(0xd4, 0x52, 0x4d),
            DisplayWindow.toPlatformColor(0x42, 0xeb, 0xf5),
            DisplayWindow.toPlatformColor(0xfc, 0x55, 0x54),
            DisplayWindow.toPlatformColor(0xff, 0x79, 0x78),
            DisplayWindow.toPlatformColor(0xd4, 0xc1, 0x54),
            DisplayWindow.toPlatformColor(0xe6, 0xce, 0x80),
            DisplayWindow.toPlatformColor(0x21, 0xb0, 0x3b),
            DisplayWindow.toPlatformColor(0xc9, 0x5b, 0xba),
            DisplayWindow.toPlatformColor(0xcc, 0xcc, 0xcc),
            DisplayWindow.toPlatformColor(0xff, 0xff, 0xff)
    };
    /**
     * An entry of -1 means no CRAM value has been written yet, so getTmsColor falls back to
     * TMS_COLORS.
     */
    private int[] paletteOverride = new int[TMS_COLORS.length];

    public MSXDisplayWindow(DisplayWindow displayWindow) {
        super(displayWindow, 0, false, false);
        Arrays.fill(paletteOverride, -1);
    }

    @Override
    public Dimension getTilemapDimension(boolean grid) {
        // The 80-column map is 16*34+15 = 559 wide with the grid and 480 without it.
        if(renderer instanceof Mode1wideRenderer) {
            // 16*34+15 matches the grid layout width; the height adds one spacer line per 8
            // lines, e.g. 192 lines gives 192+23 = 215.
            return new Dimension(grid ? 16*34+15 : 480,
                    grid ? vdp.getScreenHeight() + (vdp.getScreenHeight() - 1) / 8 : vdp.getScreenHeight());
        }
        return super.getTilemapDimension(grid);
    }

    @Override
    public boolean isDisplayOn(int baseAddress) {
        // Base addresses above 0x3ff are clamped to 0x3ff before the parent uses them;
        // getHorizontalScroll does the same.
        return super.isDisplayOn(Math.min(0x3ff, baseAddress));
    }

    @Override
    public int getHorizontalScroll(int baseAddress) {
        return super.getHorizontalScroll(Math.min(0x3ff, baseAddress));
    }

    @Override
    public int[] getTilemapData(int mapIndex) {
        if(renderer instanceof Mode1wideRenderer) {
            int[] vram = vdp.getVRAM();
            int[] data = new int[30*64];
            // A negative index takes the current map; any other index is XORed with 7 and
            // multiplied by 2 KB, so 0 gives 0x3800 and 7 gives 0.
            int start = (mapIndex < 0) ? vdp.getScreenMapBaseAddress(0) : (mapIndex^7)<<11;
            // Copies 1920 entries, or fewer if the map starts near the end of VRAM.
            System.arraycopy(vram, start, data, 0, Math.min(vram.length-start, data.length));
            return data;
        }
        return super.getTilemapData(mapIndex);
    }

    @Override
    public void setMode(int mode) {
        if(mode >= 8) {
            // Swaps bits 1 and 2 of the mode before matching: mode 10 becomes 12 (Mode5Renderer),
            // 18 becomes 20 (Mode7Renderer) and 26 becomes 28 (Mode8Renderer). A value with no
            // matching case keeps the current renderer and size.
            switch(mode & ~6 | ((mode & 2)<<1) | ((mode & 4)>>1)) {
                case 8:
                    renderer = new Mode4Renderer();
                    // Widths include the 13 left and 15 right border pixels: 284 for 256-pixel
                    // modes and 540 for 512-pixel modes.
                    displayWindow.setDimensions(256+28, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[8];
                    break;
                case 9:
                    renderer = new Mode1wideRenderer();
                    displayWindow.setDimensions(13+512+15, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[0];
                    break;
                case 12:
                    renderer = new Mode5Renderer();
                    displayWindow.setDimensions(13+256+15, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[8];
                    break;
                case 16:
                    renderer = new Mode6Renderer();
                    displayWindow.setDimensions(13+512+15, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[8];
                    break;
                case 20:
                    renderer = new Mode7Renderer();
                    displayWindow.setDimensions(13+512+15, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[8];
                    break;
                case 28:
                    renderer = new Mode8Renderer();
                    displayWindow.setDimensions(13+256+15, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
                    spriteBuffer = new int[8];
                    break;
            }
        } else {
            displayWindow.setDimensions(256+28, vdp.getScreenHeight()+vdp.getLinesTopBorder()+vdp.getLinesBottomBorder());
            super.setMode(mode);
        }
    }

    @Override
    public String[] getPaletteNames() {
        return PALETTE_NAMES;
    }

    @Override
    public void updateColor(int index) {
        updateColor(index, 0, true);
    }

    @Override
    public void updateColor(int index, int dot, boolean changed) {
        int cram = vdp.getCRAM()[index];
        // CRAM bits 4-6, 8-10 and 0-2 give the three color components, each scaled from 0-7 to
        // 0-255: 7 gives 255 and 3 gives 109.
        paletteOverride[index] = DisplayWindow.toPlatformColor((cram>>4&0x7)*255/7, (cram>>8&0x7)*255/7, (cram&0x7)*255/7);
    }

    @Override
    protected int getTmsColor(int index) {
        int color = paletteOverride[index];
        if(color < 0) {
            return TMS_COLORS[index];
        }
        return color;
    }

    @Override
    protected int getTmsSpriteAttributes(int index, int byteIndex) {
        if (vdp.getModeBits() >= 8) {
            // Newer modes keep 16 bytes per sprite at the table address with bit 9 cleared: table
            // 0x7600, sprite 2, byte 1 reads address 0x7421.
            return vram[(vdp.getSpriteAttributeTableAddress(index) & ~0x200) | index<<4 | byteIndex];
        }
        return super.getTmsSpriteAttributes(index, byteIndex);
    }

    @Override
    public int getColor(int index) {
        return vdp.getColor(index);
    }

    @Override
    public boolean hasSpriteAttributes() {
        return true;
    }

    @Override
    public String getSpriteAttributes(int index) {
        if (vdp.getModeBits() >= 8) {
            int attribute0 = getTmsSpriteAttributes(index, 0);
            // Bits 5, 6 and 7 of the first byte are shown as IC, CC and EC.
            return String.format("$%02X", attribute0)+" | IC: "+((attribute0&32)!=0)+" | CC: "+((attribute0&64)!=0)+" | EC: "+((attribute0&128)!=0);
        }
        return super.getSpriteAttributes(index);
    }

    @Override
    public int getAddressOfSpriteAttributes(int index) {
        if (vdp.getModeBits() >= 8) {
            return (vdp.getSpriteAttributeTableAddress(index) & ~0x200) | index<<4;
        }
        // The parent's layout: 4 bytes per sprite, as getTmsSpriteAttributes reads them.
        return vdp.getSpriteAttributeTableAddress(index) + index * 4;
    }

    /**
     * Shared renderer for the bitmap modes: each subclass supplies bits per pixel and width, and
     * the line addresses, masks and border colors are derived from those two values.
     */
    abstract class BitmapRenderer extends TMSRenderer {
        @Override
        public void renderLine() {
            if(vdp.getLine() < HEIGHT) {
                if (vdp.isDisplayOn()) {
                    int y = vdp.getLine();
                    int w = getWidth();
                    int bpp = getBitsPerPixel();
                    // c is pixels per byte and m is the pixel mask: 4 bits per pixel gives 2
                    // pixels and mask 15.
                    int c = 8 / bpp;
                    int m = (1 << bpp) - 1;
                    // Each row is w*bpp/8 bytes, so 128 bytes for 256 pixels at 4 bits; the
                    // display offset scrolls the rows, wrapping at 256 lines.
                    int address = vdp.getScreenMapBaseAddress() + ((y + vdp.getDisplayOffset() & 0xff) * w * bpp) / 8;
                    for (int x = 0; x < w; ) {
                        int p = vram[address];
                        for (int k = 0; k < c; k++) {
                            int color = p & m;
                            // The low bits go to the rightmost pixel of each byte, so at 4 bits
                            // the high nibble is the left pixel. Color 0 shows the masked backdrop
                            // color when transparency is on.
                            displayWindow.setColor(x + c - 1 - k, y, (color<=0&&hasTransparency()) ? getColor(vdp.getBackDropColor()&m) : getColor(color));
                            p >>= bpp;
                        }
                        x += c;
                        address++;
                    }
                    renderVerticalBorders();
                    renderSprites();
                } else {
                    renderDisabledLine();
                }
            } else if(vdp.getLine() < HEIGHT+vdp.getLinesBottomBorder()) {
                renderBlankLine(LINES_TOP_BORDER+vdp.getLine());
                colorsPointers = colorsPointersUnmodified;
            } else if(vdp.getLine() >= vdp.getScanlines()-LINES_TOP_BORDER) {
                renderBlankLine(vdp.getLine()-vdp.getScanlines()+LINES_TOP_BORDER);
                colorsPointers = colorsPointersUnmodified;
            }
        }

        @Override
        protected void renderBlankLine(int y) {
            int w = getWidth()+13+15;
            // The border color joins text color and backdrop into one byte, masked to the pixel
            // depth: the whole byte at 8 bits, the backdrop at 4 bits and its low two bits at 2
            // bits.
            displayWindow.setColorDirect(0, y, w, getColor((vdp.getTextColor()<<4 | vdp.getBackDropColor())&((1<<getBitsPerPixel())-1)));
        }

        @Override
        protected void renderVerticalBorders() {
            int color = getColor((vdp.getTextColor()<<4 | vdp.getBackDropColor())&((1<<getBitsPerPixel())-1));
            int y = LINES_TOP_BORDER+vdp.getLine();
            displayWindow.setColorDirect(13+getWidth(), y, 15, color);
            displayWindow.setColorDirect(0, y, 13, color);
        }

        protected abstract int getBitsPerPixel();

        protected abstract int getWidth();

        protected boolean hasTransparency() {
            return vdp.hasTransparency();
        }

        @Override
        protected int getSpriteAttributes(int index, int offset) {
            // Uses the same 16-byte-per-sprite layout as getTmsSpriteAttributes; the offset picks
            // the byte for one sprite line.
            return vram[(vdp.getSpriteAttributeTableAddress(index) & ~0x200) | index<<4 | offset];
        }

        @Override
        protected boolean isIgnoreSpriteCollisions(int index, int line) {
            // Bit 5 of the byte for that sprite line decides the result.
            return (getSpriteAttributes(index, line)&0x20)!=0;
        }

        @Override
        protected boolean isSpriteXdoubled() {
            return getWidth() == 512;
        }

        private boolean isMixSpriteColors(int index, int lineIndex) {
            return (getSpriteAttributes(index, lineIndex)&0x40)!=0;
        }

        @Override
        protected void handleSpriteCollision(int flags, int index, int tx, int row, int color) {
            // With bit 6 set, the sprite color is ORed into the upper bits of the line buffer
            // entry instead of going through the parent's collision handling.
            if(isMixSpriteColors(index, row)) {
                lineBuffer[tx] |= color<<8;
            } else {
                super.handleSpriteCollision(flags, index, tx, row, color);
            }
        }
    }

    /**
     * 80-column text renderer on a 512-pixel field, with the borders drawn in the backdrop color.
     */
    class Mode1wideRenderer extends Mode1Renderer {
        public Mode1wideRenderer() {
            super(80);
        }

        @Override
        protected void renderBlankLine(int y) {
            displayWindow.setColorDirect(0, y, 13+512+15, getColor(vdp.getBackDropColor()));
        }

        @Override
        protected void renderVerticalBorders() {
            int color = getColor(vdp.getBackDropColor());
            // Sends 16 backdrop pixels through setNextColor, then draws both side borders.
            for(int k = 0; k < 16; k++) {
                displayWindow.setNextColor(color);
            }
            int y = LINES_TOP_BORDER+vdp.getLine();
            displayWindow.setColorDirect(13+512, y, 15, color);
            displayWindow.setColorDirect(0, y, 13, color);
        }
    }

    /**
     * Tiled renderer that uses the 16-byte sprite attribute layout and the same bit 5 and bit 6
     * rules as BitmapRenderer.
     */
    class Mode4Renderer extends Mode2Renderer {
        @Override
        protected int getSpriteAttributes(int index, int offset) {
            return vram[(vdp.getSpriteAttributeTableAddress(index) & ~0x200) | index<<4 | offset];
        }

        @Override
        protected boolean isIgnoreSpriteCollisions(int index, int line) {
            return (getSpriteAttributes(index, line)&0x20)!=0;
        }

        private boolean isMixSpriteColors(int index, int lineIndex) {
            return (getSpriteAttributes(index, lineIndex)&0x40)!=0;
        }

        @Override
        protected void handleSpriteCollision(int flags, int index, int tx, int row, int color) {
            if(isMixSpriteColors(index, row)) {
                lineBuffer[tx] |= color<<8;
            } else {
                super.handleSpriteCollision(flags, index, tx, row, color);
            }
        }
    }

    /**
     * 4 bits per pixel at 256 pixels: 128 bytes per line.
     */
    class Mode5Renderer extends BitmapRenderer {
        @Override
        protected int getBitsPerPixel() {
            return 4;
        }

        @Override
        protected int getWidth() {
            return 256;
        }
    }

    /**
     * 2 bits per pixel at 512 pixels: four pixels per byte.
     */
    class Mode6Renderer extends BitmapRenderer {
        @Override
        protected int getBitsPerPixel() {
            return 2;
        }

        @Override
        protected int getWidth() {
            return 512;
        }
    }

    /**
     * 4 bits per pixel at 512 pixels: 256 bytes per line.
     */
    class Mode7Renderer extends BitmapRenderer {
        @Override
        protected int getBitsPerPixel() {
            return 4;
        }

        @Override
        protected int getWidth() {
            return 512;
        }
    }

    /**
     * One byte per pixel that holds its color directly, with no transparency.
     */
    class Mode8Renderer extends BitmapRenderer {
        @Override
        protected int getBitsPerPixel() {
            return 8;
        }

        @Override
        protected int getWidth() {
            return 256;
        }

        @Override
        protected boolean hasTransparency() {
            return false;
        }

        @Override
        protected int getColor(int index) {
            // Bits 2-4 and 5-7 are 3-bit components scaled by 255/7, and bits 0-1 are a 2-bit
            // component scaled by 255/3, so 0xff gives all three at 255.
            return DisplayWindow.toPlatformColor((index>>2&0x7)*255/7, (index>>5)*255/7, (index&0x3)*255/3);
        }
    }
}
