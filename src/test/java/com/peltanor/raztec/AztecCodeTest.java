/*
 * Tests that each AztecCode setting survives a round trip, by painting the canvas into an
 * in-memory image and reading it back with ZXing. paint renders onto a BufferedImage and symbol
 * crops the square symbol and its margin from it. decode runs the full Aztec reader on that crop,
 * while detect only reads the mode message, which gives layers, data blocks and whether the symbol
 * is compact. The rune test samples pixels itself and checks the ring with a Reed-Solomon decoder.
 * Only the stderr test changes global state, and it restores that state.
 */
package com.peltanor.raztec;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Paints each symbol as a host would and reads it back with ZXing's Aztec reader.
 */
class AztecCodeTest {

    static BufferedImage paint(AztecCode aztec) {
        // A canvas that was never laid out has width 0 and would give an empty image, so it gets a
        // 1000x1000 area; a size set earlier is kept.
        if (aztec.getWidth() == 0) aztec.setSize(1000, 1000);
        BufferedImage image = new BufferedImage(aztec.getWidth(), aztec.getHeight(), BufferedImage.TYPE_INT_RGB);
        aztec.paint(image.getGraphics());
        return image;
    }

    /** The painted symbol with its margin, cropped from the canvas. */
    static BinaryBitmap symbol(AztecCode aztec) {
        BufferedImage image = paint(aztec);
        // getCurrentX is where the last module column starts, so adding one module and a trailing
        // margin gives the right edge. For example, 31 modules of 4 pixels with margin m give m +
        // 120 + 4 + m. The crop starts at (0,0), so it assumes a square symbol placed after the
        // leading margin.
        int side = aztec.getCurrentX() + (int) aztec.getModuleSize() + aztec.getMargin();
        int[] pixels = image.getRGB(0, 0, side, side, null, 0, side);
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, pixels)));
    }

    static String decode(AztecCode aztec) throws Exception {
        // PURE_BARCODE tells the reader that the image holds only the symbol, which the crop makes
        // true.
        return new AztecReader().decode(symbol(aztec), Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    static AztecDetectorResult detect(AztecCode aztec) throws Exception {
        // false asks the detector not to look for a mirrored symbol.
        return new Detector(symbol(aztec).getBlackMatrix()).detect(false);
    }

    static AztecCode code(String text) {
        AztecCode aztec = new AztecCode();
        aztec.setCode(text);
        return aztec;
    }

    static AztecCode tildes(String text) {
        AztecCode aztec = code(text);
        aztec.setProcessTilde(true);
        return aztec;
    }

    @Test
    void encodesTextInAllCharacterSets() throws Exception {
        // The text mixes upper and lower case, digits, punctuation, CR LF and symbols such as @
        // and #, so the encoder must shift between every Aztec character set.
        String text = "Hello World, it's 12:45 on 2026-12-24!\r\n@home #{tag}";
        assertEquals(text, decode(code(text)));
    }

    @Test
    void encodesRawBytes() throws Exception {
        AztecCode aztec = new AztecCode();
        aztec.setCode(new int[] {0, 65, 200, 10, 97, 49, 50, 255});
        // Each int is written as one byte, and the reader returns bytes as ISO-8859-1, so 200
        // comes back as È and 255 as ÿ.
        assertEquals("\0A\u00c8\na12\u00ff", decode(aztec));
    }

    @Test
    void encodesBinaryRunsOfShortAndLongLength() throws Exception {
        // One run is short enough for the short binary-shift length field and the other is longer
        // than 31 bytes, so both length forms are tested.
        for (String text : new String[] {"Hello", "a binary run of more than thirty-one bytes"}) {
            AztecCode aztec = code(text);
            aztec.setEncoding(AztecCode.ENC_BINARY);
            assertEquals(text, decode(aztec));
        }
    }

    @Test
    void processesTildes() throws Exception {
        // ECI 25 switches to UTF-16BE, so the bytes 0 and 'E' read as one 'E'.
        assertEquals("A~BC\u001dDE", decode(tildes("A~~B~d067~fD~e000025~d000E")));
    }

    @Test
    void writesEachCharacterAsOneByte() throws Exception {
        // é is U+00E9, so written as a single byte it decodes back unchanged under ISO-8859-1.
        assertEquals("caf\u00e9", decode(code("caf\u00e9")));
        assertEquals("A\u00c8", decode(tildes("A~d200")));
        assertEquals("\u00ffAB", decode(code("\u00ffAB")));
        AztecCode binary = code("caf\u00e9");
        binary.setEncoding(AztecCode.ENC_BINARY);
        assertEquals("caf\u00e9", decode(binary));
    }

    @Test
    void processesEciAtEndOfText() throws Exception {
        // An ECI with no data after it must not break the symbol or add characters.
        assertEquals("ABC", decode(tildes("ABC~e000026")));
    }

    @Test
    void writesStructuredAppendHeader() throws Exception {
        // Ids ending in the upper, digit and lower sets.
        for (String id : new String[] {"FILE", "Ab1", "1xY"}) {
            AztecCode aztec = code("DATA");
            aztec.setStructuredAppend(true);
            aztec.setFileId(id);
            aztec.setStructuredAppendIndex(2);
            aztec.setStructuredAppendCounter(3);
            // The reader puts the header before the data: the id between spaces, then B and C for
            // index 2 of 3.
            assertEquals(" " + id + " BCDATA", decode(aztec));
        }
    }

    @Test
    void setsReaderInitializationInModeMessage() throws Exception {
        AztecCode aztec = code("INIT");
        int plain = detect(aztec).getNbDatablocks();
        aztec.setReaderInitilization(true);
        // The flag is expected to show up only as 32 added to the data block count from the mode
        // message.
        assertEquals(plain + 32, detect(aztec).getNbDatablocks());
    }

    @Test
    void drawsRuneModeMessage() throws Exception {
        AztecCode aztec = new AztecCode();
        aztec.setRune(0xA7);
        aztec.setMargin(10);
        BufferedImage image = paint(aztec);
        // Ring of radius 5 around the centre, clockwise from the top left: 7 cells a side.
        int[][] cells = new int[28][];
        for (int c = 0; c < 7; c++) {
            cells[c] = new int[] {c - 3, -5};
            cells[7 + c] = new int[] {5, c - 3};
            cells[14 + c] = new int[] {3 - c, 5};
            cells[21 + c] = new int[] {-5, 3 - c};
        }
        int[] words = new int[7];
        for (int b = 0; b < 28; b++) {
            // The sampling uses 4 pixels per module after the 10-pixel margin, so cell (-5,-5) is
            // sampled at x = 10 + 1*4 = 14.
            int x = 10 + (cells[b][0] + 6) * 4, y = 10 + (cells[b][1] + 6) * 4;
            int dark = image.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
            // Bits are taken clockwise and most significant first, four per word, so the 28 cells
            // fill 7 words.
            words[b / 4] = words[b / 4] * 2 + dark;
        }
        // The rune mode message is stored with each 4-bit word XORed with 10, so this undoes that
        // before the check.
        for (int w = 0; w < 7; w++) words[w] ^= 10;
        // Of the 7 words, 5 are check words. A return of 0 means no word needed correcting.
        assertEquals(0, new ReedSolomonDecoder(GenericGF.AZTEC_PARAM).decodeWithECCount(words, 5));
        // The two data words are the high and low nibbles of the rune, so 0xA7 = 10*16 + 7.
        assertEquals(0xA7, words[0] * 16 + words[1]);
    }

    @Test
    void sizesSymbolForErrorCorrectionLevel() throws Exception {
        String text = "ERROR CORRECTION";
        AztecCode low = code(text);
        AztecCode high = code(text);
        high.setErrorCorrectionLevel(80);
        assertEquals(text, decode(high));
        // More correction capacity for the same text has to need more layers.
        assertTrue(detect(high).getNbLayers() > detect(low).getNbLayers());
    }

    @Test
    void keepsPreferredConfigurationWithoutAutoConfiguration() throws Exception {
        AztecCode aztec = code("A");
        aztec.setAutoConfigurate(false);
        aztec.setPreferredConfiguration(AztecCode.CONFIGURATION_31X31);
        assertEquals("A", decode(aztec));
        // With auto-configuration off, the 31x31 size is kept even though "A" fits a smaller one,
        // so the last column starts 30 modules of 4 pixels past the margin.
        assertEquals(aztec.getMargin() + 30 * 4, aztec.getCurrentX());
    }

    @Test
    void searchesFirstRowOfRequestedType() throws Exception {
        AztecCode full = code("Hello");
        full.setConfigurationType(AztecCode.CONFIGURATION_FULL);
        AztecDetectorResult fullResult = detect(full);
        assertFalse(fullResult.isCompact());
        assertEquals(1, fullResult.getNbLayers());

        AztecCode compact = code("Hello");
        compact.setConfigurationType(AztecCode.CONFIGURATION_COMPACT);
        compact.setPreferredConfiguration(AztecCode.CONFIGURATION_23X23);
        AztecDetectorResult compactResult = detect(compact);
        assertTrue(compactResult.isCompact());
        // A compact symbol with 3 layers is the 23x23 size, so the preferred row is kept within
        // the requested type.
        assertEquals(3, compactResult.getNbLayers());
    }

    @Test
    void searchesFromRowZeroWhenPreferredIsNegative() throws Exception {
        String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMN";
        AztecCode aztec = code(text);
        // A negative preferred configuration must still find a size that fits 40 letters.
        aztec.setPreferredConfiguration(-1);
        assertEquals(text, decode(aztec));
    }

    @Test
    void paintsModuleSizeMarginAndColours() {
        AztecCode aztec = code("COLOURS");
        aztec.setModuleSize(3);
        aztec.setMargin(10);
        aztec.setbarColor(Color.red);
        aztec.setbackColor(Color.blue);
        BufferedImage image = paint(aztec);
        // 15x15 symbol: the black centre module spans pixels 31 to 33, with white rings beside it.
        int centre = 10 + 7 * 3;
        // The corner pixel is inside the 10-pixel margin, so it shows the background colour.
        assertEquals(Color.blue.getRGB(), image.getRGB(0, 0));
        assertEquals(Color.blue.getRGB(), image.getRGB(centre - 1, centre));
        assertEquals(Color.red.getRGB(), image.getRGB(centre, centre));
        assertEquals(Color.red.getRGB(), image.getRGB(centre + 2, centre + 2));
        assertEquals(Color.blue.getRGB(), image.getRGB(centre + 3, centre));
    }

    @Test
    void redrawsCachedImageOnRequestOrResize() throws Exception {
        // A displayable canvas paints into an offscreen image; headless, the test hands one in.
        AztecCode aztec = new AztecCode() {
            public Image createImage(int width, int height) {
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
        };
        aztec.setCode("ONE");
        assertEquals("ONE", decode(aztec));
        aztec.setCode("TWO");
        // The offscreen image is cached, so changing the code alone still paints ONE.
        assertEquals("ONE", decode(aztec));
        aztec.setRedraw(true);
        assertEquals("TWO", decode(aztec));
        aztec.setCode("THREE");
        // A new size has to rebuild the cached image, so THREE appears with no redraw request.
        aztec.setSize(900, 900);
        assertEquals("THREE", decode(aztec));
    }

    @Test
    void reportsTextThatDoesNotFitChosenConfiguration() {
        AztecCode aztec = code("THIS TEXT IS FAR TOO LONG FOR THE SMALLEST SYMBOL");
        // With auto-configuration off, the text has to fit the default configuration, and it is
        // too long for that.
        aztec.setAutoConfigurate(false);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, so the message is in the buffer as soon as
        // paint returns.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            paint(aztec);
        } finally {
            // Restoring standard error in finally keeps later tests writing to the real stream
            // even if paint throws.
            System.setErr(err);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("Still "), out.toString(StandardCharsets.UTF_8));
    }
}
