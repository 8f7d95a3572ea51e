"""The race's placeholder data; tools/resources.py calls write(outdir) at its end.

Package 7: per track, geometry at 8192 * t, roadside objects at 49152 + 2048 * t, rails at
61440 + 1024 * t (GameData.TRACK_DATA, MAP_DATA, RAIL_DATA).
Package 8: sprite sets at 4096 * k (sheet, then modules at +1024, frames at +2048, sequences at
+3072), car sheets at 32768 + 1024 * colour, sound effects at 40960 + 64 * i (GameData's *_SET,
CAR_SHEETS, SFX_DATA).
Package 4: a 1x1 picture at every MapLoader.codes* id; package 9: a shape at every
RailDrawer.typeCodes id.
"""
import math
import os
import re
import struct

import resources
from resources import pack, png, quad_rows, rows_table, shorts_table, midi

HERE = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.join(HERE, "..", "src", "main", "java")

TRACK_LENGTHS = [560, 560, 580, 600, 760, 760]  # longer than the last checkpoint of checkpointSets
WIDTH = 64        # road width in units; the car is 16
SHOULDER = 16     # GameData.shoulderWidth
CURVE = 30        # sectors per 90-degree curve, 3 degrees each
RAIL_TYPE = 2
TREE_TYPE = 0
SIGN_TYPE = 20    # RailDrawer always loads type 20

CAR_COLOURS = [0xFFC03030, 0xFF3050C0, 0xFF30A040, 0xFFE0E0E0, 0xFF202020, 0xFFE0C020]


def track(length):
    """One half is a straight, an S-bend, a right curve, a straight with a hill, a right curve and
    a straight; the other half repeats it turned by 180 degrees, so the loop closes exactly."""
    half = length // 2
    side = (half - 160) // 2
    turns, layouts = [], []
    for kind, count in [(0, 40), (-3, 5), (3, 5), (0, side), (3, CURVE), (0, side), (3, CURVE), (0, 50)]:
        start = len(turns)
        turns += [kind] * count
        if kind:
            for offset in (0, half):
                layouts.append((start + offset) << 16 | count << 4 | (1 if kind > 0 else 0))
    headings, heading = [], 0
    for turn in turns:
        heading += turn
        headings.append(heading % 360)
    headings += [(h + 180) % 360 for h in headings]
    heights = [0] * length
    for hill in (50 + 10, half + 50 + side + CURVE + 10):
        for i in range(40):
            heights[hill + i] = round(12 * (1 - math.cos(2 * math.pi * i / 40)))
    curves = [(l >> 16, (l >> 16) + CURVE - 1) for l in layouts if (l >> 4 & 0xFFF) == CURVE]
    data = struct.pack(">hhh", length, 0, SHOULDER)
    for h, z in zip(headings, heights):
        data += struct.pack(">hhh", h, z, WIDTH)
    data += struct.pack(">h", len(layouts)) + b"".join(struct.pack(">i", l) for l in layouts)
    objects = [[3, SIGN_TYPE if s % 20 else TREE_TYPE, 12 if s % 20 else -12, s] for s in range(10, length, 10)]
    rails = [[first, last, RAIL_TYPE] for first, last in curves]
    return data, rows_table(objects), rows_table(rails)


def shape(colours, vertices, primitives):
    """RailDrawer.loadShape: colours, (x across, y along, z up) vertices in units, primitives."""
    data = struct.pack(">h", len(colours)) + b"".join(struct.pack(">I", c) for c in colours)
    data += struct.pack(">h", len(vertices)) + b"".join(struct.pack(">hhh", *v) for v in vertices)
    data += struct.pack(">h", len(primitives)) + b"".join(struct.pack(">%dh" % len(p), *p) for p in primitives)
    return data


