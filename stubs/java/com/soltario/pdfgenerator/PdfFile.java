// Part of the stand-in for the PDF generator library (see CreatePdf): writes the bytes of a PDF
// file by hand: pages of text in the standard fonts Helvetica and Helvetica-Bold (WinAnsi
// encoding), filled and stroked rectangles, and RGB images with an optional alpha mask.
// Coordinates given to it are in points from the top left corner of the page.
package com.soltario.pdfgenerator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

final class PdfFile {

    private static final Charset WIN_ANSI = Charset.isSupported("windows-1252")
            ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;

    /** Advance widths (1/1000 em) of the characters 32..126 in Helvetica and Helvetica-Bold. */
    private static final int[] HELVETICA = {
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
            1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
            333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
    private static final int[] HELVETICA_BOLD = {
            278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611,
            975, 722, 722, 722, 722, 667, 611, 778, 722, 278, 556, 722, 611, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278, 333, 584, 556,
            333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611,
            611, 611, 389, 556, 333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584};
    /** Widths of every WinAnsi byte: [0] regular, [1] bold. */
    private static final int[][] BYTE_WIDTHS = {byteWidths(HELVETICA), byteWidths(HELVETICA_BOLD)};

    private final float width;
    private final float height;
    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<PngImage> images = new ArrayList<>();
    private StringBuilder page;

    PdfFile(float width, float height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    void newPage() {
        page = new StringBuilder();
        pages.add(page);
    }

    /** Width in points of text set in the given font and size. */
    static float textWidth(String text, boolean bold, float size) {
        int total = 0;
        for (byte b : text.getBytes(WIN_ANSI)) {
            total += BYTE_WIDTHS[bold ? 1 : 0][b & 0xff];
        }
        return total * size / 1000f;
    }

    void text(float x, float baseline, String text, boolean bold, float size) {
        page.append("BT /").append(bold ? "F2 " : "F1 ").append(num(size)).append(" Tf ")
                .append(num(x)).append(' ').append(num(height - baseline)).append(" Td (");
        for (byte b : text.getBytes(WIN_ANSI)) {
            int c = b & 0xff;
            if (c == '(' || c == ')' || c == '\\') {
                page.append('\\').append((char) c);
            } else if (c < 32 || c > 126) {
                page.append('\\').append(Integer.toOctalString(c | 0x200).substring(1));
            } else {
                page.append((char) c);
            }
        }
        page.append(") Tj ET\n");
    }

    void fillRect(float x, float top, float w, float h, int rgb) {
        page.append(num(((rgb >> 16) & 0xff) / 255f)).append(' ').append(num(((rgb >> 8) & 0xff) / 255f))
                .append(' ').append(num((rgb & 0xff) / 255f)).append(" rg ")
                .append(rect(x, top, w, h)).append(" re f 0 g\n");
    }

    void strokeRect(float x, float top, float w, float h) {
        page.append("0.75 w 0 G ").append(rect(x, top, w, h)).append(" re S\n");
    }

    /** Draws the image scaled into the given box. */
    void image(PngImage image, float x, float top, float w, float h) {
        int index = images.indexOf(image);
        if (index < 0) {
            images.add(image);
            index = images.size() - 1;
        }
        page.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ')
                .append(num(x)).append(' ').append(num(height - top - h)).append(" cm /Im")
                .append(index).append(" Do Q\n");
    }

    byte[] toBytes() {
        // Objects: 1 catalog, 2 page tree, 3 and 4 fonts, then the images (each followed by its
        // alpha mask, if any), then every page followed by its content stream.
        int next = 5;
        int[] imageIds = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageIds[i] = next;
            next += images.get(i).alpha != null ? 2 : 1;
        }
        int firstPage = next;
        int objectCount = firstPage + 2 * pages.size();

        Writer out = new Writer(objectCount);
        out.ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + 2 * i).append(" 0 R ");
        }
        StringBuilder xObjects = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            xObjects.append("/Im").append(i).append(' ').append(imageIds[i]).append(" 0 R ");
        }
        out.object(1, "<< /Type /Catalog /Pages 2 0 R >>", null);
        out.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size()
                + " /MediaBox [0 0 " + num(width) + " " + num(height) + "]"
                + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >>"
                + (images.isEmpty() ? "" : " /XObject << " + xObjects + ">>") + " >> >>", null);
        out.object(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>", null);
        out.object(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>", null);
        for (int i = 0; i < images.size(); i++) {
            PngImage image = images.get(i);
            String size = " /Width " + image.width + " /Height " + image.height + " /BitsPerComponent 8 /Filter /FlateDecode";
            out.object(imageIds[i], "<< /Type /XObject /Subtype /Image" + size + " /ColorSpace /DeviceRGB"
                    + (image.alpha != null ? " /SMask " + (imageIds[i] + 1) + " 0 R" : ""), deflate(image.rgb));
            if (image.alpha != null) {
                out.object(imageIds[i] + 1, "<< /Type /XObject /Subtype /Image" + size + " /ColorSpace /DeviceGray",
                        deflate(image.alpha));
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            int id = firstPage + 2 * i;
            out.object(id, "<< /Type /Page /Parent 2 0 R /Contents " + (id + 1) + " 0 R >>", null);
            out.object(id + 1, "<<", pages.get(i).toString().getBytes(StandardCharsets.US_ASCII));
        }
        return out.finish();
    }

    /** Collects the objects and writes the cross-reference table and trailer at the end. */
    private static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final int[] offsets;

        Writer(int objectCount) {
            offsets = new int[objectCount];
        }

        void ascii(String text) {
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            bytes.write(b, 0, b.length);
        }

        /** With a stream, dictionary is left open: the Length entry and ">>" are added here. */
        void object(int id, String dictionary, byte[] stream) {
            offsets[id] = bytes.size();
            ascii(id + " 0 obj\n" + dictionary);
            if (stream != null) {
                ascii(" /Length " + stream.length + " >>\nstream\n");
                bytes.write(stream, 0, stream.length);
                ascii("\nendstream");
            }
            ascii("\nendobj\n");
        }

        byte[] finish() {
            int xref = bytes.size();
            StringBuilder table = new StringBuilder("xref\n0 ").append(offsets.length).append("\n0000000000 65535 f \n");
            for (int i = 1; i < offsets.length; i++) {
                table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
            }
            table.append("trailer\n<< /Size ").append(offsets.length).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            ascii(table.toString());
            return bytes.toByteArray();
        }
    }

    private String rect(float x, float top, float w, float h) {
        return num(x) + " " + num(height - top - h) + " " + num(w) + " " + num(h);
    }

    private static String num(float value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static int[] byteWidths(int[] ascii) {
        int[] widths = new int[256];
        for (int b = 0; b < 256; b++) {
            char c = new String(new byte[]{(byte) b}, WIN_ANSI).charAt(0);
            if (c >= 32 && c <= 126) {
                widths[b] = ascii[c - 32];
            } else if (c == '\u00a0') {
                widths[b] = ascii[0];
            } else if (c == '\u00df') {
                widths[b] = 611;
            } else {
                // Accented letters take the width of their base letter; anything else a digit's.
                char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
                widths[b] = base >= 'A' && base <= 'z' && Character.isLetter(base) ? ascii[base - 32] : 556;
            }
        }
        return widths;
    }
}
