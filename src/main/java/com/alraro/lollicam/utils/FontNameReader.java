/*
 * Reads a font file directly and returns one name string from it, or null when the header value is
 * not accepted, no matching record exists, or any I/O or runtime error occurs. readFontName opens
 * the file into the shared field, walks the table directory, loads one table into memory and scans
 * its 12-byte records. The private helpers read big-endian values either from the current file
 * position or from that in-memory table. Each return path closes the file first.
 */
package com.alraro.lollicam.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class to get the font name of TTF file by reading file stream (not installing)
 */
class FontNameReader {

    /**
     * Set by readFontName and read by every helper; the helpers throw NullPointerException if used
     * before it is opened.
     */
    private RandomAccessFile file = null;

    public String readFontName(String path) {
        try {
            file = new RandomAccessFile(path, "r");

            int magic = readInt();

            // Only the two accepted header values continue; anything else closes the file and
            // returns null.
            if (magic != 0x74727565 && magic != 0x00010000) {
                if (file != null) {
                    file.close();
                }
                return null;
            }

            // Skips the three remaining header fields so the position lands on the first 16-byte
            // directory entry.
            int numTables = readUnsignedShort();
            readUnsignedShort();
            readUnsignedShort();
            readUnsignedShort();

            for (int index = 0; index < numTables; index++) {
                // Each directory entry is tag, a skipped checksum, offset and length; only the
                // entry with the one wanted tag is loaded.
                int tag = readInt();
                readInt();
                int offset = readInt();
                int size = readInt();
                if (tag != 0x6e616d65) {
                    continue;
                }

                // A negative size throws NegativeArraySizeException, which the RuntimeException
                // catch turns into null.
                byte[] table = new byte[size];
                file.seek(offset);
                readFully(table);

                // Table header: record count at byte 2, start of string storage at byte 4, records
                // from byte 6.
                int count = readUnsignedShortAt(table, 2);
                int stringOffset = readUnsignedShortAt(table, 4);
                for (int i = 0; i < count; i++) {
                    // For record 2 this is byte 30, so its length is read at 38 and its string
                    // offset at 40.
                    int recordOffset = i * 12 + 6;
                    int nameId = readUnsignedShortAt(table, recordOffset);
                    int platformId = readUnsignedShortAt(table, recordOffset + 6);
                    // Accepts only a record with 1 at record byte 0 and 4 at record byte 6.
                    if (platformId != 4 || nameId != 1) {
                        continue;
                    }
                    int length = readUnsignedShortAt(table, recordOffset + 8);
                    int byteOffset = readUnsignedShortAt(table, recordOffset + 10);
                    int position = stringOffset + byteOffset;
                    // The string must lie wholly inside the loaded table; a record failing this is
                    // skipped and scanning continues. Bytes decode with the platform default
                    // charset.
                    if (position >= 0 && position + length <= table.length) {
                        if (file != null) {
                            file.close();
                        }

                        return new String(table, position, length);
                    }
                }
            }

            if (file != null) {
                file.close();
            }

            return null;
        } catch (FileNotFoundException fe) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    private int readUnsignedByte() throws IOException {
        // At end of file read() returns -1, which the mask turns into 255, so reads past the end
        // yield 0xFF bytes rather than an exception.
        int b0 = file.read();
        return b0 & 0xFF;
    }

    private int readUnsignedShort() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        return (b0 << 8) | b1;
    }

    private int readInt() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    private void readFully(byte[] buffer) throws IOException {
        int expected = buffer.length;
        int total = 0;
        while (total < expected) {
            // Requires one read call to fill the whole buffer; any shorter read throws
            // IOException, which readFontName reports as null.
            int count = file.read(buffer);
            if (count != expected)
                throw new IOException();
            total += count;
        }
    }

    private int readUnsignedShortAt(byte[] table, int offset) {
        // An offset past the table end throws ArrayIndexOutOfBoundsException, also caught and
        // reported as null.
        int b0 = table[offset] & 0xFF;
        int b1 = table[offset + 1] & 0xFF;
        return (b0 << 8) | b1;
    }
}
