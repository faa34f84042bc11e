"""Readable source of /f1.bin, the menu archive (built by tools/build_f1.py).

Everything here is laid out as GameUi and GameCanvas read it; the comments name the reader.
Texts are plain English written for this build. Images are placeholders.
"""

# ================================================================================================
# Colours (0xRRGGBB)
# ================================================================================================
# Font 0 has two frames (entry 2). setFontVariant takes the colour 0x080808 as "frame 1" and any
# other colour as "frame 0"; the code passes 0x080808 for text on its dark fills (selected rows,
# red bars) and 0xFFFFFF for text on light ones (card rows, panels, the soft keys on the default
# light background). So frame 0 has dark glyphs and frame 1 light glyphs, and a panel's "text
# colour" below names the background the text stands on.
ON_LIGHT = 0xFFFFFF                     # frame 0: dark text
ON_DARK = 0x080808                      # frame 1: light text
GLYPHS_DARK, GLYPHS_LIGHT = (0x08, 0x08, 0x08), (0xFF, 0xFF, 0xFF)
TITLE_RED = 0x8C0800                    # title bars (the colour drawImageBar uses)
GREEN = 0x2E5A2A                        # menu body
CHOICE_GREEN = 0x6A9A5A                 # body of screens without a selection bar (dark/white text)
PALE = 0xCCD5BD                         # light body (the code's own background colour)
STRIP = 0xB4BEA4                        # bottom strip behind the soft keys (always dark text)
NO_FILL = 0x40000000                    # panel fill with a top bit set: no background
CENTRE_LIST = 0x01000000                # panel fill flag: centre the menu items vertically

# ================================================================================================
# Fonts. Glyphs are rows top to bottom, '#' inked; a third value is the rise above the baseline
# (default: the glyph's height). The first glyph is the space: unmapped characters advance by it.
# ================================================================================================
# Font 0 (entries 0, 1, 2): the menu font. drawCasedText upper-cases everything but font 2, so it
# has capitals only; lower-case letters map to them. 4x6 capitals, line height 6.
FONT0 = [
    (" ", "... ... ... ... ... ..."),
    ("A", ".##. #..# #..# #### #..# #..#"), ("B", "###. #..# ###. #..# #..# ###."),
    ("C", ".### #... #... #... #... .###"), ("D", "###. #..# #..# #..# #..# ###."),
    ("E", "#### #... ###. #... #... ####"), ("F", "#### #... ###. #... #... #..."),
    ("G", ".### #... #... #.## #..# .###"), ("H", "#..# #..# #### #..# #..# #..#"),
    ("I", "### .#. .#. .#. .#. ###"), ("J", "..## ...# ...# ...# #..# .##."),
    ("K", "#..# #.#. ##.. #.#. #..# #..#"), ("L", "#... #... #... #... #... ####"),
    ("M", "#...# ##.## #.#.# #...# #...# #...#"), ("N", "#..# ##.# #.## #..# #..# #..#"),
    ("O", ".##. #..# #..# #..# #..# .##."), ("P", "###. #..# #..# ###. #... #..."),
    ("Q", ".##. #..# #..# #..# #.#. .#.#"), ("R", "###. #..# #..# ###. #.#. #..#"),
    ("S", ".### #... .##. ...# ...# ###."), ("T", "### .#. .#. .#. .#. .#."),
    ("U", "#..# #..# #..# #..# #..# .##."), ("V", "#...# #...# #...# .#.#. .#.#. ..#.."),
    ("W", "#...# #...# #...# #.#.# ##.## #...#"), ("X", "#...# .#.#. ..#.. ..#.. .#.#. #...#"),
    ("Y", "#...# #...# .#.#. ..#.. ..#.. ..#.."), ("Z", "#### ...# ..#. .#.. #... ####"),
    ("0", ".##. #..# #.## ##.# #..# .##."), ("1", ".#. ##. .#. .#. .#. ###"),
    ("2", ".##. #..# ..#. .#.. #... ####"), ("3", "###. ...# .##. ...# ...# ###."),
    ("4", "..#. .##. #.#. #### ..#. ..#."), ("5", "#### #... ###. ...# ...# ###."),
    ("6", ".##. #... ###. #..# #..# .##."), ("7", "#### ...# ..#. .#.. .#.. .#.."),
    ("8", ".##. #..# .##. #..# #..# .##."), ("9", ".##. #..# #..# .### ...# .##."),
    (".", ". . . . . #"), (",", ".. .. .. .. .# #."), (":", ". # . . # ."),
    ("!", "# # # # . #"), ("?", ".##. #..# ..#. .#.. .... .#.."), ("-", "... ... ### ... ... ..."),
    ("+", "... .#. ### .#. ... ..."), ("/", "...# ..#. ..#. .#.. .#.. #..."),
    ("(", ".# #. #. #. #. .#"), (")", "#. .# .# .# .# #."), ("'", "# # . . . ."),
    ("=", "... ### ... ### ... ..."), ("*", "... #.# .#. #.# ... ..."),
    ("#", ".#.# #### .#.# #### .#.# ...."),
]
FONT0_ALIASES = {chr(c + 32): chr(c) for c in range(ord("A"), ord("Z") + 1)}   # a-z -> A-Z

