"""Pieces shared by the data builders (tools/build_f1.py, tools/build_f2.py): the archive format,
PNG writing, palette frames, frame records and bitmap fonts, in the layouts GameCanvas and GameUi
read. Python 3 standard library only.
"""
import struct
import zlib

# --- archive (GameCanvas.extractBytes / extractImage) ---------------------------------------------


def pack(entries):
    """Archive bytes: u16 LE entry count, one u16 LE length per entry, then the entries back to back."""
    for i, e in enumerate(entries):
        assert len(e) < 65536, "entry %d is %d bytes; lengths are u16" % (i, len(e))
    head = struct.pack("<H", len(entries)) + b"".join(struct.pack("<H", len(e)) for e in entries)
    return head + b"".join(bytes(e) for e in entries)


def unpack(data):
    """The list of entries of an archive made by pack()."""
    count = struct.unpack_from("<H", data, 0)[0]
    lengths = struct.unpack_from("<%dH" % count, data, 2)
    out, pos = [], 2 + 2 * count
    for n in lengths:
        out.append(data[pos:pos + n])
        pos += n
    return out


def u16(v):
    """Little-endian unsigned short (GameCanvas.readUShort)."""
    return struct.pack("<H", v)


def i32(v):
    """Little-endian 32-bit int (GameUi.readInt)."""
    return struct.pack("<i", v)


def text_record(s):
    """A length-prefixed text: u16 LE length, then the Latin-1 characters."""
    b = s.encode("latin-1")
    return u16(len(b)) + b


def frame_records(frames):
    """Frame table bytes: per frame (w, h, x, y) or (w, h, x, y, hot x, hot y), one byte each (drawSpriteFrame)."""
    out = bytearray()
    for f in frames:
        assert len(f) in (4, 6) and all(0 <= v < 256 for v in f), f
        out += bytes(f)
    return bytes(out)


# --- PNG -------------------------------------------------------------------------------------------


def _chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(pixels, palette, transparent=()):
    """Paletted PNG of rows of palette indices; palette is [(r, g, b)], transparent lists fully clear indices."""
    h, w = len(pixels), len(pixels[0])
    depth = next(d for d in (1, 2, 4, 8) if len(palette) <= 1 << d)
    raw = bytearray()
    for row in pixels:
        assert len(row) == w
        raw.append(0)
        bits, nbits = 0, 0
        for p in row:
            bits, nbits = (bits << depth) | p, nbits + depth
            if nbits == 8:
                raw.append(bits)
                bits, nbits = 0, 0
        if nbits:
            raw.append(bits << (8 - nbits))
    out = b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, depth, 3, 0, 0, 0))
    out += _chunk(b"PLTE", bytes(c for rgb in palette for c in rgb))
    if transparent:
        out += _chunk(b"tRNS", bytes(0 if i in transparent else 255 for i in range(max(transparent) + 1)))
    return out + _chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + _chunk(b"IEND", b"")


def flat_png(width, height, colour):
    """A width x height PNG of one flat (r, g, b) colour: the placeholder for a sheet or picture."""
    return png([[0] * width for _ in range(height)], [colour])


def pad_png(data, size):
    """The PNG grown to exactly size bytes by a tEXt comment before IEND (for readers of a fixed length)."""
    gap = size - len(data)
    if gap == 0:
        return data
    assert gap >= 20, "PNG is %d bytes, %d over or too close to %d" % (len(data), -gap, size)
    return data[:-12] + _chunk(b"tEXt", b"Comment\0" + b" " * (gap - 20)) + data[-12:]


def chunk_offset(data, kind):
    """Offset of the data of the first chunk of that type (e.g. b"PLTE") in a PNG."""
    pos = 8
    while pos < len(data):
        n = struct.unpack_from(">I", data, pos)[0]
        if data[pos + 4:pos + 8] == kind:
            return pos + 8
        pos += 12 + n
    raise ValueError(kind)


def palette_frames(data, palettes):
    """Frames that recolour a PNG in place (createSprite / extractFrame): header u16 offset, u16 count,
    u16 frame size, u16 0, then per palette the PLTE bytes and their CRC, to be copied over the PLTE chunk."""
    at = chunk_offset(data, b"PLTE")
    n = struct.unpack_from(">I", data, at - 8)[0]
    frames = []
    for pal in palettes:
        body = bytes(c for rgb in pal for c in rgb)
        assert len(body) == n, "a frame palette must have as many colours as the PNG's"
        frames.append(body + struct.pack(">I", zlib.crc32(b"PLTE" + body) & 0xFFFFFFFF))
    return u16(at) + u16(len(frames)) + u16(n + 4) + u16(0) + b"".join(frames)


def apply_frame(data, frames, index):
    """The PNG as the game decodes it after copying frame index of palette_frames() over it."""
    at, size = struct.unpack_from("<H", frames, 0)[0], struct.unpack_from("<H", frames, 4)[0]
    return data[:at] + frames[8 + size * index:8 + size * (index + 1)] + data[at + size:]


# --- bitmap fonts (GameUi.drawText / measureText / loadFonts) -------------------------------------


def glyph(rows):
    """Bitmap of a glyph written as rows top to bottom separated by spaces, '#' inked: a list of strings."""
    rows = rows.split()
    assert len({len(r) for r in rows}) == 1, rows
    return rows


def font(glyphs, colour, sheet_width=128, gap=1, pad=0, aliases=None):
    """Font sheet PNG and metrics for a list of (chars, rows[, rise]); rise defaults to the glyph's height.

    Metrics: 256 bytes mapping a character code to its glyph (255: none), then 6 bytes per glyph:
    width (ink + pad), height, sheet x, sheet y, 0, rise above the baseline. Glyph 0 is what an
    unmapped character advances by, so list the space first. Each char of `chars` maps to the glyph;
    aliases maps further chars to the glyph of another char (e.g. lower case to upper case).
    The sheet is one colour on transparent, glyphs laid left to right in rows sheet_width wide,
    gap + pad clear pixels apart."""
    cmap = [255] * 256
    metrics = bytearray()
    placed, x, y, row_h = [], 0, 0, 0
    for n, g in enumerate(glyphs):
        chars, rows = g[0], glyph(g[1])
        w, h = len(rows[0]), len(rows)
        rise = g[2] if len(g) > 2 else h
        if x + w + pad > sheet_width:
            x, y, row_h = 0, y + row_h + gap, 0
        placed.append((rows, x, y))
        metrics += bytes([w + pad, h, x, y, 0, rise])
        for c in chars:
            cmap[ord(c)] = n
        x, row_h = x + w + pad + gap, max(row_h, h)
    for src, dst in (aliases or {}).items():
        cmap[ord(src)] = cmap[ord(dst)]
    width = max(px + len(r[0]) + pad for r, px, _ in placed)
    height = y + row_h
    pixels = [[0] * width for _ in range(height)]
    for rows, px, py in placed:
        for dy, r in enumerate(rows):
            for dx, c in enumerate(r):
                if c == "#":
                    pixels[py + dy][px + dx] = 1
    assert len(placed) < 255
    return png(pixels, [(0, 0, 0), colour], transparent=(0,)), bytes(cmap) + bytes(metrics)
