/*
 * Rewrites a packaged resource archive in place. main reads every zip entry into memory and hands
 * only resources.arsc to swap as a little-endian buffer. swap walks the top-level chunks to each
 * package, and swapInPackage finds both type indexes through typeIndex, exchanges their pool
 * offsets and renumbers the chunks. swapReferences, swapValue and swapId then patch the ids inside
 * each type chunk. No edit changes a chunk size, so the edited array is stored back at its old
 * length.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt v1 always gives type id 1 to attr, but R.java gives it to color (0x7f01....).
 * This swaps the two types in the packaged resources.arsc: their names in the type-string pool,
 * the ids of their typeSpec/type chunks, and every reference into either type.
 * Usage: java tools/ColorTypeId.java resources.ap_
 */
public final class ColorTypeId {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        List<ZipEntry> entries = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                byte[] data = input.readAllBytes();
                // ByteBuffer.wrap shares the array, so the edits land in data before it is added
                // to contents.
                if (entry.getName().equals("resources.arsc")) swap(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                entries.add(entry);
                contents.add(data);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (int index = 0; index < entries.size(); index++) {
                // Only the name carries over. A STORED entry needs its method, size and CRC set
                // before putNextEntry or ZipOutputStream rejects it. The other entries are
                // deflated by default.
                ZipEntry entry = new ZipEntry(entries.get(index).getName());
                byte[] data = contents.get(index);
                if (entries.get(index).getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                output.putNextEntry(entry);
                output.write(data);
                output.closeEntry();
            }
        }
        // The file is overwritten only after the input is closed and the new zip is complete.
        Files.write(apk, bytes.toByteArray());
    }

    private static void swap(ByteBuffer arsc) {
        // In each chunk, offset 2 holds the header size and offset 4 the total size, so the walk
        // starts just past the table header.
        int offset = arsc.getShort(2) & 0xFFFF;
        while (offset < arsc.limit()) {
            if (arsc.getShort(offset) == 0x0200) swapInPackage(arsc, offset);
            offset += arsc.getInt(offset + 4);
        }
    }

    private static void swapInPackage(ByteBuffer arsc, int pkg) {
        // The package header has an 8-byte chunk header, a 4-byte id and a 256-byte name, so
        // offset 268 holds the type-string pool offset.
        int pool = pkg + arsc.getInt(pkg + 268);
        int attr = typeIndex(arsc, pool, "attr");
        int color = typeIndex(arsc, pool, "color");
        if (attr < 0 || color < 0) throw new IllegalStateException("attr or color type missing");
        int offsets = pool + (arsc.getShort(pool + 2) & 0xFFFF);
        // Exchanging the two offset slots swaps the names, so index attr now reads "color".
        int attrOffset = arsc.getInt(offsets + 4 * attr);
        arsc.putInt(offsets + 4 * attr, arsc.getInt(offsets + 4 * color));
        arsc.putInt(offsets + 4 * color, attrOffset);
        // Bit 0 is the sorted flag, and it is cleared because the pool order changed.
        arsc.putInt(pool + 16, arsc.getInt(pool + 16) & ~1); // no longer sorted
        int packageId = arsc.getInt(pkg + 8);
        // A type id is its pool index plus one. For example, attr at index 0 and color at index 2
        // give ids 1 and 3.
        int attrId = attr + 1;
        int colorId = color + 1;
        int end = pkg + arsc.getInt(pkg + 4);
        for (int chunk = pkg + (arsc.getShort(pkg + 2) & 0xFFFF); chunk < end; chunk += arsc.getInt(chunk + 4)) {
            int type = arsc.getShort(chunk);
            if (type != 0x0201 && type != 0x0202) continue;
            int id = arsc.get(chunk + 8) & 0xFF;
            // With those ids, a chunk with id 1 becomes 3, one with 3 becomes 1, and any other id
            // stays.
            arsc.put(chunk + 8, (byte) (id == attrId ? colorId : id == colorId ? attrId : id));
            if (type == 0x0201) swapReferences(arsc, chunk, packageId, attrId, colorId);
        }
    }

