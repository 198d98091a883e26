// Stand-in for the app's backend server (the real one can't be had): makes the files it hands out
// by URL - placeholder PNG images, short WAV sounds, the flat zips of a book's pages, tiny H5 pages.
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds small media files entirely in memory and returns each as a byte array. png and wav take
 * the seed's hashCode, so the same seed always gives the same colour or pitch and different seeds
 * usually differ: a one-colour 32x32 PNG and a mono 8 kHz sine tone. zip packs named byte arrays
 * as flat entries, and html escapes its text into a minimal page. The private helpers frame PNG
 * chunks with a CRC and write big- or little-endian integers.
 */
final class FileMaker {

    private FileMaker() {
    }

    /** A solid-colour 32x32 RGB PNG; the colour is derived from the text, so each item looks different. */
    static byte[] png(String seed) {
        int rgb = 0x404040 | (seed.hashCode() & 0xBFBFBF);
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9));
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, size);
            writeInt(ihdr, size);
            ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mono 16-bit 8 kHz WAV holding a soft tone of the given length; the pitch follows the seed. */
    static byte[] wav(String seed, int millis) {
        int rate = 8000;
        int samples = rate * millis / 1000;
        double freq = 300 + Math.abs(seed.hashCode() % 500);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            writeIntLE(out, 36 + samples * 2);
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeIntLE(out, 16);
            writeShortLE(out, 1);          // PCM
            writeShortLE(out, 1);          // mono
            writeIntLE(out, rate);
            writeIntLE(out, rate * 2);     // byte rate
            writeShortLE(out, 2);          // block align
            writeShortLE(out, 16);         // bits per sample
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            writeIntLE(out, samples * 2);
            for (int i = 0; i < samples; i++) {
                writeShortLE(out, (int) (6000 * Math.sin(2 * Math.PI * freq * i / rate)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A zip with flat entries, in the map's order. */
    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(body) + "</p></body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    private static void writeShortLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }
}
