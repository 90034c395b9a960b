package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite: frame animation and sub-rectangle drawing on top of TextSprite.
// Frames come either from a regular grid of cells in the images or from
// a table of source rects in the asset data.
public class Sprite extends TextSprite {

    /**
     * One slot shared by all sprites, so paintSprite calls must not nest.
     */
    public static int[] savedClip = new int[4];  // clip saved around paintSprite()
    private int[] frameTable;   // pairs of (duration, frame)
    private int frameFlags;
    private int animTimer;
    private int frameIndex;     // position in frameTable
    public Image[] frames;
    public int[] frameWidths;   // per image: width, cumulative frame count
    public int totalFrames;
    public int currentFrame;
    public int indexTableOffset;

    public Sprite(Image image, int x, int y) {
        super(x, y);
        Image[] imgArray = new Image[1];
        imgArray[0] = image;
        initFrames(imgArray, -1, false);
    }

    private final void initFrames(Image[] images, int indexTableOffset, boolean unused) {
        this.indexTableOffset = indexTableOffset;
        if (images != null && !unused) {
            setFrames(images);
        }

        frameFlags = 1; // default flags
    }

    public final void resetAnimation() {
        animTimer = 0;
        frameIndex = 0;
    }

    /**
     * animTimer is not reset when moving on, so each duration is a time since the sequence start,
     * not a per-frame length. At the last pair the frame holds, unless flag 2 restarts the
     * sequence.
     */
    public final void advanceFrame(int dt) {
        int duration = frameTable[frameIndex];
        if (animTimer >= duration) {
            if (frameTable.length - frameIndex == 2) {
                if ((frameFlags & 2) != 0) {
                    resetAnimation();  // loop: end of sequence, restart
                }
                return;
            } else {
                frameIndex += 2;
                animTimer += dt;
            }
        } else {
            animTimer += dt;
        }
    }

    /**
     * frameWidths holds, per image, its width and the running frame count, or -1 outside grid
     * mode. E.g. 16x16 cells in images 64x32 and 32x16 give counts 8 and 10.
     */
    public final void setFrames(Image[] images) {
        int count = images.length;
        frameWidths = new int[2 * count];
        boolean gridMode = true;   // frames laid out as a grid of cells
        boolean isIndexed = false; // frame rects come from the asset table

        if (indexTableOffset != -1) {
            byte[] data = Assets.getMemoryBufferCopy();
            // byte[4]: bit 0 = grid of cells, bit 2 = rect table
            byte flags = data[indexTableOffset + 4];
            gridMode = (flags & 1) != 0;
            isIndexed = (flags & 4) != 0;
        }

        totalFrames = 0; // total frame count across all sub-images

        for (int i = 0; i < count; i++) {
            Image img = images[i];
            int imgW = img.getWidth();
            int imgH = img.getHeight();

            if (gridMode && !isIndexed) {
                // grid: frame count = grid columns x grid rows
                int cols = imgW / super.width;  // super.width = sprite cell width
                int rows = imgH / super.height;  // super.height = sprite cell height
                int frameCount = cols * rows;
                totalFrames += frameCount;
                frameWidths[2 * i + 1] = totalFrames; // cumulative frame offset
            } else {
                frameWidths[2 * i + 1] = -1;
            }
            frameWidths[2 * i] = imgW; // sub-image width
        }

        // rect table: total frame count comes from asset data byte[3]
        if (isIndexed) {
            // In rect-table mode the total comes from asset byte 3 instead of the images.
            totalFrames = Assets.getMemoryBufferCopy()[indexTableOffset + 3];
        }

        this.frames = images;
    }