SHAPES = {
    # a barrier along the shoulder edge, one sector long
    RAIL_TYPE: shape([0xFFE0E0E0], [(8, 0, 0), (8, 32, 0), (8, 32, 3), (8, 0, 3)], [(0, 0, 0, 1, 2, 3)]),
    # a tree: a trunk and a triangle facing the road
    TREE_TYPE: shape([0xFF805020, 0xFF207020], [(-1, 0, 0), (1, 0, 0), (1, 0, 4), (-1, 0, 4), (-6, 0, 4), (6, 0, 4), (0, 0, 20)],
                     [(0, 0, 0, 1, 2, 3), (1, 1, 4, 5, 6)]),
    # a sign board
    SIGN_TYPE: shape([0xFFE0C020], [(0, 0, 4), (8, 0, 4), (8, 0, 10), (0, 0, 10)], [(0, 0, 0, 1, 2, 3)]),
}


def sprite_set(sheet, modules, frames, sequences):
    return {0: sheet, 1024: shorts_table(modules), 2048: quad_rows(frames), 3072: rows_table(sequences)}


def ids(java_file, name):
    source = open(os.path.join(JAVA, java_file), encoding="utf-8").read()
    body = re.search(name + r"\s*(?:\[\s*\])?\s*=\s*\{(.*?)\}", source, re.S).group(1)
    return [int(v) & 0x0FFFFFFF for v in re.findall(r"-?\d+", body)]


def write(outdir):
    p7 = {}
    for t, length in enumerate(TRACK_LENGTHS):
        geometry, objects, rails = track(length)
        p7[8192 * t], p7[49152 + 2048 * t], p7[61440 + 1024 * t] = geometry, objects, rails

    sets = [
        # car: 21 frames (16..20 brake lights), 18 animation rows
        sprite_set(b"", [(0, 0, 80, 36)], [[(0, 0, -40, -36)]] * 21, [[0]] * 18),
        # effects: dust, flames, sparks; row 68 needs 4 frames
        sprite_set(png(8, 8, 0xFFD0D0D0), [(0, 0, 8, 8)], [[(0, 0, -4, -8)]], [[0, 0, 0, 0]] * 69),
        # exhaust flames
        sprite_set(png(12, 6, 0xFFFF8000), [(0, 0, 12, 6)], [[(0, 0, -6, -6)]], [[0] * 6]),
        # ground shadow, 9 frames
        sprite_set(png(80, 10, 0xFF202020), [(0, 0, 80, 10)], [[(0, 0, -40, -8)]] * 9, []),
        # banners
        sprite_set(png(60, 16, 0xFFE0C020), [(0, 0, 60, 16)], [[(0, 0, -30, -20)]], [[0] * 10] * 3),
        # nitrous marker
        sprite_set(png(24, 8, 0xFF60C0FF), [(0, 0, 24, 8)], [[(0, 0, 108, 0)]], [[0] * 3] * 2),
        # billboards: a board on a pole; rows 0-4 play once, 5 loops
        sprite_set(png(48, 36, 0xFFF0F0F0), [(0, 0, 48, 24), (0, 0, 4, 36)], [[(0, 0, -24, -60), (1, 0, -2, -36)]], [[0, 0]] * 6),
        # HUD sheet: the place labels over AI cars, 14 frames
        sprite_set(png(92, 30, 0xFFFFFF80), [(0, 0, 10, 8)], [[(0, 0, 0, 0)]] * 14, []),
    ]
    p8 = {}
    for k, entries in enumerate(sets):
        for offset, data in entries.items():
            if data:
                p8[4096 * k + offset] = data
    for c, colour in enumerate(CAR_COLOURS):
        p8[32768 + 1024 * c] = png(80, 36, colour)
    for i in range(11):
        p8[40960 + 64 * i] = midi([(72 + i, 24)])

    p4 = dict((offset, png(1, 1, 0xFF808080)) for name in ("codesPrimary", "codesSecondary", "codesTertiary")
              for offset in ids("MapLoader.java", name))
    p9 = dict((offset, SHAPES.get(t, shape([], [], []))) for t, offset in enumerate(ids("RailDrawer.java", "typeCodes")))

    for n, entries in [(4, p4), (7, p7), (8, p8), (9, p9)]:
        resources.write(outdir, "%d.p" % n, pack(entries))