# Font 2 (entries 5, 6): the title font, light on the red title bars and the loading bar.
# drawCasedText lower-cases its text, so it has lower-case letters; capitals map to them. Its
# spacing is -1, so each glyph's width carries 2 clear columns (pad). Digits and punctuation are
# font 0's. loadFonts adds 4 to its line height and keeps the descent of g, j, p, q, y.
FONT2 = [
    (" ", "... ... ... ... ..."),
    ("a", ".### #..# #..# .###"), ("b", "#... #... ###. #..# #..# ###."),
    ("c", ".### #... #... .###"), ("d", "...# ...# .### #..# #..# .###"),
    ("e", ".##. #### #... .###"), ("f", ".## #.. ### #.. #.. #.."),
    ("g", ".### #..# #..# .### ...# .##.", 4), ("h", "#... #... ###. #..# #..# #..#"),
    ("i", "# . # # # #"), ("j", ".# .. .# .# .# .# .# #.", 6),
    ("k", "#... #... #..# ###. #.#. #..#"), ("l", "# # # # # #"),
    ("m", "####. #.#.# #.#.# #.#.#"), ("n", "###. #..# #..# #..#"),
    ("o", ".##. #..# #..# .##."), ("p", "###. #..# #..# ###. #... #...", 4),
    ("q", ".### #..# #..# .### ...# ...#", 4), ("r", "#.## ##.. #... #..."),
    ("s", ".### ##.. ..## ###."), ("t", ".#. ### .#. .#. .##"),
    ("u", "#..# #..# #..# .###"), ("v", "#...# #...# .#.#. ..#.."),
    ("w", "#...# #.#.# #.#.# .#.#."), ("x", "#..# .##. .##. #..#"),
    ("y", "#..# #..# #..# .### ...# .##.", 4), ("z", "#### ..#. .#.. ####"),
] + [g for g in FONT0 if g[0] in "0123456789.,:!?-+/()'="]
FONT2_ALIASES = {chr(c): chr(c + 32) for c in range(ord("A"), ord("Z") + 1)}   # A-Z -> a-z
FONT2_COLOUR = GLYPHS_LIGHT

# ================================================================================================
# Placeholder images: one flat colour each, sized by their frame records.
# ================================================================================================
SPLASH = [                              # entries 7, 8, 9: shown 2 s each on white in mode 2
    ((96, 40), (0x20, 0x30, 0x80)),
    ((96, 40), (0x20, 0x70, 0x30)),
    ((112, 56), (0x8C, 0x08, 0x00)),
]

