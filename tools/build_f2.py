#!/usr/bin/env python3
"""Builds the match's data files in src/main/resources from the readable tables below:

  f2.bin         the archive load step 5 opens (GameCanvas.extractBytes format, 16 entries)
  pitch.png      the 8x8 tile sheet the entry 11 map draws from
  game_font.png  font 3 (HUD digits and captions) and game_font.bin, its 724-byte metrics

Images are placeholders: one flat colour each (the team sheet takes the kit colours).
Run: python3 tools/build_f2.py
"""
import math
import os
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import archive  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# --- frame records -------------------------------------------------------------------------------
# A frame is (width, height, source x, source y) and, in 6-byte records, a hot spot the draw
# position is moved back by. strip() lays frames left to right on one row of a sheet.


def strip(sizes):
    frames, x = [], 0
    for w, h in sizes:
        frames.append((w, h, x, 0))
        x += w
    return frames, x, max(h for _, h in sizes)


# Entry 0 / entry 8: markers drawn under players (at x - 10, y - 5, so 20 wide is centred).
CURSOR = strip([
    (20, 6),                           # 0 pass target picked by the keys
    (20, 8), (20, 9), (20, 10),        # 1-3 controlled player, power multiplier 1..3 (teams[0][9])
    (8, 4), (4, 8), (8, 4), (4, 8),    # 4-7 arrow to the controlled player off screen: top, right, bottom, left
    (8, 4), (4, 8), (8, 4), (4, 8),    # 8-11 the same for the pass target
])

# Entry 1 / entry 2: the strip drawGround repeats every 80 px from y 128; its top 20 rows are
# transparent so only boards below the near touchline (y 144) show.
GROUND_W, GROUND_H, GROUND_CLEAR = 80, 32, 20

# Entry 3 / entry 4: HUD pieces, ball included. Frame 0's height places the HUD numbers.
HUD = strip([
    (4, 10), (4, 10), (4, 10),         # 0-2 score box: left cap, tiled middle, right cap
    (4, 10),                           # 3 shot power bar: left cap
    (2, 10),                           # 4 mark drawn 18 px into the power bar (about the pass/shoot line)
    (4, 10), (4, 10),                  # 5-6 power bar: tiled middle, right cap
    (4, 4),                            # 7 ball on the pitch
    (4, 4),                            # 8 ball behind a goal line
])

# Entry 10 / entry 9: goal frame pieces drawIconSet places (codes from GameCanvas' icon tables).
ICONS = strip([
    (8, 3), (8, 3), (8, 3),            # 0-2 left goal crossbar pieces
    (3, 8), (3, 8), (3, 8),            # 3-5 left goal posts
    (8, 3), (8, 3), (8, 3),            # 6-8 right goal crossbar pieces
    (3, 8), (3, 8), (3, 8),            # 9-11 right goal posts
    (3, 8),                            # 12 listed for icon slots 16-19, never drawn
])

