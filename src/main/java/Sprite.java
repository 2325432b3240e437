/*
 * Loads and draws game sprites in two forms. Image sprites cut rectangles from a cached image and
 * draw a frame as a list of clipped, optionally flipped parts. Run-length sprites decode a frame
 * into a shared 16-bit 4444 ARGB buffer through a palette that buildState assembles from shared
 * templates, may stamp a 5x5 overlay and scale the result, then blit it with DirectGraphics. load
 * must run before draw, and the first run-length sprite loaded fills the templates and state
 * tables that every later one uses. All drawing is clipped to a 176x208 screen.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public static Sprite[] sprites;
    /**
     * Shared across sprites and indexed by frameType - 255, so sprites naming the same image file
     * share one decoded Image.
     */
    public static Image[] imageCache = new Image[8];
    public static Sprite loadingSprite;
    public int spriteIndex;
    private int frameType;
    private int imageIndex;
    private short width;
    private short height;
    private short[] frameRects;
    private short[][] partLists;
    public byte[] frameBounds;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private short[] overlayOffsets;
    private byte[] overlayData;
    public short[][] frameSequences;
    /**
     * Shared by every run-length sprite and overwritten by each loadResource; runMask keeps the
     * low runShift bits of a code byte.
     */
    private static int runShift;
    private static int runMask;
    public static short[][] templates;
    /**
     * Up to 50 palettes of 32 colours each, filled by buildState and chosen by the paletteState
     * argument of draw.
     */
    private static short[][] stateTable = new short[50][32];
    /**
     * Decode target for one frame of up to 2368 pixels; larger frames are only logged by
     * loadResource, not resized.
     */
    private static short[] frameBuffer = new short[2368];
    private static short[] blankBuffer = new short[2368];
    public static boolean useScaling = false;
    public static int scaleNum;
    public static int scaleDen;
    public static int lastOffsetY;
    public static int lastCenterX;
    private static short[] palette = new short[32];
    /**
     * Output of resampling; drawFrame shrinks the scaled size so its area fits within these 2048
     * entries.
     */
    private static short[] scaledBuffer = new short[2048];

    /**
     * Reads one sprite description: a type word, then either a run-length resource reference or
     * image rectangles and part lists, and finally the frame sequences common to both forms.
     */
    public final void load(DataInputStream stream) throws Exception {
        this.frameType = GameCanvas.readUnsignedShort(stream);
        this.imageIndex = this.frameType - 255;
        // Type 258 marks a run-length sprite. The templates check must come before loadResource,
        // because that call fills templates: the first such sprite reads texts[251] and builds the
        // state tables from its templates, and later ones read texts[238].
        if (this.frameType == 258) {
            if (templates == null) {
                this.loadResource(GameCanvas.texts[251]);
                loadingSprite = this;
                initStateTables();
            } else {
                this.loadResource(GameCanvas.texts[238]);
            }
        } else {
            if (imageCache[this.imageIndex] == null) {
                imageCache[this.imageIndex] = Image.createImage(new StringBuffer().append("/").append(GameCanvas.texts[this.frameType]).toString());
            }
            this.width = (short)imageCache[this.imageIndex].getWidth();
            this.height = (short)imageCache[this.imageIndex].getHeight();
            // Each rectangle is x and y as 16-bit values and width and height as single bytes,
            // kept as four shorts.
            int rectCount = GameCanvas.readUnsignedShort(stream);
            this.frameRects = new short[rectCount * 4];
            for (int rect = 0; rect < rectCount; ++rect) {
                this.frameRects[rect * 4] = (short)GameCanvas.readUnsignedShort(stream);
                this.frameRects[rect * 4 + 1] = (short)GameCanvas.readUnsignedShort(stream);
                this.frameRects[rect * 4 + 2] = (short)stream.readUnsignedByte();
                this.frameRects[rect * 4 + 3] = (short)stream.readUnsignedByte();
            }
            int listCount = GameCanvas.readUnsignedShort(stream);
            this.partLists = new short[listCount][];
            for (int list = 0; list < listCount; ++list) {
                // Two bytes per list are skipped, then a part count follows. Each part is four
                // 16-bit values: rectangle index, flip flags, x offset and y offset. The cast to
                // short makes offsets above 32767 negative.
                stream.skipBytes(2);
                int partCount = stream.readUnsignedByte();
                this.partLists[list] = new short[partCount * 4];
                for (int value = 0; value < partCount * 4; ++value) {
                    this.partLists[list][value] = (short)GameCanvas.readUnsignedShort(stream);
                }
            }
        }
        int sequenceCount = GameCanvas.readUnsignedShort(stream);
        this.frameSequences = new short[sequenceCount][];
        for (int sequence = 0; sequence < sequenceCount; ++sequence) {
            // One byte before each sequence's length is skipped.
            stream.skipBytes(1);
            int length = stream.readUnsignedByte();
            this.frameSequences[sequence] = new short[length];
            for (int entry = 0; entry < length; ++entry) {
                int low = stream.readUnsignedByte();
                int high = stream.readUnsignedByte();
                // Sequence entries are little-endian, unlike the big-endian readUnsignedShort used
                // elsewhere.
                this.frameSequences[sequence][entry] = (short)((high << 8) + low);
            }
        }
    }

    /**
     * Reads a run-length resource: header, colour templates, packed pixel codes, per-frame bounds
     * and data offsets, and for the texts[238] resource a per-frame overlay table plus its data.
     */
    private void loadResource(String path) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        stream.skipBytes(4);
        runShift = stream.readUnsignedByte();
        // Shift binds looser than minus, so this is 255 >> (8 - runShift); for example runShift 5
        // gives 31, the low five bits.
        runMask = 255 >> 8 - runShift;
        int pixelDataSize = GameCanvas.readInt(stream);
        int templateCount = stream.readUnsignedByte();
        stream.readUnsignedByte();
        if (templates == null) {
            templates = new short[templateCount][];
            for (int template = 0; template < templateCount; ++template) {
                templates[template] = new short[32];
                for (int color = 0; color < 32; ++color) {
                    short value = (short)GameCanvas.readUnsignedShort(stream);
                    // A colour whose top nibble, the alpha in 4444 ARGB, is zero is stored as 0,
                    // which drawFrame treats as transparent and skips.
                    if ((value & 0xF000) == 0) {
                        value = 0;
                    }
                    templates[template][color] = value;
                }
            }
        } else {
            // Templates are shared; skip the copy stored in this resource.
            for (int template = 0; template < templateCount; ++template) {
                for (int color = 0; color < 32; ++color) {
                    GameCanvas.readUnsignedShort(stream);
                }
            }
        }
        this.pixelData = new byte[pixelDataSize];
        GameCanvas.readFully(stream, this.pixelData, 0, pixelDataSize);
        int frameCount = GameCanvas.readUnsignedShort(stream);
        // Four bytes per frame: unsigned width and height, then x and y offsets that drawFrame
        // reads as signed.
        this.frameBounds = new byte[frameCount * 4];
        GameCanvas.readFully(stream, this.frameBounds, 0, frameCount * 4);
        this.pixelOffsets = new int[frameCount];
        for (int frame = 0; frame < frameCount; ++frame) {
            this.pixelOffsets[frame] = GameCanvas.readInt(stream);
        }
        // The comparison is by reference, so it matches only when load passed the very texts[238]
        // string.
        if (path == GameCanvas.texts[238]) {
            this.overlayOffsets = new short[frameCount];
            for (int frame = 0; frame < frameCount; ++frame) {
                this.overlayOffsets[frame] = stream.readShort();
            }
            short overlaySize = GameCanvas.readShort(stream);
            this.overlayData = new byte[overlaySize];
            GameCanvas.readFully(stream, this.overlayData, 0, overlaySize);
        }
        stream.close();
        for (int frame = 0; frame < this.pixelOffsets.length; ++frame) {
            // Checks each frame's area against the 2368-entry frameBuffer and logs any frame that
            // exceeds it.
            if ((this.frameBounds[frame * 4] & 255) * (this.frameBounds[frame * 4 + 1] & 255) > 2368) {
                GameCanvas.logException(new StringBuffer().append("frame ").append(frame).append(" size too large").toString());
            }
        }
    }

    /**
     * Builds palettes 0 to 5 from the templates, so it must run after they are loaded. For
     * example, state 1 takes ranges 2-9, 13-17, 21-23 and 24-29 from template 4, range 18-20 from
     * template 0, and the rest from template 19.
     */
    public static final void initStateTables() {
        buildState(0, 19, 0, 0, 0, 0, 0);
        buildState(1, 19, 4, 4, 4, 4, 0);
        buildState(2, 6, 6, 6, 6, 6, 6);
        buildState(3, 22, 22, 22, 22, 22, 22);
        buildState(4, 21, 21, 21, 21, 21, 21);
        buildState(5, 20, 20, 20, 20, 20, 20);
    }

    // Builds a palette by combining color ranges taken from several templates.
    public static final void buildState(int state, int base, int source2, int source24, int source21, int source13, int source18) {
        // Base -3 fills every entry with one fixed colour and makes entry 31 transparent (0); no
        // template is read.
        if (base == -3) {
            for (int color = 0; color < 32; ++color) {
                stateTable[state][color] = -2731;
            }
            stateTable[state][31] = 0;
        } else {
            // Bases -1 and -2 are presets: base template 19, with ranges 2-9, 21-23 and 24-29
            // taken from template 10 or 21, while source13 and source18 stay as passed.
            if (base == -1) {
                base = 19;
                source2 = 10;
                source21 = 10;
                source24 = 10;
            }
            if (base == -2) {
                base = 19;
                source2 = 21;
                source21 = 21;
                source24 = 21;
            }
            System.arraycopy(templates[base], 0, stateTable[state], 0, 2);
            System.arraycopy(templates[source2], 2, stateTable[state], 2, 8);
            // Copies 10-20 from base before the next two copies overwrite 13-17 and 18-20, so only
            // 10-12 keep the base colours; reordering these copies changes the palette.
            System.arraycopy(templates[base], 10, stateTable[state], 10, 3 + 8);
            System.arraycopy(templates[source13], 13, stateTable[state], 13, 5);
            System.arraycopy(templates[source18], 18, stateTable[state], 18, 3);
            System.arraycopy(templates[source21], 21, stateTable[state], 21, 3);
            System.arraycopy(templates[source24], 24, stateTable[state], 24, 6);
            System.arraycopy(templates[base], 30, stateTable[state], 30, 2);
        }
    }

    /**
     * Returns DirectGraphics transform flags: FLIP_HORIZONTAL (8192) for flipX and FLIP_VERTICAL
     * (16384) for flipY. When both are set it returns a 180 degree rotation (2 * 90), which looks
     * the same as the two flips together.
     */
    public static final int flipFlags(boolean flipX, boolean flipY) {
        int flags;
        if (flipX && flipY) {
            flags = 2;
            flags *= 90;
        } else {
            flags = (flipX ? 2048 << 2 : 0) | (flipY ? 2048 << 3 : 0);
        }
        return flags;
    }

    /**
     * Draws the whole image at x,y with anchor 20 (top-left) and the given transform; drawParts
     * sets the clip first, so only the wanted part shows.
     */
    public static final void drawImageFrame(Graphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int reserved) {
        GameCanvas.directGraphics.drawImage(image, x, y, 20, transform);
    }

    /**
     * Picks the path by the sprite's form; paletteState only matters for run-length sprites.
     */
    public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int paletteState) {
        if (this.frameType == 258) {
            this.drawFrame(graphics, x, y, flipX, flipY, frame, paletteState);
        } else {
            this.drawParts(graphics, x, y, flipX, flipY, frame);
        }
    }

    /**
     * Each part's rectangle is trimmed to the image size, and its offset is mirrored when the
     * sprite is flipped. Its flip combines the sprite-wide flip with the part's own flag bits.
     */
    private void drawParts(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame) {
        Image image = imageCache[this.imageIndex];
        short[] parts = this.partLists[frame];
        for (int part = 0; part < parts.length; part += 4) {
            int rectIndex = (parts[part] & 65535) << 2;
            int partFlags = parts[part + 1] & 65535;
            short srcX = this.frameRects[rectIndex];
            short srcY = this.frameRects[rectIndex + 1];
            short srcWidth = this.frameRects[rectIndex + 2];
            short srcHeight = this.frameRects[rectIndex + 3];
            if (srcX + srcWidth > this.width) {
                srcWidth = (short)(this.width - srcX);
            }
            if (srcY + srcHeight > this.height) {
                srcHeight = (short)(this.height - srcY);
            }
            if (srcWidth > 0 && srcHeight > 0) {
                // Part flag bit 1 toggles the X flip and bit 2 toggles the Y flip, on top of the
                // sprite-wide flip.
                boolean partFlipX = flipX ^ ((partFlags & 1) != 0);
                boolean partFlipY = flipY ^ ((partFlags & 2) != 0);
                int drawX = x;
                int drawY = y;
                if (flipX) {
                    drawX -= parts[part + 2];
                } else {
                    drawX += parts[part + 2];
                }
                if (flipY) {
                    drawY -= parts[part + 3];
                } else {
                    drawY += parts[part + 3];
                }
                // A flipped part extends left or up from its anchor, so its top-left corner moves
                // back by its size.
                if (partFlipX) {
                    drawX -= srcWidth;
                }
                if (partFlipY) {
                    drawY -= srcHeight;
                }
                int transform = flipFlags(partFlipX, partFlipY);
                // Parts wholly off the 176x208 screen are skipped; the rest get a clip equal to
                // their on-screen area.
                if (drawX + srcWidth >= 0 && drawX < 176 && drawY + srcHeight >= 0 && drawY < 208) {
                    int clipX = drawX;
                    int clipY = drawY;
                    int clipWidth = srcWidth;
                    int clipHeight = srcHeight;
                    if (clipY < 0) {
                        clipHeight += clipY - 0;
                        clipY = 0;
                    }
                    if (clipY + clipHeight > 208) {
                        clipHeight = 208 - clipY;
                    }
                    if (clipX < 0) {
                        clipWidth += clipX;
                        clipX = 0;
                    }
                    if (clipX + clipWidth > 176) {
                        clipWidth = 176 - clipX;
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
                    // The whole image is drawn shifted so the source rectangle lands at
                    // drawX,drawY; when the part is flipped, the rectangle sits mirrored in the
                    // image. For example, with image width 100, srcX 10 and srcWidth 20, a flipped
                    // part spans 70-90, so imageX is drawX - 70.
                    int imageX = drawX - (partFlipX ? this.width - srcX - srcWidth : srcX);
                    int imageY = drawY - (partFlipY ? this.height - srcY - srcHeight : srcY);
                    if (transform == 0) {
                        graphics.drawImage(image, imageX, imageY, 20);
                    } else {
                        drawImageFrame(graphics, image, srcX, srcY, srcWidth, srcHeight, transform, imageX, imageY, 0);
                    }
                }
            }
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Decodes one run-length frame into frameBuffer with the palette chosen by paletteState. It
     * then blits the frame, scaled if enabled, at its bound offsets and records its offset and
     * centre.
     */
    private void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int paletteState) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        int frameWidth = this.frameBounds[frame * 4] & 255;
        int frameHeight = this.frameBounds[frame * 4 + 1] & 255;
        int offsetX = this.frameBounds[frame * 4 + 2];
        int offsetY = this.frameBounds[frame * 4 + 3];
        // Bit 128 of paletteState requests the overlay; it is cleared so the remaining value
        // indexes stateTable.
        boolean hasOverlay = (paletteState & 128) != 0;
        paletteState &= -129;
        // Clears the buffer first, because transparent runs skip pixels instead of writing them.
        System.arraycopy(blankBuffer, 0, frameBuffer, 0, 2368);
        int pixel = 0;
        int pixelCount = frameWidth * frameHeight;
        System.arraycopy(stateTable[paletteState], 0, palette, 0, 16 + 8 + 8);
        // In these screen states palette entry 11 becomes transparent for this draw only, since
        // palette is a copy of the state table.
        if (GameCanvas.screenState == 2 && GameCanvas.level == 118 || GameCanvas.screenState == 6) {
            palette[11] = 0;
        }
        int dataPos = this.pixelOffsets[frame];
        // Run-length decoding: high bits hold the run length, low bits the palette index.
        while (pixel < pixelCount) {
            int code;
            int runEnd;
            // For example, with runShift 5 and code 67 the run is 1 + (67 >> 5) = 3 pixels of
            // palette index 67 & 31 = 3.
            int runLength = 1 + ((code = this.pixelData[dataPos++] & 255) >> runShift);
            short color;
            if ((color = palette[code & runMask]) != 0) {
                for (runEnd = pixel + runLength; pixel < runEnd; ++pixel) {
                    frameBuffer[pixel] = color;
                }
            } else {
                pixel += runLength;
            }
        }
        // Only sprite index 1, with the flag set and a frame offset other than -1, gets the
        // overlay. It is a big-endian target pixel index followed by 25 palette indices, written
        // as a 5x5 block that steps frameWidth - 5 to reach the next row.
        if (this.spriteIndex == 1 && hasOverlay && this.overlayOffsets[frame] != -1) {
            int overlayPos = this.overlayOffsets[frame];
            int target = GameCanvas.readBigEndianShort(this.overlayData, overlayPos);
            overlayPos += 2;
            for (int row = 0; row < 5; ++row) {
                for (int column = 0; column < 5; ++column) {
                    frameBuffer[target++] = palette[this.overlayData[overlayPos++]];
                }
                target += frameWidth - 5;
            }
        }
        if (GameCanvas.renderingFrame && useScaling && scaleDen != 0) {
            // The scaled size is scaleNum/scaleDen of the frame, at least 4x6. If the area passes
            // 2048, both sides are scaled by 2048/area; for example 40x60 has area 2400 and
            // shrinks to 34x51 = 1734.
            int scaledWidth = frameWidth * scaleNum / scaleDen;
            int scaledHeight = frameHeight * scaleNum / scaleDen;
            if (scaledWidth < 4) {
                scaledWidth = 4;
            }
            if (scaledHeight < 6) {
                scaledHeight = 6;
            }
            int area;
            if ((area = scaledWidth * scaledHeight) > 2048) {
                scaledWidth = scaledWidth * 2048 / area;
                scaledHeight = scaledHeight * 2048 / area;
            }
            GameCanvas.resampleShorts(frameWidth, frameHeight, frameBuffer, scaledWidth, scaledHeight, scaledBuffer);
            offsetX = offsetX * scaleNum / scaleDen;
            offsetY = offsetY * scaleNum / scaleDen;
            frameWidth = scaledWidth;
            frameHeight = scaledHeight;
            // With flipX the offset is mirrored and the frame extends left, so its right edge
            // lands at x - offsetX.
            x += flipX ? -frameWidth - offsetX : offsetX;
            y += offsetY;
            // Off-screen frames return early without updating lastOffsetY and lastCenterX.
            if (x + frameWidth < 0) {
                return;
            }
            if (x >= 176) {
                return;
            }
            if (y + frameHeight < 0) {
                return;
            }
            if (y >= 208) {
                return;
            }
            // Format 4444 is DirectGraphics 16-bit ARGB with 4 bits per channel; passing true lets
            // zero-alpha pixels stay transparent.
            DirectUtils.getDirectGraphics(graphics).drawPixels(scaledBuffer, true, 0, frameWidth, x, y, frameWidth, frameHeight, flipFlags(flipX, flipY), 4444);
        } else {
            x += flipX ? -frameWidth - offsetX : offsetX;
            y += offsetY;
            if (x + frameWidth < 0) {
                return;
            }
            if (x >= 176) {
                return;
            }
            if (y + frameHeight < 0) {
                return;
            }
            if (y >= 208) {
                return;
            }
            DirectUtils.getDirectGraphics(graphics).drawPixels(frameBuffer, true, 0, frameWidth, x, y, frameWidth, frameHeight, flipFlags(flipX, flipY), 4444);
        }
        // Records the possibly scaled offsets; lastCenterX is offsetX plus half the width, not
        // adjusted for flipping.
        lastOffsetY = offsetY;
        lastCenterX = offsetX + (frameWidth >> 1);
    }
}
