// Part of the stand-in for the PDF generator library (see CreatePdf): decodes a PNG (8 bits per
// sample, not interlaced; grey, RGB, palette, each with or without alpha) into RGB samples and
// an alpha channel, the form PdfFile embeds.
package com.soltario.pdfgenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PngImage {

    final int width;
    final int height;
    /** width * height * 3 bytes, rows from the top. */
    final byte[] rgb;
    /** width * height bytes, or null when every pixel is opaque. */
    final byte[] alpha;

    private PngImage(int width, int height, byte[] rgb, byte[] alpha) {
        this.width = width;
        this.height = height;
        this.rgb = rgb;
        this.alpha = alpha;
    }

    static PngImage decode(byte[] png) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        if (png.length < 8 || in.readLong() != 0x89504E470D0A1A0AL) {
            throw new IOException("not a PNG image");
        }
        int width = 0, height = 0, colorType = 0;
        byte[] palette = new byte[0];
        byte[] paletteAlpha = new byte[0];
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        while (true) {
            int length = in.readInt();
            int type = in.readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            in.readInt(); // CRC
            if (type == 0x49484452) { // IHDR
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));
                width = header.readInt();
                height = header.readInt();
                int bitDepth = header.readUnsignedByte();
                colorType = header.readUnsignedByte();
                header.readUnsignedByte(); // compression
                header.readUnsignedByte(); // filter method
                int interlace = header.readUnsignedByte();
                if (bitDepth != 8 || interlace != 0 || width <= 0 || height <= 0) {
                    throw new IOException("unsupported PNG: bit depth " + bitDepth + ", interlace " + interlace);
                }
            } else if (type == 0x504C5445) { // PLTE
                palette = data;
            } else if (type == 0x74524E53) { // tRNS
                paletteAlpha = data;
            } else if (type == 0x49444154) { // IDAT
                compressed.write(data, 0, data.length);
            } else if (type == 0x49454E44) { // IEND
                break;
            }
        }

        int channels;
        switch (colorType) {
            case 0: case 3: channels = 1; break;
            case 4: channels = 2; break;
            case 2: channels = 3; break;
            case 6: channels = 4; break;
            default: throw new IOException("unsupported PNG colour type " + colorType);
        }
        int stride = width * channels;
        byte[] raw = inflate(compressed.toByteArray(), height * (stride + 1));
        byte[] samples = unfilter(raw, width, height, channels);

        byte[] rgb = new byte[width * height * 3];
        byte[] alpha = new byte[width * height];
        boolean translucent = false;
        for (int i = 0; i < width * height; i++) {
            int s = i * channels;
            int r, g, b, a = 255;
            switch (colorType) {
                case 0: r = g = b = samples[s] & 0xff; break;
                case 4: r = g = b = samples[s] & 0xff; a = samples[s + 1] & 0xff; break;
                case 2: r = samples[s] & 0xff; g = samples[s + 1] & 0xff; b = samples[s + 2] & 0xff; break;
                case 6:
                    r = samples[s] & 0xff; g = samples[s + 1] & 0xff; b = samples[s + 2] & 0xff;
                    a = samples[s + 3] & 0xff;
                    break;
                default: // palette
                    int index = samples[s] & 0xff;
                    if (3 * index + 2 >= palette.length) {
                        throw new IOException("PNG palette index out of range");
                    }
                    r = palette[3 * index] & 0xff; g = palette[3 * index + 1] & 0xff; b = palette[3 * index + 2] & 0xff;
                    if (index < paletteAlpha.length) {
                        a = paletteAlpha[index] & 0xff;
                    }
            }
            rgb[3 * i] = (byte) r;
            rgb[3 * i + 1] = (byte) g;
            rgb[3 * i + 2] = (byte) b;
            alpha[i] = (byte) a;
            translucent |= a != 255;
        }
        return new PngImage(width, height, rgb, translucent ? alpha : null);
    }

    private static byte[] inflate(byte[] data, int expected) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] out = new byte[expected];
        int done = 0;
        try {
            while (done < expected && !inflater.finished()) {
                int n = inflater.inflate(out, done, expected - done);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                done += n;
            }
        } catch (DataFormatException e) {
            throw new IOException("broken PNG data", e);
        } finally {
            inflater.end();
        }
        if (done < expected) {
            throw new IOException("truncated PNG data");
        }
        return out;
    }

    /** Undoes the per-row filters (None, Sub, Up, Average, Paeth). */
    private static byte[] unfilter(byte[] raw, int width, int height, int bpp) throws IOException {
        int stride = width * bpp;
        byte[] out = new byte[height * stride];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            int filter = raw[pos++];
            int row = y * stride;
            for (int x = 0; x < stride; x++) {
                int a = x >= bpp ? out[row + x - bpp] & 0xff : 0;
                int b = y > 0 ? out[row - stride + x] & 0xff : 0;
                int c = x >= bpp && y > 0 ? out[row - stride + x - bpp] & 0xff : 0;
                int value = raw[pos++] & 0xff;
                switch (filter) {
                    case 0: break;
                    case 1: value += a; break;
                    case 2: value += b; break;
                    case 3: value += (a + b) >> 1; break;
                    case 4: {
                        int p = a + b - c;
                        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                        value += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                        break;
                    }
                    default: throw new IOException("unknown PNG filter " + filter);
                }
                out[row + x] = (byte) value;
            }
        }
        return out;
    }
}