# Entry 14: player frames, 8 to a row in 12x12 cells of the team sheet (entry 13). The hot spot
# (w/2, h+3) puts a frame's bottom row on the unit's ground point (renderScene adds 3).
UP, STRIDE, LOW, FLAT = (7, 12), (7, 11), (11, 7), (12, 5)
PLAYER = (
    [UP, UP]                           # 0-1 standing, facing +y / -y (kinds 0 and 255); 1 is also
                                       #     the keeper down after a +x dive (kind 6, action 20)
    + [UP]                             # 2 unused
    + [FLAT]                           # 3 keeper down after a -x dive (kind 4, action 19)
    + [FLAT] * 4                       # 4-7 keeper diving: kind 4 and 6 for team 0, then for team 1
    + [UP, STRIDE, UP] * 8             # 8-31 running, 3 steps per direction (kind 8, also 254)
    + [UP] * 8                         # 32-39 standing, 8 directions (kind 32)
    + [LOW] * 8                        # 40-47 low pose: tackle, kick, knocked down (kind 40)
)
PLAYER_CELL, PLAYER_COLS = 12, 8
PLAYER_FRAMES = [(w, h, i % PLAYER_COLS * PLAYER_CELL, i // PLAYER_COLS * PLAYER_CELL, w // 2, h + 3)
                 for i, (w, h) in enumerate(PLAYER)]
PLAYER_SHIRT_ROWS = 8   # rows 0-7 of each cell take the shirt colour, the rest the shorts colour

# --- colours ------------------------------------------------------------------------------------
GRASS = (0x3c, 0x8c, 0x32)
BOARDS = (0x30, 0x30, 0x78)
HUD_COLOUR = (0x20, 0x20, 0x28)   # dark, so the white digits and the orange bar fills show on it
CURSOR_COLOUR = (0xff, 0xe0, 0x20)
GOAL_COLOUR = (0xff, 0xff, 0xff)
FONT_COLOUR = (0xff, 0xff, 0xff)

# Entry 12: kit colours (shirt, shorts), indexed by the team's jersey number (matchSetup[11]/[12]:
# the 16 teams' numbers, 17 for the career side, 0-16 for a career opponent).
KITS = [
    ((0xd0, 0x20, 0x20), (0xff, 0xff, 0xff)),   # 0 red / white
    ((0x20, 0x40, 0xd0), (0xff, 0xff, 0xff)),   # 1 blue / white
    ((0xff, 0xff, 0xff), (0x10, 0x10, 0x10)),   # 2 white / black
    ((0xf0, 0xd0, 0x10), (0x20, 0x40, 0xd0)),   # 3 yellow / blue
    ((0x10, 0x10, 0x10), (0x10, 0x10, 0x10)),   # 4 black
    ((0xf0, 0x80, 0x10), (0xff, 0xff, 0xff)),   # 5 orange / white
    ((0x80, 0xc0, 0xff), (0x10, 0x10, 0x10)),   # 6 sky blue / black
    ((0x80, 0x10, 0x40), (0xff, 0xff, 0xff)),   # 7 claret / white
    ((0x10, 0x60, 0x20), (0xff, 0xff, 0xff)),   # 8 dark green / white
    ((0xff, 0xff, 0xff), (0x20, 0x40, 0xd0)),   # 9 white / blue
    ((0x60, 0x20, 0xa0), (0x10, 0x10, 0x10)),   # 10 purple / black
    ((0xd0, 0x20, 0x20), (0x10, 0x10, 0x10)),   # 11 red / black
    ((0x10, 0x20, 0x60), (0x10, 0x20, 0x60)),   # 12 navy
    ((0xf0, 0xd0, 0x10), (0x10, 0x10, 0x10)),   # 13 yellow / black
    ((0x90, 0x90, 0x90), (0x10, 0x10, 0x10)),   # 14 grey / black
    ((0xff, 0x80, 0xc0), (0x10, 0x10, 0x10)),   # 15 pink / black
    ((0x20, 0xc0, 0xc0), (0xff, 0xff, 0xff)),   # 16 teal / white
    ((0xa0, 0x60, 0x20), (0xff, 0xff, 0xff)),   # 17 brown / white (career side)
    ((0xc0, 0xff, 0x20), (0x10, 0x10, 0x10)),   # 18 lime / black
]

# --- entry 7: action table ------------------------------------------------------------------------
# applyActionState copies 4 bytes per action: animation kind -> unit[22] (pickSpriteIndex),
# keep -> unit[21], follow-up action -> unit[18] (applied when unit[13] or unit[27] runs out or a
# keeper's dive lands), flag bits. unit[21] = 1: a unit taking the ball keeps its action instead of
# switching to 6, and a keeper skips its positioning and dive checks.
STAND2, DIVE_A, DIVE_B, RUN, STAND8, LOW8, STAND2_KEEPER = 0, 4, 6, 8, 32, 40, 255
HEAD = 1        # head for the action's target point (sets speed, heading and unit[13] = arrival time)
STOP = 2        # clear the unit's moving bit: it stands (no unit[13] timeout while standing)
FACE_PLAY = 16  # face the opponents' goal
HOLD10 = 32     # unit[27] = 10: follow-up after 10 frames (action 22's script adds 1 back each frame)
# (Flag 4 counts into team[3], never read; flag 8 faces across toward x 48: neither is used.)

ACTIONS = {
    2: (STAND2, 0, 2, 0),          # stand: the code faces the ball and stops the unit
    3: (RUN, 0, 2, HEAD),          # run to a point (positioning, keeper stepping out); there, stand
    5: (STAND8, 0, 10, STOP),      # wait for a pass; a lob that has not come in 40 frames: chase (10)
    6: (RUN, 0, 6, 0),             # on the ball: the code sets the pose and speed
    8: (RUN, 0, 8, 0),             # mark the carrier / human player without the ball (never times out)
    9: (LOW8, 1, 2, STOP),         # keeper kicks the ball out; the code waits 8 frames, then stand
    10: (RUN, 0, 10, 0),           # chase the loose ball, re-aimed every 10 frames (team 0 gets 8)
    11: (RUN, 0, 11, 0),           # close the carrier down, re-aimed every 10 frames
    12: (LOW8, 0, 2, STOP),        # lost the ball: down 10 frames (the code), then stand
    15: (STAND8, 1, 15, HEAD | STOP),  # keeper holds the ball, turned toward the given point, until it picks a receiver
    16: (LOW8, 0, 12, HOLD10),     # slide tackle: kept for 10 frames (not recalled to marking), then down (12)
    17: (DIVE_A, 1, 19, 0),        # keeper dives toward -x; on landing: down (19)
    18: (DIVE_B, 1, 20, 0),        # keeper dives toward +x; on landing: down (20)
    19: (DIVE_A, 1, 21, STOP | HOLD10),  # keeper down 10 frames, then up (21)
    20: (DIVE_B, 1, 21, STOP | HOLD10),
    21: (STAND2_KEEPER, 0, 2, STOP),     # keeper up: holding the ball it restarts play (sub-mode 64), else stands
    22: (RUN, 1, 2, HOLD10),       # special move script; its commands 7/9 pick the follow-up
    23: (STAND8, 0, 2, STOP | FACE_PLAY | HOLD10),  # keeper set in line with the ball for 10 frames
    25: (RUN, 0, 2, HEAD),         # keeper shuffles across to where the ball will cross
    26: (LOW8, 0, 2, 0),           # block a fast ball near the unit: 5 frames (the code), then stand
    27: (LOW8, 0, 2, STOP),        # knocked over by a special move: 30 frames (the code), then stand
}
UNUSED_ACTION = (STAND2, 0, 2, STOP)   # 0, 1, 4, 7, 13, 14, 24: never set by the code


def action_table():
    rows = [ACTIONS.get(a, UNUSED_ACTION) for a in range(max(ACTIONS) + 1)]
    return bytes(b & 255 for row in rows for b in row)


# --- entry 5: angle table, entry 6: quarter sine -----------------------------------------------------
# Angles run 0..255 per turn with x = sin(a), y = cos(a): 0 is +y, 64 is +x, 128 is -y, 192 is -x.
# angleLookup picks one of eight 64-entry segments by the signs of dx and dy and by which is
# larger (bit 0: |dy| < |dx|), then reads entry 64 * smaller / larger. Every segment is
# start + step * (bits of the shared 64-bit mask set before the entry), the mask rising with
# atan(i / 64) in 1/256 turns.
SEGMENTS = [      # (start, step) for segment 4*(dx < 0) + 2*(dy < 0) + (|dy| < |dx|)
    (0, 1),       # 0 near +y, toward +x
    (64, -1),     # 1 near +x, toward +y
    (128, -1),    # 2 near -y, toward +x
    (64, 1),      # 3 near +x, toward -y
    (0, -1),      # 4 near +y, toward -x (wraps to 255, 254, ...)
    (192, 1),     # 5 near -x, toward +y
    (128, 1),     # 6 near -y, toward -x
    (192, -1),    # 7 near -x, toward -y
]
DIAGONALS = [32, 32, 96, 96, 224, 224, 160, 160]   # |dx| == |dy|, read at 2 * (2*(dx < 0) + (dy < 0))


def quarter_angle(i):
    """atan((i + 0.5) / 64) in 1/256 turns, rounded: the angle of a segment's entry i."""
    return round(math.atan((i + 0.5) / 64) * 128 / math.pi)


def angle_table():
    mask = 0
    for i in range(63):
        if quarter_angle(i + 1) > quarter_angle(i):
            mask |= 1 << (63 - i)
    out = bytearray()
    for start, step in SEGMENTS:
        out += bytes([start & 255, step & 255])
    out += mask.to_bytes(8, "big") + bytes(DIAGONALS)
    return bytes(out)


def sine_table():
    """sin(i / 256 turn) in 16.16 for i = 0..63, little-endian; buildSinTable mirrors the rest."""
    return b"".join(round(math.sin(i * math.pi / 128) * 65536).to_bytes(2, "little") for i in range(64))


# --- entry 11: pitch tile map, 49 x 20 tiles of 8 px ---------------------------------------------
# '.' no tile (drawTerrain's fill colour), '#' grass (tile 1), 'G' goal block anchor (tile 255: the
# 5x3-tile block buildPitchImage makes from tiles 2, 3, 7 and 8), 'g' redraws that block when its
# anchor has scrolled off (tile 254, four columns on). The grass is the 96 x 160 field as
# isOnScreen projects it; the blocks sit behind the two goal mouths (rows 9-11).
PITCH_MAP = """
.................................................
.................................................
.................................................
.................................................
.................................................
.................................................
.........###############################.........
.........###############################.........
........#################################........
..G...g###################################.G...g.
.......####################################......
.......####################################......
.....#######################################.....
....#########################################....
...###########################################...
...###########################################...
..#############################################..
.###############################################.
.................................................
.................................................
"""
TILES = {".": 0, "#": 1, "G": 255, "g": 254}
PITCH_TILE_ROWS = 9     # pitch.png: one column of tiles 0-8 (tile n is at y = 8n)


def pitch_map():
    rows = PITCH_MAP.split()
    assert len(rows) == 20 and all(len(r) == 49 for r in rows)
    return bytes(TILES[c] for r in rows for c in r)


# --- entry 15: goal sound (Nokia Sound type 1: a Smart Messaging ringing tone) ---------------------
TUNE_TITLE = "Goal"
TUNE_TEMPO = 17                 # index into the format's tempo list: 180 beats per minute
TUNE_SCALE = 1                  # 1: A = 880 Hz
NOTE_VALUE = {"P": 0, "C": 1, "C#": 2, "D": 3, "D#": 4, "E": 5, "F": 6, "F#": 7, "G": 8,
              "G#": 9, "A": 10, "A#": 11, "B": 12}
TUNE = [("C", 8), ("E", 8), ("G", 8), ("P", 16), ("E", 16), ("G", 2)]   # (note, 1/length)


def ringtone():
    bits = []

    def put(value, n):
        bits.extend((value >> (n - 1 - k)) & 1 for k in range(n))

    put(2, 8)                   # two command parts
    put(0b0100101, 7)           # ringing-tone programming
    put(0, 1)                   # filler to the octet
    put(0b0011101, 7)           # sound
    put(0b001, 3)               # basic song
    put(len(TUNE_TITLE), 4)
    for ch in TUNE_TITLE.encode("latin-1"):
        put(ch, 8)
    put(1, 8)                   # one pattern
    put(0, 3)                   # pattern header
    put(0, 2)                   # pattern A
    put(0, 4)                   # no repeat
    put(2 + len(TUNE), 8)       # instructions in the pattern
    put(0b100, 3)
    put(TUNE_TEMPO, 5)
    put(0b010, 3)
    put(TUNE_SCALE, 2)
    for note, length in TUNE:
        put(0b001, 3)
        put(NOTE_VALUE[note], 4)
        put({1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}[length], 3)
        put(0, 2)               # plain duration
    bits.extend([0] * (-len(bits) % 8))
    put(0, 8)                   # command end
    return bytes(int("".join(map(str, bits[k:k + 8])), 2) for k in range(0, len(bits), 8))


# --- font 3: game_font.png + game_font.bin ------------------------------------------------------------
# game_font.bin: 256 bytes mapping a character to its glyph (255: none), then 6 bytes per glyph:
# width, height, source x, source y, 0, rise above the baseline. GameUi reads exactly 724 bytes,
# 78 glyphs, and takes the last ten as the accents charMap puts over letters 192-255.
# Each glyph below is its rows top to bottom, '#' inked; letters stand 5 px on the baseline.
GLYPHS = [
    (" ", ".. .. .. .. .."), ("!", "# # # . #"), ('"', "#.# #.# ... ... ..."),
    ("#", ".#.#. ##### .#.#. ##### .#.#."), ("$", ".## ##. .#. .## ##."), ("%", "#.# ..# .#. #.. #.#"),
    ("&", ".#.. #.#. .#.. #.#. .#.#"), ("'", "# # . . ."), ("(", ".# #. #. #. .#"), (")", "#. .# .# .# #."),
    ("*", "... #.# .#. #.# ..."), ("+", "... .#. ### .#. ..."), (",", ".. .. .. .# #."),
    ("-", "... ... ### ... ..."), (".", ". . . . #"), ("/", "..# ..# .#. #.. #.."),
    ("0", "### #.# #.# #.# ###"), ("1", ".#. ##. .#. .#. ###"), ("2", "##. ..# .#. #.. ###"),
    ("3", "##. ..# .#. ..# ##."), ("4", "#.# #.# ### ..# ..#"), ("5", "### #.. ##. ..# ##."),
    ("6", ".## #.. ### #.# ###"), ("7", "### ..# .#. .#. .#."), ("8", "### #.# ### #.# ###"),
    ("9", "### #.# ### ..# ##."), (":", ". # . # ."), (";", ".. .# .. .# #."),
    ("<", "..# .#. #.. .#. ..#"), ("=", "... ### ... ### ..."), (">", "#.. .#. ..# .#. #.."),
    ("?", "##. ..# .#. ... .#."), ("@", ".##. #.## #.## #... .###"),
    ("A", ".#. #.# ### #.# #.#"), ("B", "##. #.# ##. #.# ##."), ("C", ".## #.. #.. #.. .##"),
    ("D", "##. #.# #.# #.# ##."), ("E", "### #.. ##. #.. ###"), ("F", "### #.. ##. #.. #.."),
    ("G", ".## #.. #.# #.# .##"), ("H", "#.# #.# ### #.# #.#"), ("I", "### .#. .#. .#. ###"),
    ("J", "..# ..# ..# #.# .#."), ("K", "#.# #.# ##. #.# #.#"), ("L", "#.. #.. #.. #.. ###"),
    ("M", "#...# ##.## #.#.# #...# #...#"), ("N", "#..# ##.# #.## #..# #..#"),
    ("O", ".#. #.# #.# #.# .#."), ("P", "##. #.# ##. #.. #.."), ("Q", ".#. #.# #.# ##. .##"),
    ("R", "##. #.# ##. #.# #.#"), ("S", ".## #.. .#. ..# ##."), ("T", "### .#. .#. .#. .#."),
    ("U", "#.# #.# #.# #.# ###"), ("V", "#.# #.# #.# #.# .#."), ("W", "#...# #...# #.#.# ##.## #...#"),
    ("X", "#.# #.# .#. #.# #.#"), ("Y", "#.# #.# .#. .#. .#."), ("Z", "### ..# .#. #.. ###"),
    ("[", "## #. #. #. ##"), ("\\", "#.. #.. .#. ..# ..#"), ("]", "## .# .# .# ##"),
    ("^", ".#. #.# ... ... ..."), ("_", "... ... ... ... ###"), ("{", ".## .#. ##. .#. .##"),
    ("|", "# # # # #"), ("}", "##. .#. .## .#. ##."), ("~", ".... .#.# #.#. .... ...."),
]
# The ten accents, in charMap's accent numbering, each with its rise above the baseline.
ACCENTS = [
    ("grave", "#. .#", 7), ("acute", ".# #.", 7), ("circumflex", ".#. #.#", 7),
    ("tilde", ".#.# #.#.", 7), ("diaeresis", "#.#", 6), ("ring", ".#. #.# .#.", 8),
    ("cedilla", ".# #.", 0), ("caron", "#.# .#.", 7), ("stroke", "..# .#. #..", 4),
    ("dot", "#", 6),
]


def font():
    """game_font.png and game_font.bin (capitals stand in for lower case)."""
    glyphs = GLYPHS + [("", art, rise) for _, art, rise in ACCENTS]
    aliases = {c.lower(): c for c, _ in GLYPHS if c.isalpha()}
    sheet, metrics = archive.font(glyphs, FONT_COLOUR, aliases=aliases)
    assert len(metrics) == 724, len(metrics)
    return sheet, metrics


# --- images --------------------------------------------------------------------------------------


def ground():
    rows = [[0 if y < GROUND_CLEAR else 1] * GROUND_W for y in range(GROUND_H)]
    return archive.png(rows, [(0, 0, 0), BOARDS], transparent=(0,))


def team_sheet():
    """Entry 13, the sheet in kit 0's colours padded to the 2770 bytes extractFrame decodes, and
    entry 12, the PLTE chunk body and CRC of every kit to copy over it."""
    w = PLAYER_COLS * PLAYER_CELL
    h = (len(PLAYER) + PLAYER_COLS - 1) // PLAYER_COLS * PLAYER_CELL
    rows = [[0 if y % PLAYER_CELL < PLAYER_SHIRT_ROWS else 1] * w for y in range(h)]
    sheet = archive.pad_png(archive.png(rows, list(KITS[0])), 2770)
    return sheet, archive.palette_frames(sheet, KITS)


def main():
    cursor, cw, ch = CURSOR
    hud, hw, hh = HUD
    icons, iw, ih = ICONS
    sheet, kits = team_sheet()
    entries = [
        archive.frame_records(cursor),                 # 0 marker frames (sheet: entry 8)
        archive.frame_records([(GROUND_W, GROUND_H, 0, 0)]),  # 1 ground frame (entry 2, not read)
        ground(),                                      # 2 ground strip
        archive.frame_records(hud),                    # 3 HUD frames (sheet: entry 4)
        archive.flat_png(hw, hh, HUD_COLOUR),          # 4 HUD sheet
        angle_table(),                                 # 5 angle table
        sine_table(),                                  # 6 quarter sine
        action_table(),                                # 7 action table
        archive.flat_png(cw, ch, CURSOR_COLOUR),       # 8 marker sheet
        archive.flat_png(iw, ih, GOAL_COLOUR),         # 9 goal frame sheet
        archive.frame_records(icons),                  # 10 goal frame records
        pitch_map(),                                   # 11 pitch tile map
        kits,                                          # 12 kit palettes
        sheet,                                         # 13 team sheet
        archive.frame_records(PLAYER_FRAMES),          # 14 player frames
        ringtone(),                                    # 15 goal sound
    ]
    f2 = archive.pack(entries)
    assert len(f2) <= 6788, len(f2)   # loadResource reads at most 6788 bytes
    font_png, font_bin = font()
    files = {
        "f2.bin": f2,
        "pitch.png": archive.flat_png(8, PITCH_TILE_ROWS * 8, GRASS),
        "game_font.png": font_png,
        "game_font.bin": font_bin,
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-14s %5d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
