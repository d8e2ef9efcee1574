#!/usr/bin/env python3
"""Prints the data tables of PuzzleGame and GameScreen2 as the Java literals the code reads.

Each class reads its tables with decodeInts/decodeShorts(index, TABLES): at `index` a length,
then that many values, each one char of the string. Run: python3 tools/tables.py
"""
import math

LEVELS = 31
HAND = [8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 6, 8, 8, 6, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8]
LAYOUT = [0] * LEVELS                      # 0 ceiling, 1 hanging, 2 rotating hexagon
for level in (7, 14):
    LAYOUT[level - 1] = 1
for level in (12, 15, 18, 21):
    LAYOUT[level - 1] = 2

PUZZLE_GAME = {
    0: [0] * LEVELS,                                   # levelOrder: sprite base of each map node
    32: [1, 1, 1, 1, 1, 2],                            # pathWeights
    39: [0, 3, 7, 10, 14, 17, 21, 24, 28, 31],         # levelThresholds: last level of each area
    50: HAND,                                          # handSizes: pieces in the hand per level
}

ROUTE_A = [97, 96, 81, 80, 66, 65, 50, 49]
ROUTE_B = [113, 99, 114, 100, 115, 101, 116, 102]
ROUTE_C = [127, 142, 141, 157, 156, 171, 170, 186]
LABEL_IDS = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 18, 21]
LEVEL_PATHS = [[262144, 131072], [1], [8], [2], [4], [256], [16], [512], [16384, 2048], [1024],
               [64], [32], [128], [8192], [4096], [32768], [65536]]
CELL_CODES = [0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 3110, 3220, 3330, 3440, 3550, 3600, 3710, 1000,
              2000, 13010, 23020, 11, 22, 33, 44, 55, 30000, 40000, 50000, 60000]


def cube(c, r):
    x = c - (r - (r & 1)) // 2
    return x, -x - r, r


def rotate(c, r):
    """Cell index that (c, r) moves to when the hexagon of radius 5 around (7, 7) turns 60 degrees."""
    x, y, z = cube(c, r)
    ox, oy, oz = cube(7, 7)
    x, y, z = x - ox, y - oy, z - oz
    if max(abs(x), abs(y), abs(z)) > 5:
        return c + 15 * r
    x, z = -z + ox, -y + oz
    return x + (z - (z & 1)) // 2 + 15 * z


def angle(c, r):
    """Angle of the cell centre around the board centre (64, 57), 16.16 radians in 0..2pi."""
    dx, dy = 10 * c + 5 * (r & 1) - 11 - 64, 9 * r - 6 - 57
    if dx == 0 and dy == 0:
        return 0
    return int(round((math.atan2(dy, dx) % (2 * math.pi)) * 65536)) % 411775


ROTATION_ORDER = [192, 176, 80, 0, 144, 64, 224, 128, 160, 48, 96, 112, 16, 208, 32]
GAME_SCREEN2 = {index: [rotate(col, r) for r in range(15)] for col, index in enumerate(ROTATION_ORDER)}
GAME_SCREEN2.update({
    240: [0xffff, 0x40ff, 0xff40, 0xffff, 0x80ff, 0xff80, 0x80c0, 0xc0ff, 0xffc0],   # colorLight
    252: ROUTE_B,                                                                     # routeB
    261: [0x4040, 0x0080, 0x8000, 0x0080, 0x4080, 0x8040, 0x4060, 0x6080, 0x8060],   # colorDark
    276: [8, 18],                                                                     # turnDelays
    279: LABEL_IDS,                                                                   # tipLevels
    297: ROUTE_A,                                                                     # routeA
    309: CELL_CODES,                                                                  # cellValues
})


def packed(tables):
    chars = []
    for index in sorted(tables):
        values = tables[index]
        assert len(chars) <= index
        chars += [0] * (index - len(chars)) + [len(values)] + values
    return chars


def java_string(chars):
    special = {10: '\\n', 13: '\\r', 34: '\\"', 92: '\\\\'}
    return '"' + ''.join(special.get(c) or '\\u%04x' % c for c in chars) + '"'


def ints(values):
    return '{' + ', '.join(map(str, values)) + '}'


if __name__ == '__main__':
    for c in range(15):
        for r in range(15):
            p = c + 15 * r
            for _ in range(6):
                p = rotate(p % 15, p // 15)
            assert p == c + 15 * r
    print('PuzzleGame TABLES =', java_string(packed(PUZZLE_GAME)))
    print('GameScreen2 TABLES =', java_string(packed(GAME_SCREEN2)))
    print('highScores =', ints([10000, 8000, 6000, 4000, 2000]))
    print('layoutTypes =', ints(LAYOUT))
    print('routeC =', ints(ROUTE_C))
    print('levelTips =', ints(ints(p) for p in LEVEL_PATHS))
    print('cellAngles =', ints(ints(angle(c, r) for r in range(2, 13)) for c in range(2, 13)))
