#!/usr/bin/env python3
"""Builds src/main/resources/f1.bin, the menu archive, from tools/f1_source.py.

Rebuild after editing the source:  python3 tools/build_f1.py
The archive has 15 entries (listed in ENTRIES below) in GameCanvas.extractBytes' format and must
stay within the 20753 bytes GameCanvas.loadResource reads. Python 3, standard library only.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import archive  # noqa: E402
import f1_source as src  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources", "f1.bin")
LIMIT = 20753           # bytes GameCanvas.loadResource reads of /f1.bin
FONT0_SIZE = 423        # bytes of entry 0 GameUi.createSprite decodes
TABLE_TEXTS, TABLE_LISTS, TABLE_SCREENS, TABLE_LAYOUTS = 0, 1, 2, 4


# --- fonts -----------------------------------------------------------------------------------------

def fonts():
    """Entries 0, 1, 2 (font 0: sheet padded to 423 bytes, metrics, dark/light palette frames), 5, 6."""
    sheet, metrics0 = archive.font(src.FONT0, src.GLYPHS_DARK, aliases=src.FONT0_ALIASES)
    frames = archive.palette_frames(sheet, [[(0, 0, 0), src.GLYPHS_DARK], [(0, 0, 0), src.GLYPHS_LIGHT]])
    sheet0 = archive.pad_png(sheet, FONT0_SIZE)
    sheet2, metrics2 = archive.font(src.FONT2, src.FONT2_COLOUR, pad=2, aliases=src.FONT2_ALIASES)
    return sheet0, metrics0, frames, sheet2, metrics2


# --- UI table (entry 10, GameUi.data) -------------------------------------------------------------

class Texts:
    """Table 0: the code's fixed numbers, then every other text in a free number (soft keys < 128)."""

    def __init__(self, fixed):
        self.by_number = dict(fixed)
        self.free = [n for n in range(256) if n not in fixed]

    def number(self, text, max_number=255):
        for n in sorted(self.by_number):
            if self.by_number[n] == text:
                return n
        n = self.free.pop(0)
        assert n <= max_number, "no free text number below %d for %r" % (max_number, text)
        self.by_number[n] = text
        return n


def screen_record(scr, texts):
    """Screen record: counts, layout, focus panel, rows per panel, soft keys, entries, items."""
    name = scr["layout"]
    layout_no = list(src.LAYOUTS).index(name)
    panels, focus = src.LAYOUTS[name][3], src.LAYOUTS[name][4]
    rows = [0, 0, 0, 0]
    entries = []
    if focus > 0:                                    # panel 0 is the title bar
        entries.append(src.label(scr["title"]))
        rows[0] = 1
    entries += scr["body"]
    rows[focus] += len(scr["body"])
    assert len(panels) <= 4

    def soft(key):
        if key is None:
            return bytes([255, 255, 0, 0])
        text, action, target, command = key
        return bytes([texts.number(text, 127), action & 255, target, command])

    head = bytes([len(entries), len(scr["items"]), layout_no, focus, 0, 0] + rows)
    head += soft(scr["left"]) + soft(scr["right"])
    body = b"".join(bytes([texts.number(t), kind, arg, cmd]) for t, kind, arg, cmd in entries + scr["items"])
    return head + body


def layout_record(lay):
    """Layout record: panel count, flags, scroll step, scroll panel, then 18 bytes per panel."""
    flags, step, scroll_panel, panels, _ = lay
    out = archive.i32(len(panels)) + bytes([flags, step & 255, scroll_panel & 255, 0])
    for fill, normal, selected, align, font, x, y, w, h in panels:
        out += struct.pack("<III", fill, normal, selected) + bytes([align, font, x, y, w, h])
    return out


def ui_table():
    texts = Texts(src.TEXTS)
    # Soft-key texts first so they get numbers below 128 (the code reads that byte signed).
    for scr in src.SCREENS.values():
        for key in (scr["left"], scr["right"]):
            if key:
                texts.number(key[0], 127)
    screens = [screen_record(src.SCREENS[n], texts) for n in range(max(src.SCREENS) + 1)]
    layouts = [layout_record(lay) for lay in src.LAYOUTS.values()]
    text_list = [texts.by_number.get(n, "") for n in range(max(texts.by_number) + 1)]
    lists = [src.LISTS[n] for n in range(max(src.LISTS) + 1)]

    # Layout: header (count, then (table id, offset) pairs), the four offset tables (lists' own
    # offset tables follow table 1), then text records, list-only text records, screens, layouts.
    tables = [TABLE_TEXTS, TABLE_LISTS, TABLE_SCREENS, TABLE_LAYOUTS]
    pos = 4 + 8 * len(tables)
    at = {}
    at[TABLE_TEXTS] = pos
    pos += 4 + 4 * len(text_list)
    at[TABLE_LISTS] = pos
    pos += 4 + 4 * len(lists)
    list_at = []
    for lst in lists:
        list_at.append(pos)
        pos += 4 + 4 * len(lst)
    at[TABLE_SCREENS] = pos
    pos += 4 + 4 * len(screens)
    at[TABLE_LAYOUTS] = pos
    pos += 4 + 4 * len(layouts)

    records, record_at = [], {}

    def place(blob):
        nonlocal pos
        records.append(blob)
        pos += len(blob)
        return pos - len(blob)

    text_at = [place(archive.text_record(t)) for t in text_list]
    for t, off in zip(text_list, text_at):
        record_at.setdefault(t, off)
    list_offsets = []
    for lst in lists:
        offs = []
        for t in lst:
            if t not in record_at:
                record_at[t] = place(archive.text_record(t))
            offs.append(record_at[t])
        list_offsets.append(offs)
    screen_at = [place(s) for s in screens]
    layout_at = [place(lay) for lay in layouts]

    def index(offsets):
        return archive.i32(len(offsets)) + b"".join(archive.i32(o) for o in offsets)

    out = archive.i32(len(tables)) + b"".join(archive.i32(t) + archive.i32(at[t]) for t in tables)
    out += index(text_at) + index(list_at) + b"".join(index(o) for o in list_offsets)
    out += index(screen_at) + index(layout_at) + b"".join(records)
    assert len(out) == pos
    return out, texts