    public final void paintSprite(Graphics g) {
        if (!super.visible) return;

        // visibility culling — translateX/Y are negative when camera scrolls right/down
        int camX = -g.getTranslateX();
        int camY = -g.getTranslateY();
        int screenW = Assets.getScreenWidth();
        int screenH = Assets.getScreenHeight();
        if (super.x + super.width < camX || super.y + super.height < camY ||
            super.x >= camX + screenW || super.y >= camY + screenH) {
            return;
        }

        if (frames == null) { TextRenderer.applyClip(g, savedClip); return; }

        // animation advance (only for sprites with frame table)
        if (frameTable != null) {
            // The frame drawn is the one current before this frame's advance.
            currentFrame = frameTable[frameIndex + 1];
            if ((frameFlags & 0x80) != 0) {
                advanceFrame(Assets.frameDelta); // bit 7: animate flag
            }
        }

        int frame = currentFrame;
        int subIdx = 0;  // which sub-image

        // determine sub-image and frame-local index
        byte[] buf;
        boolean gridMode = true;

        if (indexTableOffset != -1) {
            buf = Assets.getMemoryBufferCopy();
            int subCount = buf[indexTableOffset + 2];          // byte[2]: number of rect entries
            byte flags = buf[indexTableOffset + 4];
            gridMode = (flags & 1) != 0;                       // bit 0: grid flag

            // In grid mode the frame is remapped through a byte table and drawing always uses the
            // first image. In rect mode the entries take 7 bytes each from byte 5, and the frame
            // map follows them with 2 bytes per frame.
            if (gridMode) {
                // grid: frame maps to a cell of the first sub-image
                frame = buf[indexTableOffset + 5 + 2 * frame];
            } else {
                // rect table: frame → rect index → sub-image index
                int rectIdx = buf[indexTableOffset + 5 + 7 * subCount + 2 * frame];
                subIdx = buf[indexTableOffset + 5 + 7 * rectIdx];
                frame = rectIdx;
            }
        } else {
            // no index table: enumerate sub-images to find frame
            int cumulative = 0;  // cumulative frame offset for current sub-image
            // Without an index table setFrames always uses grid mode, so every running count is
            // set. frame must be below totalFrames. E.g. with counts 8 and 10, frame 9 is image 1,
            // local frame 1.
            while (frame >= frameWidths[2 * subIdx + 1]) {  // +1 = cumulative frame offset
                cumulative = frameWidths[2 * subIdx + 1];
                subIdx++;
            }

            frame -= cumulative;
        }

        // setup clipping — save current clip and clip to the sprite bounds
        TextRenderer.getClip(g, savedClip);
        TextRenderer.intersectClip(g, super.x, super.y, super.width, super.height);
        int imgW = frameWidths[2 * subIdx]; // active sub-image width
        int srcX, srcY;                      // source rect top-left in sheet
        int srcW, srcH;                      // source rect dimensions
        int srcOffX, srcOffY;                // source rect offset within cell

        if (gridMode) {
            // grid: frame = row-major cell index
            srcX = frame * super.width % imgW;
            srcY = frame * super.width / imgW * super.height;
            srcW = super.width;     // cell width
            srcH = super.height;    // cell height
            srcOffX = 0;
            srcOffY = 0;
        } else {
            // rect table: look up source rect from asset data
            // Entry layout: [subIdx, srcX, srcY, srcW, srcH, offX, offY] = 7 bytes
            buf = Assets.getMemoryBufferCopy();
            int entryOffset = indexTableOffset + 5 + 7 * frame;  // byte[5+7*frame]
            // Masking reads the bytes as 0..255.
            srcX = 255 & buf[entryOffset + 1];
            srcY = 255 & buf[entryOffset + 2];
            srcW = 255 & buf[entryOffset + 3];
            srcH = 255 & buf[entryOffset + 4];
            srcOffX = 255 & buf[entryOffset + 5];
            srcOffY = 255 & buf[entryOffset + 6];
        }

        // apply source clipping (crop to frame bounds)
        TextRenderer.intersectClip(g, super.x + srcOffX, super.y + srcOffY, srcW, srcH);

        // apply screen-level clipping
        TextRenderer.intersectClip(g, camX, camY, screenW, screenH);

        // Shifting by the source origin lands the rect at (x + offX, y + offY). Anchor 20 is TOP |
        // LEFT.
        g.drawImage(frames[subIdx], (super.x - srcX + srcOffX), (super.y - srcY + srcOffY), 20);

        // restore clip
        TextRenderer.applyClip(g, savedClip);
    }
}
