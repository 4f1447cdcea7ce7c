package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    private static int baseTick;
    public static GameScreen aboutScreen;
    public static GameScreen current;
    public static GameScreen gridSprite;
    public static GameScreen activeView;
    private Vector frames;
    public GameScreen parent2;
    public int direction;
    public Object[] items;
    public static final String[] labels;
    public static short[] frameData;

    public void addFrame(int n, int[] nArray, int n2, int n3, int n4) {
        GameScreen gameScreen = new GameScreen(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        switch (n2) {
            case 0: {
                // Cells are numbered row by row on a 5-wide grid: cell 12 is column 2, row 2.
                gridSprite.spawnParticles(1, GameScreen.gridSprite.centerXOf(n % 5), GameScreen.gridSprite.centerYOf(n / 5), -256);
                break;
            }
            case 3: {
                // Particles for kind 3 are spawned only when no frame is queued yet.
                if (this.frames.isEmpty()) {
                    for (int i = 0; i < nArray.length; ++i) {
                        GameScreen.gridSprite.spawnParticles(1, GameScreen.gridSprite.centerXOf(nArray[i] % 5), GameScreen.gridSprite.centerYOf(nArray[i] / 5), 0);
                    }
                    break;
                }
                break;
            }
        }
        gameScreen.setSlot(0, (Object)nArray);
        ((int[])gameScreen.getItem((int)7))[0] = n2;
        ((long[])gameScreen.getItem((int)8))[0] = 0L;
        ((long[])gameScreen.getItem((int)1))[0] = 0L;
        ((boolean[])gameScreen.getItem((int)5))[0] = true;
        ((boolean[])gameScreen.getItem((int)6))[0] = true;
        ((int[])gameScreen.getItem((int)9))[0] = n3;
        ((int[])gameScreen.getItem((int)10))[0] = n4;
        // For kind 2 the last cell of the path becomes the reference cell, overriding n.
        if (n2 == 2) {
            n = nArray[nArray.length - 1];
        }
        switch (n2) {
            case 3: {
                ((boolean[])gameScreen.getItem((int)6))[0] = true;
                ((int[])gameScreen.getItem((int)2))[0] = 0;
                break;
            }
            case 4: {
                ((int[])gameScreen.getItem((int)2))[0] = 0;
                break;
            }
            default: {
                // If n occurs more than once, the last match wins; if it is absent, slots 2 to 4
                // stay at their initial values.
                for (int i = 0; i < nArray.length; ++i) {
                    if (nArray[i] != n) continue;
                    ((int[])gameScreen.getItem((int)2))[0] = i;
                    ((int[])gameScreen.getItem((int)4))[0] = i;
                    ((int[])gameScreen.getItem((int)3))[0] = i;
                }
            }
        }
        this.frames.addElement(gameScreen);
    }

    public int paintFrame(Graphics graphics, int n, int n2, int n3, int n4) {
        int n5 = 0;
        short[] sArray = frameData;
        // -1 means the caller gave no top frame, so the frame being drawn is used; the recursion
        // into a base frame passes it on unchanged.
        if (n2 == -1) {
            n2 = n;
        }
        int[] nArray = this.getHeader();
        // Each frame record is 7 shorts; slot 4 is a base frame drawn first, slot 5 the part
        // offset and slot 6 the part count.
        int n6 = nArray[2] + n * 7;
        short s = sArray[n6 + 4];
        if (s != -1) {
            // The base frame is painted before this frame's own parts, so its parts lie
            // underneath.
            n5 |= this.paintFrame(graphics, s, n2, n3, n4);
        }
        int n7 = sArray[n6 + 5];
        int n8 = sArray[n6 + 6];
        GameScreen[] gameScreenArray = (GameScreen[])this.getItem(3);
        String[] stringArray = (String[])this.getItem(1);
        int n9 = nArray[0];
        for (int i = 0; i < n8; ++i) {
            int n10 = n7 + i * 4;
            short s2 = sArray[n10 + 3];
            int n11 = n9 + sArray[n10 + 0] * 5;
            short s3 = sArray[n11 + 1];
            short s4 = sArray[n11 + 2];
            short s5 = sArray[n11 + 3];
            short s6 = sArray[n11 + 4];
            GameScreen gameScreen = gameScreenArray[sArray[n11 + 0]];
            // A missing image is built from its name on first use; a failed build leaves the slot
            // null so it is tried again next time.
            if (gameScreen == null && stringArray != null) {
                int n12 = ((int[])this.getItem(2))[sArray[n11 + 0]];
                try {
                    gameScreen = gameScreenArray[sArray[n11 + 0]] = new GameScreen(stringArray[sArray[n11 + 0]], n12);
                }
                catch (Exception exception) {}
            }
            // Bit 1 reports that at least one part was drawn; bit 2 reports a part whose image was
            // unavailable. The bits are OR-ed over the base frames too.
            n5 = gameScreen != null ? (n5 |= 1) : (n5 |= 2);
            int n13 = sArray[n10 + 1] + n3;
            int n14 = sArray[n10 + 2] + n4;
            // With a null Graphics the call only checks and loads images, returning the status
            // bits.
            if (graphics == null || gameScreen == null) continue;
            graphics.drawRegion((Image)gameScreen.getItem((int)0), s3, s4, s5, s6, s2, n13, n14, 20);
        }
        return n5;
    }

    public static GameScreen load(String string, String string2, int[] nArray, int[] nArray2, boolean bl, boolean bl2) {
        GameScreen gameScreen = null;
        try {
            int n3 = 0;
            // An empty list means zero images and a null image array; otherwise there is one image
            // per comma plus one.
            if (string2.length() != 0) {
                n3 = 1;
                int n = -1;
                while ((n = string2.indexOf(44, n + 1)) != -1) {
                    ++n3;
                }
            }
            GameScreen[] gameScreenArray = n3 == 0 ? null : new GameScreen[n3];
            String[] stringArray = bl2 | bl ? new String[n3] : null;
            int n2 = 0;
            for (int i = 0; i < n3; ++i) {
                String string3;
                int n4 = string2.indexOf(44, n2);
                if (n4 == -1) {
                    n4 = string2.length();
                }
                string3 = string2.substring(n2, n4).trim();
                n2 = n4 + 1;
                if (stringArray != null) {
                    stringArray[i] = string3;
                }
                // With bl set, images are not created here; paintFrame creates them on first use
                // from the kept names.
                if (bl) continue;
                try {
                    System.gc();
                    gameScreenArray[i] = new GameScreen(string3, 255);
                }
                catch (Exception exception) {}
            }
            InputStream inputStream = string.getClass().getResourceAsStream(string);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            try {
                // The first value is a format word whose 2-bit fields give the width code used for
                // each later field.
                short s3 = GameScreen.readValue(dataInputStream, 1);
                GameScreen.readValue(dataInputStream, 0);
                int[] nArray3 = n3 == 0 ? null : new int[n3];
                int n13 = s3 >>> 4 & 3;
                int n14 = s3 >>> 6 & 3;
                int n15 = s3 >>> 0 & 3;
                short s5 = GameScreen.readValue(dataInputStream, n15);
                short s6 = GameScreen.readValue(dataInputStream, n14);
                int n7 = dataInputStream.readUnsignedShort();
                int n4 = baseTick;
                short[] sArray = frameData;
                int n16 = baseTick;
                int n11 = s3 >>> 2 & 3;
                // image regions: image index, x, y, width, height
                for (int i = 0; i < s5; ++i) {
                    sArray[n16++] = GameScreen.readValue(dataInputStream, 0);
                    sArray[n16++] = GameScreen.readValue(dataInputStream, n11);
                    sArray[n16++] = GameScreen.readValue(dataInputStream, n11);
                    sArray[n16++] = GameScreen.readValue(dataInputStream, n13);
                    sArray[n16++] = GameScreen.readValue(dataInputStream, n13);
                }
                int n10 = s3 >>> 12 & 3;
                // Part data begins right after the 7-short frame records, so with 3 frames
                // starting at offset 100 the first part lands at 121.
                int n17 = n16 + 7 * s6;
                int n9 = s3 >>> 8 & 3;
                int n18 = n16;
                int n8 = s3 >>> 14 & 3;
                int n12 = s3 >>> 10 & 3;
                // frames: four values, base frame, part offset, part count
                for (int i = 0; i < s6; ++i) {
                    short s4 = GameScreen.readValue(dataInputStream, n10);
                    sArray[n18++] = GameScreen.readValue(dataInputStream, n9);
                    sArray[n18++] = GameScreen.readValue(dataInputStream, n9);
                    sArray[n18++] = GameScreen.readValue(dataInputStream, n12);
                    sArray[n18++] = GameScreen.readValue(dataInputStream, n12);
                    sArray[n18++] = GameScreen.readValue(dataInputStream, n14);
                    sArray[n18++] = (short)n17;
                    sArray[n18++] = s4;
                    // parts: region index, x, y, transform
                    for (int j = 0; j < s4; ++j) {
                        // The stored value is the region index; n19 points at that region's image
                        // index, so the part's flag bits are OR-ed into the flags of the image it
                        // uses.
                        int n19 = n4 + (sArray[n17++] = GameScreen.readValue(dataInputStream, n15)) * 5 + 0;
                        sArray[n17++] = GameScreen.readValue(dataInputStream, n8);
                        sArray[n17++] = GameScreen.readValue(dataInputStream, n8);
                        short s9 = GameScreen.readValue(dataInputStream, 0);
                        short s = sArray[n19];
                        if (nArray3 != null) {
                            nArray3[s] = nArray3[s] | s9;
                        }
                        sArray[n17++] = (short)GameScreen.mapFlagToIndex(s9);
                    }
                }
                // sequences: step offset and step count, then three values per step
                int n20 = n17 + 2 * n7;
                int n21 = n17;
                for (int i = 0; i < n7; ++i) {
                    short s = GameScreen.readValue(dataInputStream, 1);
                    sArray[n21++] = (short)n20;
                    sArray[n21++] = s;
                    for (int j = 0; j < s; ++j) {
                        sArray[n20++] = GameScreen.readValue(dataInputStream, n14);
                        sArray[n20++] = GameScreen.readValue(dataInputStream, 1);
                        sArray[n20++] = (short)GameScreen.mapFlagToIndex(GameScreen.readValue(dataInputStream, 0));
                    }
                }
                // Per-image flags are kept only when images are loaded lazily or names are kept;
                // otherwise they are dropped.
                if (!bl2 && !bl) {
                    nArray3 = null;
                }
                // Header layout read back by paintFrame: region start, region count, frame start,
                // frame count, sequence start, sequence count.
                gameScreen = new GameScreen(new int[]{n4, s5, n16, s6, n17, n7}, stringArray, nArray3, gameScreenArray);
                // Each load appends to the shared frameData after the previous one, so baseTick
                // must move past the last step written or the next load would overwrite this one.
                baseTick = n20;
            }
            catch (Throwable throwable) {
                dataInputStream.close();
                throw throwable;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return gameScreen;
    }

    public int drawText(Graphics graphics, char[] cArray, int n, int n2, int n3, int n4, int n5) {
        boolean bl = (n5 & 0x80) != 0;
        boolean bl2 = (n5 & 0x100) != 0;
        int n10 = 0;
        int n11 = 0;
        Object[] objectArray = (Object[])this.items[0];
        int[] nArray = (int[])objectArray[0];
        int n13 = nArray[3];
        int n12 = nArray[4];
        String string = (String)objectArray[1];
        int n15 = 0;
        byte[] byArray = (byte[])objectArray[2];
        int n14 = 0;
        // Bits 0x80 (underline) and 0x100 (shadowed underline) are cleared here so the measuring
        // calls below see only alignment bits.
        n5 &= 0xFFFFFE7F;
        int n18 = 0;
        int n19 = 0;
        Image image = (Image)objectArray[4];
        int n16 = 0;
        int n17 = 0;
        if (graphics != null) {
            n15 = graphics.getClipX();
            n16 = graphics.getClipY();
            n17 = graphics.getClipWidth();
            n11 = graphics.getClipHeight();
            n10 = nArray[0];
            n18 = nArray[1];
            n14 = image.getWidth() / n10;
            // 32 aligns the text bottom to n4 by lifting it one glyph height; 64 lifts it by the
            // header's value at index 2.
            switch (n5 & 0x70) {
                case 32: {
                    n4 -= n18;
                    break;
                }
                case 64: {
                    n4 -= ((int[])((Object[])this.items[0])[0])[2];
                }
            }
            int n20 = 2;
            // 1 centres on n3 and 8 right-aligns, both using the width measured by a null-Graphics
            // pass over the same characters.
            switch (n5 & 0xD) {
                case 1: {
                    n20 = 1;
                    n3 -= n20 * this.drawText(null, cArray, n, n2, n3, n4, n5) / 2;
                    break;
                }
                case 8: {
                    n3 -= n20 * this.drawText(null, cArray, n, n2, n3, n4, n5) / 2;
                }
            }
        }
        int n21 = n + n2;
        for (; n < n21; ++n) {
            int n9 = string.indexOf(cArray[n], 0);
            // Characters not in the glyph string, and glyphs of width 0, advance by the default
            // width from the header without being drawn.
            int n8 = n9 >= 0 ? byArray[n9] & 0xFF : n12;
            if (n8 != 0) {
                if (graphics != null) {
                    // The caller's clip is restored before every glyph and narrowed to one glyph
                    // cell, then the whole sheet is drawn offset so only that cell shows.
                    graphics.setClip(n15, n16, n17, n11);
                    int n7 = n3 + n19;
                    graphics.clipRect(n7, n4, n8, n18);
                    // Glyph n9 sits at column n9 mod glyphs-per-row and row n9 div glyphs-per-row
                    // of the sheet.
                    graphics.drawImage(image, n7 - n9 % n14 * n10, n4 - n9 / n14 * n18, 20);
                }
            } else {
                n8 = n12;
            }
            n19 += n8 + n13;
        }
        if (graphics != null) {
            graphics.setClip(n15, n16, n17, n11);
            if (bl) {
                int n7 = graphics.getColor();
                if (bl2) {
                    // The shadow line uses the inverted RGB of the current colour, one pixel down
                    // and right, and the colour is then restored.
                    graphics.setColor(n7 ^ 0xFFFFFF);
                    graphics.fillRect(n3 + 1, n4 + n18 + 1, n19, 1);
                    graphics.setColor(n7);
                }
                graphics.fillRect(n3, n4 + n18, n19, 1);
            }
        }
        // The return value is the total advance in pixels, tracking included after every
        // character.
        return n19;
    }

}
