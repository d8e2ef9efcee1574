#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from readable sources.

Run from the project root: python3 tools/resources.py
The art is blank placeholders (each PNG one plain colour) and the songs are silent.
"""
import os, struct, zlib

from tables import CELL_CODES, LAYOUT, ROUTE_A, ROUTE_B, ROUTE_C

OUT = 'src/main/resources'
LANGUAGES = 'ED'                 # language codes; each names its text file "/E", "/D"
GLYPHS = 66                      # glyphs 5..71 of the game's glyph bytes
GLYPH_W, GLYPH_H, FONT_ROWS = 5, 8, 2


def glyph_bytes(s):
    """The game's text encoding (as PuzzleGame.stringToBytes): ' ' 5, '|' 70, else ASCII - 27."""
    out = bytearray()
    for c in s.upper():
        b = ord(c)
        out.append(5 if b == 32 else 70 if b == 124 else b - 54 if b >= 97 else b - 27)
    return bytes(out)


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def silent_midi(quarters=1):
    # format 0, one track: tempo, a rest of the given half seconds, end of track
    rest = quarters * 96
    delta = bytes([0x80 | rest >> 7, rest & 0x7f]) if rest > 127 else bytes([rest])
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + delta + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def texts():
    rows = {}
    with open('tools/texts.txt', encoding='utf-8') as f:
        for line in f:
            if line.startswith('#') or not line.strip('\n'):
                continue
            n, *t = line.rstrip('\n').split('\t')
            rows[int(n)] = t
    assert sorted(rows) == list(range(121))
    return [[glyph_bytes(rows[n][i] if i < len(rows[n]) else '') for n in range(121)] for i in range(len(LANGUAGES))]


def language_file(lines):
    body = b''.join(lines)
    offsets, pos = b'', 0
    for line in lines:
        offsets += struct.pack('<H', pos)
        pos += len(line)
    return struct.pack('>h', 242 + len(body)) + offsets + body


# per-language entries of /1.dat: left soft key, right soft key (first run), right soft key
# (options), title, prompt, language name
LANGUAGE_ENTRIES = [
    ['SELECT', 'EXIT', 'BACK', 'LANGUAGE', 'CHOOSE A LANGUAGE', 'ENGLISH'],
    ['WAEHLEN', 'ENDE', 'ZURUECK', 'SPRACHE', 'BITTE WAEHLEN SIE EINE SPRACHE', 'DEUTSCH'],
]
# fonts: 0 titles and menus, 1 soft keys and body, 2 dialogs, 3 popups
FONT_COLOURS = [(255, 255, 255), (255, 255, 200), (40, 40, 40), (255, 230, 0)]


def dat_file():
    d = struct.pack('>b', len(LANGUAGES)) + LANGUAGES.encode() + struct.pack('>b', 6)
    entries = [[glyph_bytes(e) for e in lang] for lang in LANGUAGE_ENTRIES]
    for lang in entries:
        d += b''.join(struct.pack('>h', len(e)) for e in lang)
    for lang in entries:
        d += b''.join(lang)
    d += struct.pack('>bb', len(FONT_COLOURS), GLYPHS)
    # x of each glyph's left edge; glyph 70 (the line break) has no width
    offsets = [GLYPH_W * min(k, 65) + (GLYPH_W if k > 66 else 0) for k in range(GLYPHS + 2)]
    for colour in FONT_COLOURS:
        image = png(offsets[-1], GLYPH_H * FONT_ROWS, colour)
        d += struct.pack('>h', len(image)) + image
        d += struct.pack('>bbbb', FONT_ROWS, 4, 0, 1)      # rows, box extra height, text offset, spacing
        d += b''.join(struct.pack('>h', o) for o in offsets)
    return d


# every image the code loads: (width, height) from its draw calls, and a plain colour
IMAGES = {
    'oberon.png': (108, 76, (250, 250, 250)), 'splash.png': (128, 128, (40, 90, 160)),
    'gamecover.png': (128, 64, (90, 60, 30)), 'tiles.png': (200, 160, (120, 120, 200)),
    'sides.png': (16, 128, (60, 60, 90)), 'bottom.png': (128, 14, (70, 50, 30)),
    'map-back.png': (45, 128, (60, 140, 60)), 'town.png': (96, 100, (150, 170, 90)),
    'ship.png': (64, 40, (130, 90, 50)), 'graphics3.png': (128, 128, (180, 140, 90)),
    'canon2.png': (18, 18, (80, 80, 80)), 'canon22.png': (16, 16, (110, 110, 110)),
}
for n in range(1, 10):
    IMAGES['scb%d.png' % n] = (116, 40, (90, 150 + n * 10, 200))