# --- dataBlock (entry 11) --------------------------------------------------------------------------

def data_block():
    names = [src.ONSETS[n // 16] + src.ENDINGS[n % 16] for n in range(256)]
    sections = [
        bytes(range(16)),                                           # jerseys: team t wears place id t
        bytes(src.VENUES),                                          # venues (place ids)
        b"".join(bytes([p, need]) + archive.u16(fee) for p, need, fee in src.LEVELS),   # careers
        b"".join(bytes([nid, pos, rating, tail]) for t in range(16)                    # teams
                 for nid, pos, rating, tail in src.team_players(t)),
        bytes(src.STARTING_SQUAD),                                  # starting squad
        b"".join(bytes([p]) + archive.u16(price) for lv in range(10) for p, price in src.shop(lv)),
        b"".join(bytes([name, strength] + players) for lv in range(10)              # cards
                 for name, strength, players in (src.card(lv, i) for i in range(7))),
    ]
    pos = 22
    offsets = []
    for s in sections:
        offsets.append(pos)
        pos += len(s)
    strings_at = pos                                                # name offset table, then names
    pos += 2 * len(names)
    name_at = []
    for n in names:
        name_at.append(pos)
        pos += 2 + len(n)
    slot_at = pos                                                   # custom player's name slot
    out = bytes(4) + b"".join(archive.u16(o) for o in offsets + [strings_at, slot_at])
    out += b"".join(sections) + b"".join(archive.u16(o) for o in name_at)
    out += b"".join(archive.text_record(n) for n in names) + bytes(12)
    assert len(out) == slot_at + 12 and max(offsets) < 65536
    return out


def check_glyphs(texts):
    """Every character the menus draw has a glyph: font 0 (upper case) for all texts, font 2 for titles."""
    font0 = {c for g in src.FONT0 for c in g[0]} | set(src.FONT0_ALIASES) | {"\n"}
    font2 = {c for g in src.FONT2 for c in g[0]} | set(src.FONT2_ALIASES)
    shown = list(texts.by_number.values()) + [t for lst in src.LISTS.values() for t in lst]
    missing = {c for t in shown for c in t if c not in font0}
    missing2 = {c for s in src.SCREENS.values() for c in s["title"] + src.TEXTS[10] if c not in font2}
    assert not missing and not missing2, "no glyph for %r (font 0) %r (font 2)" % (missing, missing2)


# --- images ----------------------------------------------------------------------------------------

def sheet(size, colour, frames):
    for w, h, x, y in frames:
        assert x + w <= size[0] and y + h <= size[1]
    return archive.flat_png(size[0], size[1], colour), archive.frame_records(frames)


def build():
    sheet0, metrics0, frames0, sheet2, metrics2 = fonts()
    kit, kit_frames = sheet(src.KIT_SHEET, src.KIT_COLOUR, src.KIT_FRAMES)
    icons, icon_frames = sheet(src.ICON_SHEET, src.ICON_COLOUR, src.ICON_FRAMES)
    ui, texts = ui_table()
    check_glyphs(texts)
    about = texts.by_number[1]
    assert about[24:24 + len(src.VERSION_SLOT)] == src.VERSION_SLOT, "version slot must start at 24"
    ENTRIES = [
        sheet0,                                   # 0 font 0 sheet (PNG, 423 bytes, palette patched by 2)
        metrics0,                                 # 1 font 0 metrics
        frames0,                                  # 2 font 0 palettes: frame 0 dark text, 1 light
        kit,                                      # 3 kit sheet
        kit_frames,                               # 4 kit frames (w, h, x, y)
        sheet2,                                   # 5 font 2 sheet
        metrics2,                                 # 6 font 2 metrics
    ] + [archive.flat_png(w, h, c) for (w, h), c in src.SPLASH] + [   # 7, 8, 9 splash pictures
        ui,                                       # 10 UI table (GameUi.data)
        data_block(),                             # 11 GameUi.dataBlock
        icons,                                    # 12 icon sheet
        icon_frames,                              # 13 icon frames (w, h, x, y)
        bytes(128),                               # 14 charMap: no accented characters (192-255)
    ]
    blob = archive.pack(ENTRIES)
    assert len(blob) <= LIMIT, "f1.bin is %d bytes, over %d" % (len(blob), LIMIT)
    return blob, ENTRIES


if __name__ == "__main__":
    blob, entries = build()
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "wb") as f:
        f.write(blob)
    print("f1.bin: %d bytes (limit %d); entries: %s" % (len(blob), LIMIT, [len(e) for e in entries]))