    private static void swapReferences(ByteBuffer arsc, int chunk, int packageId, int attrId, int colorId) {
        // The entry count sits at offset 12 and the entries-start offset at offset 16, both
        // relative to the chunk.
        int count = arsc.getInt(chunk + 12);
        int entriesStart = chunk + arsc.getInt(chunk + 16);
        int offsets = chunk + (arsc.getShort(chunk + 2) & 0xFFFF);
        for (int index = 0; index < count; index++) {
            int entryOffset = arsc.getInt(offsets + 4 * index);
            // -1 marks a missing entry, which has no bytes to patch.
            if (entryOffset == -1) continue;
            int entry = entriesStart + entryOffset;
            int size = arsc.getShort(entry) & 0xFFFF;
            // Flag 0x0001 marks a map entry. A plain entry has a single value right after its
            // size-byte header.
            if ((arsc.getShort(entry + 2) & 0x0001) == 0) {
                swapValue(arsc, entry + size, packageId, attrId, colorId);
                continue;
            }
            // A map entry holds its parent reference at offset 8 and its item count at offset 12.
            // Each item is 12 bytes: a 4-byte name id, then an 8-byte value.
            swapId(arsc, entry + 8, packageId, attrId, colorId);
            int maps = arsc.getInt(entry + 12);
            for (int map = entry + size; maps-- > 0; map += 12) {
                swapId(arsc, map, packageId, attrId, colorId);
                swapValue(arsc, map + 4, packageId, attrId, colorId);
            }
        }
    }

    private static void swapValue(ByteBuffer arsc, int value, int packageId, int attrId, int colorId) {
        // Byte 3 of a value is its data type and the data starts at offset 4. Only these four
        // reference and attribute kinds hold resource ids.
        int dataType = arsc.get(value + 3);
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            swapId(arsc, value + 4, packageId, attrId, colorId);
        }
    }

    private static void swapId(ByteBuffer arsc, int position, int packageId, int attrId, int colorId) {
        int id = arsc.getInt(position);
        // An id packs the package in its top byte, the type next and the entry in the low 16 bits,
        // and ids of other packages stay as they are. For example, with attr 1 and color 2,
        // 0x7f010005 becomes 0x7f020005.
        if (id >>> 24 != packageId) return;
        int type = (id >>> 16) & 0xFF;
        int swapped = type == attrId ? colorId : type == colorId ? attrId : type;
        arsc.putInt(position, (id & 0xFF00FFFF) | swapped << 16);
    }

    private static int typeIndex(ByteBuffer arsc, int pool, String name) {
        int count = arsc.getInt(pool + 8);
        // Bit 8 of the pool flags selects UTF-8 strings.
        boolean utf8 = (arsc.getInt(pool + 16) & (1 << 8)) != 0;
        int strings = pool + arsc.getInt(pool + 20);
        int offsets = pool + (arsc.getShort(pool + 2) & 0xFFFF);
        for (int index = 0; index < count; index++) {
            int start = strings + arsc.getInt(offsets + 4 * index);
            String value;
            if (utf8) {
                // A UTF-8 string starts with a character count, then a byte count. Reading the
                // second byte as the byte count holds only while both counts fit in one byte.
                int length = arsc.get(start + 1) & 0xFF; // type names are short: one-byte lengths
                byte[] text = new byte[length];
                arsc.get(start + 2, text);
                value = new String(text, StandardCharsets.UTF_8);
            } else {
                // A UTF-16 string starts with a 16-bit length, followed by little-endian chars.
                int length = arsc.getShort(start) & 0xFFFF;
                char[] text = new char[length];
                for (int at = 0; at < length; at++) text[at] = arsc.getChar(start + 2 + 2 * at);
                value = new String(text);
            }
            if (value.equals(name)) return index;
        }
        // -1 when no string matches, which swapInPackage turns into an exception.
        return -1;
    }
}