SONGS = ['Music2_Scrubble_2.mid', 'lose.mid', 'level_complete.mid', 'BombExplode.mid', 'Match.mid',
         'crate.mid', 'drop.mid', 'dangerbar.mid']


def map_file():
    # x, y of the 31 level nodes on the map, rows of eight going back and forth over the town
    d = b''
    for i in range(31):
        row, k = divmod(i, 8)
        x = 6 + 12 * (k if row % 2 == 0 else 7 - k)
        d += struct.pack('<hh', x, 30 + 20 * row)
    return d




def hex_distance(col, row):
    def cube(c, r):
        x = c - (r - (r & 1)) // 2
        return x, -x - r, r
    a, b = cube(col, row), cube(7, 7)
    return max(abs(a[i] - b[i]) for i in range(3))


# the special cells of each level, by (col, row) -> cell code; (7, 5) is straight above the cannon
FEATURES = {
    2: {(6, 6): 20},                                   # hangs from the left cell of the pair above
    4: {(7, 5): 3110, (3, 5): 3110},                   # token
    5: {(6, 6): 1000},                                 # stone, hanging under the pair
    6: {(7, 5): 3220},                                 # bomb
    8: {(7, 5): 2000},                                 # reflector
    9: {(7, 5): 13010, (6, 5): 23020, (8, 5): 23020},  # shell, double shells
    10: {(7, 5): 3330},                                # painter
    11: {(7, 5): 11, (6, 5): 22},                      # overlays
    13: {(7, 5): 3440},                                # flyer
    14: {(7, 5): 3550, (6, 5): 33},                    # grabber, charge
    16: {(7, 5): 3600, (6, 5): 44, (8, 5): 55},        # wildcard, overlay, +50 piece
    17: {(7, 5): 90, (6, 5): 3710},                    # random colour, random type
}
CENTRE_CODES = {12: 30000, 15: 40000, 18: 50000, 21: 60000}
ROUTES = ROUTE_A + ROUTE_B + ROUTE_C
# the centre's empty slots; on level 21 also a way up to them from the cannon
EMPTY_SLOTS = {15: (97, 98), 18: (111, 113, 127, 128), 21: (111, 113, 127, 128, 142, 157, 158)}


def level_layout(level):
    """121 indices into GameScreen2's cell codes for the interior cells (2..12, 2..12)."""
    colours = min(3 + (level - 1) // 3, 8)
    cells = []
    for k in range(121):
        col, row = 2 + k % 11, 2 + k // 11
        colour = 1 + (col // 2 + row) % colours
        code = colour * 10 if row < 6 else 0
        if level == 1:
            # one colour: every shot that touches it clears the board
            code = 10 if row < 4 and 4 <= col <= 10 else 0
        elif level == 2 or level == 5:
            # a pair under the board's middle, and a cell hanging from the left one only
            code = colour * 10 if row < 5 else 30 if (col, row) in ((6, 5), (7, 5)) else 0
        elif LAYOUT[level - 1] == 2:
            # the hexagon around the centre cell, with the routes of the centre's balls
            d, index = hex_distance(col, row), col + 15 * row
            code = colour * 10 if d <= 3 or (level == 12 and index in ROUTES and d <= 4) else 0
            if index in EMPTY_SLOTS.get(level, ()):
                code = 0
            if level == 12 and index in (97, 113):
                code = 3220                            # bombs next to the centre, by cells of their colour
            if level == 12 and index in (98, 128):
                code = 20
            if d == 0:
                code = CENTRE_CODES[level]
        code = FEATURES.get(level, {}).get((col, row), code)
        cells.append(CELL_CODES.index(code))
    return bytes(cells)


def packs_file():
    # 31 layouts, then the six type weights of the random-type cells of levels 14..31; level 17's
    # random cell can only become a grabber (type 5)
    weights = {17: [0, 0, 0, 0, 2, 0]}
    return b''.join(level_layout(level) for level in range(1, 32)) + b''.join(
        bytes(weights.get(level, [1, 1, 1, 1, 1, 1])) for level in range(14, 32))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('1.dat', dat_file())
    write('map.dat', map_file())
    write('packs', packs_file())
    for code, lines in zip(LANGUAGES, texts()):
        write(code, language_file(lines))
    for name, (w, h, colour) in IMAGES.items():
        write(name, png(w, h, colour))
    # the looping theme lasts a minute: MicroEmulator restarts a looping player whose end of track
    # comes in just after stop(), so the rarer its end, the rarer a theme left playing
    for name in SONGS:
        write(name, silent_midi(120 if name == SONGS[0] else 1))


if __name__ == '__main__':
    main()