# Entry 3 / entry 4: the kit sheet (GameUi sprites[1], the match HUD's badges as image 8), frames
# (w, h, x, y). Frames 0-16 are the place badges (dataBlock jersey, venue and level ids), 17 and
# 18 the career sides' HUD badges, 19 the small mark on the results tables.
KIT_COLOUR = (0xA0, 0xAA, 0xC8)
KIT_FRAMES = [(24, 15, (i % 5) * 24, (i // 5) * 15) for i in range(19)] + [(8, 8, 96, 45)]
KIT_SHEET = (120, 60)

# Entry 12 / entry 13: the icon sheet (sprites[2]), frames (w, h, x, y). 0-5 the best-attribute
# marks of player cards (bestAttribute), 6-10 the attribute rows' icons (rankIcons[6..10]), 11 the
# computer side and 12 the player's side (kit screen, results), 13 the lock over closed levels.
ICON_COLOUR = (0xE6, 0xC8, 0x3C)
ICON_FRAMES = [(12, 10, 12 * i, 0) for i in range(11)] + [(12, 12, 12 * i, 0) for i in range(11, 14)]
ICON_SHEET = (168, 12)

# ================================================================================================
# Texts (table 0). These numbers are picked by the code; every other text a screen names gets a
# free number from the builder. Text 1 is the About text: onEvent(0) writes the jar's
# MIDlet-Version over it from its 24th character, so ABOUT_HEAD is exactly 24 characters and a
# 10-character slot follows.
# ================================================================================================
ABOUT_HEAD = "A football game\nVersion "
VERSION_SLOT = "?         "
ABOUT = (ABOUT_HEAD + VERSION_SLOT + "\n\nMade for phones with a 128x128 screen.\n\n"
         "The pictures of this build are placeholders.")

TEXTS = {
    1: ABOUT,
    # Tournament stage, two lines: the bracket's titles (screen 32) and the career menu's message
    # for the tournament item (screen 23). 7/6 first round, 5/4 semi final, 3/2 final, 9/8 won.
    7: "Tournament", 6: "First round",
    5: "Tournament", 4: "Semi final",
    3: "Tournament", 2: "Final",
    9: "Tournament", 8: "Won",
    10: "Loading",                      # drawn on the loading bar (font 2)
    11: "Owned",                        # shop card the squad already has
    12: "For sale",                     # shop header, followed by the number of cards left
    18: "Pay",                          # "Pay 120" / "Pay 500 ?" confirmations
    20: "Total",                        # points table total
    26: "Squad rating", 25: "too low",  # tournament locked: average rating short
    29: "Not enough", 28: "coins",      # tournament or shop: coins short
    27: "Your team",                    # career menu, team item: title
    100: "Buy players", 31: "and train",  # career menu, team item: message
    34: "Friendly",                     # career menu, friendly item: title
    33: "Win friendlies", 32: "to earn coins",  # career menu, friendly item: message
    35: "Need ",                        # "Need 52" (required squad rating)
    36: "Cost ",                        # "Cost 120" (coins being spent)
    37: "Coins ",                       # "Coins 2000"
    38: "Won ",                         # "Won 3/8" (friendlies won at this level)
    43: "Yes", 71: "No",                # answers of the confirmations
    47: "Replace?",                     # shop: put the bought player in this squad row?
    55: "Select",                       # left soft key
    101: "",                            # left soft key when there is nothing to select
}

HELP_PLAY = ("Two sides of four play on a small pitch. Score more goals than the other side: "
             "the first side to reach the goal target set in Settings wins the match.\n\n"
             "Skilful play fills your power bar at the top. When it is full, a skill move "
             "becomes a super move.")
HELP_CONTROLS = ("2 4 6 8 or arrows: run.\n1 3 7 9: run diagonally.\n"
                 "With the ball, 5: tap to pass, hold to shoot.\n"
                 "Without it, 5: tap to switch player, hold to slide tackle.\n"
                 "* # or left soft key: skill move.\nRight soft key: pause menu.")
HELP_MENUS = ("2 and 8 or up and down: move the cursor.\n4 and 6 or left and right: change a value.\n"
              "5 or the left soft key: select.\nRight soft key: back.\n"
              "On long texts 2 and 8 turn the page.")
HELP_CAREER = ("Name your player, spend coins on his skills, name your team and pick a level.\n\n"
               "Friendlies earn coins. A cup needs a squad rating and an entry fee. Win three "
               "rounds to open the next level.\n\nMatch points: goal 10, dribble 7, style 4, "
               "super move 50, win 300. Points become coins.")
HELP_SETTINGS = ("Head start: goals one side has at kick off.\n\n"
                 "Goals to win: the match ends when a side reaches it. It is always more than "
                 "the head start.")

# ================================================================================================
# Lists (table 1): getEntryValue(list, n) is the text of entry n.
# ================================================================================================
# Places: the id space of the kit badges, the 16 teams (jersey ids 0-15), the venues and the
# career levels (ids 0-16). List 4 names them, 5 is the code under a kit, 6 a line about the
# place, 7 the cup played there.
PLACES = [
    ("Harbour", "HAR", "Quay side court"), ("Old Town", "OLD", "Cobbled square"),
    ("Riverside", "RIV", "River path"), ("Hilltop", "HIL", "Car park on the hill"),
    ("Market", "MKT", "Market square"), ("Station", "STN", "Station yard"),
    ("Canal", "CAN", "Canal towpath"), ("Park Lane", "PRK", "Tree lined lane"),
    ("Docklands", "DOC", "Warehouse yard"), ("North End", "NTH", "North estate"),
    ("South Side", "STH", "South estate"), ("West Gate", "WST", "By the city gate"),
    ("East Yard", "EST", "Goods yard"), ("Bridge", "BRG", "Under the bridge"),
    ("Factory", "FAC", "Old factory floor"), ("Beach", "BCH", "Sand court"),
    ("Rooftop", "TOP", "Roof top cage"),
]
OWN_TEAMS = [("Blue Comets", "BLU"), ("Red Foxes", "RED"), ("Green Owls", "GRN"),
             ("Gold Bears", "GLD"), ("Night Wolves", "NGT"), ("Sun Hawks", "SUN"),
             ("Iron Goats", "IRN"), ("Sea Crabs", "SEA")]
CREWS = [("Alley Cats", "ALC"), ("Brick Boys", "BRB"), ("Corner Crew", "CRC"), ("Drain Rats", "DRR"),
         ("Echo Squad", "ECH"), ("Fence Jumpers", "FEN"), ("Gutter Kings", "GUT"), ("Hoop Town", "HOO"),
         ("Kerb Side", "KRB"), ("Lamp Posts", "LMP"), ("Mud Larks", "MUD"), ("Neon Nights", "NEO"),
         ("Pigeons", "PIG"), ("Rail Runners", "RAI"), ("Stray Dogs", "STR"), ("Tin Cans", "TIN"),
         ("Underpass", "UND"), ("Van Drivers", "VAN"), ("Wall Riders", "WAL"), ("Yard Birds", "YAR")]
HEAD_START = ["You +5", "You +4", "You +3", "You +2", "You +1", "None",
              "CPU +1", "CPU +2", "CPU +3", "CPU +4", "CPU +5"]     # settings[1] 0..10, 5 even
VENUES = [0, 1, 2, 4, 6, 8, 13, 14, 15, 16]       # place ids of the 10 quick-match venues
LEVEL_PLACES = [6, 16, 2, 12, 8, 10, 7, 11, 15, 5]  # place id of each career level (as drawCareer's badges)

LISTS = {
    0: [n for n, _ in OWN_TEAMS],                 # career team names (screen 20)
    1: [s for _, s in OWN_TEAMS],                 # ... short, in the cup bracket
    2: [n for n, _ in CREWS],                     # opponents of the career cards
    3: [s for _, s in CREWS],                     # ... short, in the cup bracket
    4: [n for n, _, _ in PLACES],                 # place / team names
    5: [s for _, s, _ in PLACES],                 # code under a kit (screen 16)
    6: [d for _, _, d in PLACES],                 # line about the place (venue, level)
    7: [n + " Cup" for n, _, _ in PLACES],        # cup of the place (career levels)
    8: ["GK", "DF", "MF", "FW"],                  # position, by player stat 1
    9: ["Speed", "Power", "Aim", "Skill", "Tackle"],  # player attributes 3..7
    10: ["Off", "On"],                            # sound (options, item 2)
    11: ["Easy", "Normal", "Hard"],               # settings[0]
    12: HEAD_START,                               # settings[1]
    13: ["Kick off", "", "", "", "", "", "", "Goal!", "Own goal!"],  # match emblems 0, 7, 8
    14: ["Trick"] * 10 + ["Super move"],          # special move captions (moves 0-5, 10)
    15: [str(n) for n in range(11)],              # settings[2], goals to win 1..10
    16: ["Left team", "Right team"],              # kit screen: the side you play
    17: [PLACES[v][0] for v in VENUES],           # quick-match venue choice
    18: [PLACES[p][0] + " Cup" for p in LEVEL_PLACES],  # career level choice
}

# ================================================================================================
# Layouts (table 4). A panel is (fill, normal text colour, selected text colour, align, font,
# x, y, width, height); align 17 centres, 20 starts at the left. Panel 0 of the usual layouts is
# the title bar (height = font 2's line height + 5, as drawTeamNameList and drawShop expect),
# then the body (the focus panel, which holds the screen's entries and items), then the strip
# behind the soft keys. At most 4 panels (screen bytes 6-9 give the rows of panels 0-3).
# ================================================================================================
TITLE_PANEL = (TITLE_RED, ON_DARK, ON_DARK, 17, 2, 0, 0, 128, 15)
STRIP_PANEL = (STRIP, ON_LIGHT, ON_LIGHT, 20, 0, 0, 117, 128, 11)


def body(fill, normal, selected, align, x=0, y=15, w=128, h=102):
    """A body panel in font 0 (the focus panel) and, when narrower than the screen, a full-width
    panel of the same fill behind it."""
    main = (fill, normal, selected, align, 0, x, y, w, h)
    if w == 128:
        return [TITLE_PANEL, main, STRIP_PANEL], 1
    return [TITLE_PANEL, (fill & 0xFFFFFF, normal, selected, 20, 0, 0, 15, 128, 102), main, STRIP_PANEL], 2


LAYOUTS = {
    # name: (flags: 1 no wrap-around, 2 no selection; scroll step; scroll panel; panels, focus panel)
    "menu": (0, 0, -1) + body(GREEN | CENTRE_LIST, ON_DARK, ON_DARK, 17),
    "menu_left": (0, 0, -1) + body(GREEN | CENTRE_LIST, ON_DARK, ON_DARK, 20, 12, w=112),
    "confirm": (0, 0, -1) + body(GREEN, ON_DARK, ON_DARK, 17),
    "choice": (0, 0, -1) + body(CHOICE_GREEN, ON_LIGHT, ON_DARK, 17),   # no selection bar: colour only
    "notice": (0, 0, -1) + body(GREEN | CENTRE_LIST, ON_DARK, ON_DARK, 17),
    "text": (0, 0, -1) + body(GREEN, ON_DARK, ON_DARK, 20, 3, 17, 122, 99),
    # Screens drawn by drawScreenItem: on green, on green with dark default text (their drawers
    # leave it to the panel), and on the light ground some drawers write dark text on.
    "drawer": (0, 0, -1) + body(GREEN, ON_DARK, ON_DARK, 20, 4, w=120),
    "drawer_light": (0, 0, -1) + body(GREEN, ON_LIGHT, ON_LIGHT, 20, 4, w=120),
    "drawer_pale": (0, 0, -1) + body(PALE, ON_LIGHT, ON_DARK, 20, 4, w=120),
    "full": (0, 0, -1, [(GREEN, ON_DARK, ON_DARK, 20, 0, 0, 0, 128, 117), STRIP_PANEL], 0),
}

# ================================================================================================
# Screens (table 2). Body entries and menu items are 4 bytes: text, kind, target screen or value
# list, command (also the drawer kind drawScreenItem gets).
#   label(text)       kind 0: a line of text
#   wrapped(text)     kind 1: wrapped text paged with up/down
#   drawer(k)         kind 2: nothing drawn by default; drawScreenItem draws kind k
#   link(text, s, c)  kind 3: select runs command c (if given), then opens screen s
#   value(text, l)    kind 4: the label, then entry menuValues[item] of list l, changed by left/right
#   shown(text, l, c) kind 9: only the value; commands run with phase 1/4 on left/right
# Soft keys: (text, action, target, command): action 3 opens target, 8 acts as the focused item,
# 0 only runs the command, -1 does nothing. None: no key.
# ================================================================================================


def label(text, drawer_kind=0):
    return (text, 0, 0, drawer_kind)


def wrapped(text):
    return (text, 1, 0, 0)


def drawer(kind):
    return ("", 2, 0, kind)


def link(text, screen, command=0):
    return (text, 3, screen, command)


def value(text, lst, command=0):
    return (text, 4, lst, command)


def shown(text, lst, command):
    return (text, 9, lst, command)


SELECT = ("Select", 8, 0, 0)


def back(screen):
    return ("Back", 3, screen, 0)


def go(text, screen, command=0):
    return (text, 3, screen, command)


def command(text, cmd):
    return (text, 0, 0, cmd)


def screen(layout, title, body=(), items=(), left=None, right=None):
    return dict(layout=layout, title=title, body=list(body), items=list(items), left=left, right=right)


SCREENS = {
    # --- main menu, options, settings, help, about, exit ------------------------------------------
    0: screen("menu", "Main menu",
              items=[link("Play", 6), link("Options", 1), link("Help", 7), link("About", 10),
                     link("Exit", 3)],
              left=SELECT, right=go("Exit", 3)),
    # Item 2 must be the sound (menuValues[2], command 2); processKey swaps the left key to text
    # 101 while the cursor is on it.
    1: screen("menu_left", "Options",
              items=[link("Settings", 2), link("New career", 4), value("Sound", 10, 2)],
              left=SELECT, right=back(0)),
    # Items 0-2 show settings[0..2]; processKey changes them with left/right by its own rules.
    2: screen("menu_left", "Settings",
              items=[value("Difficulty", 11), value("Head start", 12), value("Goals to win", 15),
                     link("Help", 24)],
              left=SELECT, right=back(1)),
    3: screen("confirm", "Exit", body=[label(""), label("Leave the game?"), label("")],
              items=[link("Yes", 3, 6), link("No", 0)],
              left=SELECT, right=back(0)),
    4: screen("choice", "New career", body=[label(""), label("Delete all career"), label("progress?"),
                                            label("")],
              items=[link("Yes", 1, 7), link("No", 1)],
              left=SELECT, right=back(1)),
    # In a match (mode 7) the right key of screen 7 goes back to the pause menu (processKey).
    7: screen("menu", "Help",
              items=[link("How to play", 8), link("Controls", 9), link("Menu keys", 11),
                     link("Career", 12)],
              left=SELECT, right=back(0)),
    8: screen("text", "How to play", body=[wrapped(HELP_PLAY)], right=back(7)),
    9: screen("text", "Controls", body=[wrapped(HELP_CONTROLS)], right=back(7)),
    10: screen("text", "About", body=[wrapped(ABOUT)], right=back(0)),
    11: screen("text", "Menu keys", body=[wrapped(HELP_MENUS)], right=back(7)),
    12: screen("text", "Career", body=[wrapped(HELP_CAREER)], right=back(7)),
    24: screen("text", "Settings", body=[wrapped(HELP_SETTINGS)], right=back(2)),

    # --- quick match: play menu, teams, line-ups, side, venue -------------------------------------
    # Leaving screen 6 for the career without a save goes to name entry (18) instead of 22.
    6: screen("menu", "Play",
              items=[link("Quick match", 13), link("Career", 22)],
              left=SELECT, right=back(0)),
    # Two team pickers (drawTeamPicker kinds 9 and 10); left/right change the team (processKey).
    13: screen("drawer", "Teams",
               items=[link("Your team", 14, 9), link("Other team", 14, 10)],
               left=("Next", 8, 0, 0), right=back(6)),
    14: screen("drawer", "Your team", body=[drawer(11)], left=go("Next", 15), right=back(13)),
    15: screen("drawer", "Other team", body=[drawer(12)], left=go("Next", 16), right=back(14)),
    # drawKitSelect (kind 14); left/right pick the side (value list 16); command 13 swaps.
    16: screen("drawer", "Kits", items=[shown("Side", 16, 14)],
               left=go("Next", 17, 13), right=back(15)),
    # drawVenuePanel (kind 16); command 16 keeps the venue, command 15 starts the match.
    17: screen("drawer_light", "Venue", items=[shown("Venue", 17, 16)],
               left=command("Play", 15), right=back(16)),

    # --- in the match: pause menu and leaving -----------------------------------------------------
    37: screen("menu", "Paused",
               items=[link("Resume", 37, 45), link("Restart", 37, 46), link("Help", 7), link("Quit match", 5)],
               left=SELECT, right=command("Resume", 45)),
    5: screen("choice", "Quit match", body=[label(""), label("Leave the match?"), label("")],
              items=[link("Yes", 0, 8), link("No", 37)],
              left=SELECT, right=back(37)),
    # After a match (onEvent(8, 35)): the five stat rows of drawResultTable (kinds 35-39).
    35: screen("drawer_light", "Result",
               body=[label("Goals", 35), label("Shots", 36), label("Style", 37),
                     label("Dribbles", 38), label("Moves", 39)],
               left=go("Next", 6)),

    # --- career -----------------------------------------------------------------------------------
    18: screen("drawer_pale", "Your name", body=[drawer(17)], left=go("Next", 19), right=back(6)),
    19: screen("drawer_pale", "Your player", body=[drawer(18)], left=go("Next", 20), right=back(18)),
    20: screen("drawer", "Team name", body=[drawer(19)], left=go("Next", 21), right=back(19)),
    21: screen("drawer", "Your squad", body=[drawer(22)], left=go("Next", 22, 20), right=back(20)),
    # Level picker: drawCareer kind 23; select is processKey's (unlocked levels only).
    22: screen("drawer_pale", "Career", items=[shown("Level", 18, 23)],
               left=("Select", -1, 0, 0), right=back(6)),
    # Career menu: drawCareer kinds 24-26 under the items; command 26 enters the cup if allowed.
    23: screen("drawer_pale", "Career",
               items=[link("Friendly", 30, 24), link("Team", 25, 25), link("Cup", 23, 26)],
               left=SELECT, right=back(22)),
    25: screen("menu", "Team",
               items=[link("Squad", 27), link("Shop", 28), link("Train player", 26)],
               left=SELECT, right=back(23)),
    26: screen("drawer_pale", "Train", body=[drawer(28)], left=go("OK", 25, 27), right=back(25)),
    27: screen("drawer", "Squad", body=[drawer(29)], right=back(25)),
    28: screen("drawer_pale", "Shop", body=[drawer(30)], left=go("Select", 29), right=back(25)),
    29: screen("drawer", "Shop", body=[drawer(31)], left=("Select", -1, 0, 0), right=back(28)),
    30: screen("drawer", "Friendly", body=[drawer(11)], left=command("Play", 15), right=back(23)),
    31: screen("drawer", "Cup", body=[drawer(11)], left=go("Next", 32), right=back(23)),
    32: screen("full", "", body=[drawer(33)], left=command("Play", 15), right=back(31)),
    33: screen("notice", "Cup won", body=[label(""), label("Well played!"), label("You won the"), label("", 34)],
               left=go("OK", 22)),
    34: screen("notice", "Champion", body=[label(""), label("You have won"), label("every cup."),
                                          label("Well played!")],
               left=go("OK", 22)),
    # Points after a career match: drawPointsTable kinds 40-44 and the total (text 20).
    36: screen("drawer_light", "Points",
               body=[label("Goals", 40), label("Dribbles", 41), label("Style", 42),
                     label("Super", 43), label("Win", 44)],
               left=go("OK", 23)),
}

# ================================================================================================
# dataBlock (entry 11). Byte 4.. hold the u16 offsets of the sections below, byte 20 the offset
# of the custom player's name slot (12 bytes: u16, then 10 name characters).
# ================================================================================================
# Player names: name id n is ONSETS[n // 16] + ENDINGS[n % 16] (256 names, made up for this build).
ONSETS = ["Ba", "Co", "Da", "Fe", "Ga", "Hu", "Jo", "Ka", "Lo", "Ma", "Ne", "Pa", "Ro", "Sa", "Ti", "Vo"]
ENDINGS = ["ran", "lik", "mos", "nez", "ter", "vic", "bel", "dor", "gan", "ski", "ton", "rez",
           "lin", "sen", "mar", "kov"]

# Team t (jersey / place id t) owns player entries 16t..16t+15: (name id, position 0 GK .. 3 FW,
# rating, strongest attribute 0-4). Every team has all four positions, keeper first, so the
# line-up rule (slot n takes the first entry of position >= n) stays inside the team.
POSITIONS = [0, 1, 2, 3, 1, 2, 3, 0, 1, 2, 3, 1, 2, 3, 1, 3]
TEAM_BASE = [52, 48, 55, 45, 60, 50, 47, 58, 62, 44, 53, 57, 49, 65, 46, 54]   # team strength


def team_players(t):
    return [(16 * t + k, POSITIONS[k], TEAM_BASE[t] + (k * 7) % 13 - 6, k % 5) for k in range(16)]


# Starting squad (screen 21): 14 player entries, of which the code reads indexes 0, 2, 3, 8, 9,
# 12, 13 as squad rows 0-6 (row 0 the keeper).
STARTING_SQUAD = [9 * 16 + 0, 0, 9 * 16 + 1, 14 * 16 + 2, 0, 0, 0, 0, 3 * 16 + 3, 9 * 16 + 4, 0, 0,
                  14 * 16 + 5, 3 * 16 + 6]

# Career levels: (place id, squad rating needed, entry fee). Level i is drawn with badge
# LEVEL_PLACES[i].
LEVELS = [(p, need, fee) for p, need, fee in zip(
    LEVEL_PLACES, [0, 44, 46, 48, 50, 52, 54, 56, 58, 60],
    [0, 200, 300, 400, 500, 600, 700, 800, 900, 1000])]


# Shop: 5 cards per level, (player entry, price x 2 as stored; the shop halves it).
def shop(level):
    return [(((level + 3 * n) % 16) * 16 + 4 + n + level % 3, 2 * (300 + 60 * level + 100 * n))
            for n in range(5)]


# Cards: 7 per level (card number = level * 7 + i), (crew name id, strength, 4 player entries).
# Friendlies take card nextFriendly; the cup draws all seven.
def card(level, i):
    team = (level * 7 + i) % 16
    return ((level * 7 + i) % len(CREWS), 40 + 3 * level + i,
            [team * 16 + 0, team * 16 + 1, team * 16 + 2, team * 16 + 3])
