#!/usr/bin/env python3
"""Writes the game's placeholder resources: python3 tools/resources.py OUTDIR

OUTDIR becomes the classpath root, so it gets /N.p packages, /0.l, /mainlogo.png and so on.
Every image is one plain colour; tables, strings and tunes are the smallest form the code accepts.

Package format (ResourceLoader.readPackage): an 8-byte big-endian length L, then L data bytes.
A resource id is (package << 28) | offset; at the offset stand a 4-byte big-endian length n and n bytes.

If tools/race_data.py exists, its write(outdir) runs last; it can `import resources` and use
png, pack, shorts_table, quad_rows, rows_table, midi and write.
"""
import os
import struct
import sys
import zlib

MAGIC = 100  # first short of every SpriteRenderer table


def _chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, argb, text=b""):
    """A width x height PNG of the single colour argb (0xAARRGGBB), as a 1-bit palette image.

    text, if given, goes into a tEXt chunk before the palette (used to place the palette).
    """
    rgb = struct.pack(">I", argb & 0xFFFFFF)[1:]
    alpha = argb >> 24 & 0xFF
    rows = (b"\0" * (1 + (width + 7) // 8)) * height  # filter byte + all pixels palette index 0
    out = b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 1, 3, 0, 0, 0))
    if text:
        out += _chunk(b"tEXt", text)
    out += _chunk(b"PLTE", rgb)
    if alpha != 0xFF:
        out += _chunk(b"tRNS", bytes([alpha]))
    return out + _chunk(b"IDAT", zlib.compress(rows, 9)) + _chunk(b"IEND", b"")


# FixedMath.createImageFromBytes copies a patch, less its first 4 bytes, into a copy of the PNG
# from byte 94. car_png puts the palette data at byte 94 (8 signature + 25 IHDR + 53 tEXt + 8 PLTE
# header), and palette_patch holds a new palette plus its CRC, so a patched image is still valid.
def car_png(width, height, argb):
    data = png(width, height, argb, b"Comment\0" + b"-" * 33)
    assert data[86:94] == b"\0\0\0\3PLTE"
    return data


def palette_patch(argb):
    rgb = struct.pack(">I", argb & 0xFFFFFF)[1:]
    return b"\0\0\0\0" + rgb + struct.pack(">I", zlib.crc32(b"PLTE" + rgb))


def pack(entries):
    """Package file content from {offset: bytes}: each entry gets a 4-byte length before its data."""
    data = bytearray()
    for offset in sorted(entries):
        if offset < len(data):
            raise ValueError("entry at %d overlaps the one before it" % offset)
        data += bytes(offset - len(data)) + struct.pack(">I", len(entries[offset])) + entries[offset]
    return struct.pack(">q", len(data)) + bytes(data)


def _header(count, narrow):
    """Every table opens with the magic short, a wide flag (0 = one byte per value) and a count."""
    return struct.pack(">hBh", MAGIC, 0 if narrow else 1, count)


def _fits(values, lo, hi):
    return all(lo <= v <= hi for v in values)


def shorts_table(modules):
    """decodeShorts: modules are (x, y, w, h) source rectangles."""
    values = [v for m in modules for v in m]
    narrow = _fits(values, 0, 255)
    return _header(len(modules), narrow) + struct.pack(">%d%s" % (len(values), "B" if narrow else "h"), *values)


def quad_rows(rows):
    """decodeQuadRows: each row is a list of (module, flags, dx, dy); flags bit 0 hides the entry."""
    flat = [q for row in rows for q in row]
    narrow = _fits([q[0] for q in flat], 0, 255) and _fits([v for q in flat for v in q[1:]], -128, 127)
    out = _header(len(rows), narrow)
    for row in rows:
        out += bytes([len(row)])
        for q in row:
            out += struct.pack(">Bbbb" if narrow else ">hhhh", *q)
    return out


def rows_table(rows):
    """decodeRows: each row is a list of values (at most 255 per row)."""
    narrow = _fits([v for row in rows for v in row], 0, 255)
    out = _header(len(rows), narrow)
    for row in rows:
        out += bytes([len(row)]) + struct.pack(">%d%s" % (len(row), "B" if narrow else "h"), *row)
    return out


def _vlq(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, n & 0x7F | 0x80)
    return bytes(out)


def midi(notes, program=0):
    """Format-0 standard MIDI file; notes are (key, length in ticks), 96 ticks per quarter note."""
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes([0xC0, program])  # 120 bpm, instrument
    for key, ticks in notes:
        track += b"\0" + bytes([0x90, key, 100]) + _vlq(ticks) + bytes([0x80, key, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def strings(texts):
    """String table read by ResourceLoader.loadStrings: repeated DataOutput.writeUTF records."""
    out = b""
    for s in texts:
        assert "\0" not in s and all(ord(c) < 0x10000 for c in s)  # where modified UTF-8 = UTF-8
        data = s.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def write(outdir, name, data):
    path = os.path.join(outdir, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---- placeholder content ----

BACKDROP = 0xFF203060   # full-screen backgrounds
PANEL = 0xFF3A6EA5      # bars, headers, panels
SHEET = 0xFFE08020      # sprite sheets cut into modules
ICON = 0xFF40B040       # icons and small pictures
CURSOR = 0xFFFFD000     # cursors and highlights
PORTRAIT = 0xFFC06080   # characters and help pictures
FONT = 0xFF808080       # font sheets (only exactly white pixels would be painted)
CAR = 0xFFC03030        # car previews
CAR_VARIANTS = [0xFF3050C0, 0xFF30A040, 0xFFE0E0E0, 0xFF202020, 0xFFE0C020]


def mods(n, w, h):
    """n identical modules covering (0, 0, w, h)."""
    return [(0, 0, w, h)] * n


def frames(n):
    """n frames, each one visible entry: module 0 at offset (0, 0)."""
    return [[(0, 0, 0, 0)]] * n


def zeros(n, length):
    """n rows of `length` zero values."""
    return [[0] * length] * n


def package1():
    return {
        0: png(1, 12, PANEL),               # progressBarImage, stamped once per bar column
        111: png(240, 320, BACKDROP),       # title picture (FrameImage); the title does not clear
        40075: png(16, 16, CURSOR),         # cursorIcon
        40490: png(240, 320, BACKDROP),     # animationImage, screen background
        61870: png(84, 40, ICON),           # crashImage, drawn at (78, 128)
        63449: png(214, 120, PANEL),        # bottomBarImage, drawn at (13, 144)
        66999: png(240, 180, PANEL),        # footerImage, page backdrop: panels start below it, car previews lie on it
        81726: png(550, 48, FONT),          # bitmap font: 11x12 glyphs, 50 per row
        91106: "\u25a0".encode("utf-8"),     # glyphCharset: only the credits' mark, other text uses the device font
        93016: png(12, 20, CURSOR),         # cursorImage2 (pause panel is 13 widths = 156)
        93128: png(225, 46, FONT),          # buttonImages[0]: icon font, 25x23 cells, 9 per row
        99553: png(225, 46, CURSOR),        # buttonImages[1]
        105995: b"",                        # iconCharset: empty, menu text uses the device font
        106099: png(24, 8, ICON),           # iconImages[0..3]: links on the map grid
        106206: png(24, 8, ICON),
        106517: png(24, 8, ICON),
        106623: png(24, 8, ICON),
    }


def effect_rows():
    """Route map and event boards: tiles 24x20 (rows 24, 25, 28), the selection frame of two 15x26
    halves around a tile (row 27; the boards space their slots by twice its first module's width)
    and a small corner mark (row 26)."""
    rows = frames(32)
    rows[24] = rows[25] = rows[28] = [(6, 0, 0, 0)]
    rows[26] = [(8, 0, 0, 0)]
    rows[27] = [(7, 0, 0, 0), (7, 0, 15, 0)]
    return rows


def package2():
    return {
        18652: shorts_table(mods(8, 24, 24)),      # iconCoords
        18853: rows_table(zeros(5, 4)),            # iconSequences: rows 0-4, equal lengths
        18897: quad_rows(frames(20)),              # iconRects: rows up to 13 and 6-11
        19288: png(32, 32, ICON),                  # itemImage
        72923: shorts_table(mods(6, 16, 16)),      # angles (also drawn by Game)
        72956: quad_rows(frames(6)),               # angleLayouts (also drawn by Game), gameMode 0-5
        72995: png(48, 48, SHEET),                 # badgeSheet (also drawn by Game)
        74196: shorts_table(mods(8, 64, 16)),      # headerTitleCoords
        74277: rows_table([[0]]),                  # read and discarded
        74288: quad_rows(frames(16)),              # headerTitleRows: header titles 0-13
        74391: png(64, 16, SHEET),                 # headerTitleImage
        79200: png(16, 20, CURSOR),                # pauseCursorImage, selection cursor
        79436: shorts_table(mods(8, 10, 10)),      # animSlots
        79581: rows_table(zeros(5, 4)),            # animSequences: rows 0-4 (shares animGroup)
        79625: quad_rows(frames(40)),              # animFrameRows: rows up to 39
        79850: png(94, 56, SHEET),                 # animSheet: fixed region (93, 47, 1, 9)
        84477: shorts_table(mods(5, 100, 60)),     # titleFrameCoords: [2] is the title frame width
        84506: quad_rows(frames(5)),               # titleFrameRows: frame 0 and car 0-3 + 1
        84540: rows_table([]),                     # read and discarded
        84549: png(100, 60, SHEET),                # titleFrameImage
        96172: shorts_table(mods(6, 40, 40) + [(0, 0, 24, 20), (0, 0, 15, 26), (0, 0, 8, 8)]),  # effectCodes: [23] sets the mode strip width
        96293: quad_rows(effect_rows()),           # effectRows: rows up to 29
        96780: rows_table(zeros(5, 3)),            # depthLayouts: exactly 5 modes, frames 0-2
        96847: png(48, 48, SHEET),                 # spriteSheet
        108667: png(240, 320, BACKDROP),           # backgroundImage
        135431: png(1, 30, PANEL),                 # headerTileImage, stamped once per header column
        135533: png(240, 170, PANEL),              # boardStripImage: the text panel below it starts 25 px above its end
        141311: shorts_table(mods(8, 12, 12)),     # frameIndices
        141440: quad_rows(frames(12)),             # frameRegions: rows up to 8
        141935: rows_table([[0]]),                 # speedLayouts (not read yet)
        141947: png(16, 16, SHEET),                # overlayImage
    }


def package3():
    p = {
        42146: shorts_table(mods(8, 16, 16)),      # aniFrames
        42359: rows_table([]),                     # read and discarded
        42368: quad_rows(frames(50)),              # aniFrameSets: row zone + 10
        42632: png(24, 24, SHEET),                 # cursorImage (level badge sheet)
        74635: shorts_table(mods(8, 8, 8)),        # mapTileCodes
        74680: rows_table(zeros(1, 3)),            # frameOrder: row 0, as long as depthLayouts rows
        74706: quad_rows(frames(8)),               # frameSprites
        74756: png(24, 24, SHEET),                 # gridImage
        77572: shorts_table(mods(4, 48, 24)),      # menuRegionCoords
        77611: quad_rows([[(0, 0, 0, 10)]] * 6),   # menuRegionRects: rows 0-1, drawn 10 px up (drawRGB is not clipped)
        77654: png(48, 24, SHEET),                 # hitImage
    }
    banners = [0xFF4080C0, 0xFF40A080, 0xFFA08040, 0xFFA04080, 0xFF8040C0, 0xFF808080]
    for offset, colour in zip([68328, 69354, 70447, 71492, 72417, 73610], banners):
        p[offset] = png(60, 30, colour)            # bannerImages[0..5]
    return p


def package5():
    return {
        0: png(100, 120, PORTRAIT),                # characterImages[0..3]
        6783: png(100, 120, PORTRAIT),
        13660: png(100, 120, PORTRAIT),
        21023: png(100, 120, PORTRAIT),
        27617: png(140, 100, PORTRAIT),            # helpImage
        31963: png(120, 40, PANEL),                # bgImage
        32501: shorts_table(mods(7, 12, 12) + [(0, 0, 0, 0)]),  # lanePositions (square: some are rotated)
        # laneLayouts: rows up to 9; rows 6-9 are screen 302's sparkles, which drift off screen
        # (drawRGB is not clipped), so they use the empty module 7
        32563: quad_rows(frames(6) + [[(7, 0, 0, 0)]] * 4 + frames(6)),
        32710: png(16, 16, SHEET),                 # iconImage
    }


def package6():
    scale = [60, 62, 64, 65, 67, 69, 71, 72]
    return {
        0: midi([(k, 96) for k in scale + scale[::-1]]),          # title and menu music
        6922: midi([(72, 48), (76, 48), (79, 96)]),               # short jingle
        7094: midi([(k, 48) for k in scale * 2], program=81),     # race music 1-3
        11656: midi([(k, 48) for k in scale[::-1] * 2], program=81),
        17192: midi([(k, 48) for k in (scale[::2] + scale[1::2]) * 2], program=81),
    }


def packages10to12():
    """Car previews (imageData) and their colour variants (indexCube)."""
    size = (201, 236)  # the previewCrops rectangles reach x 201 and y 236
    p10 = {517: car_png(*size, CAR), 28020: car_png(*size, CAR)}
    p11 = {484: car_png(*size, CAR), 33163: car_png(*size, CAR)}
    p12 = {584: car_png(*size, CAR), 30966: car_png(*size, CAR)}
    for p, offsets in [(p10, [25448, 25970, 26492, 27014]), (p10, [46412, 46808, 47204, 47600, 47996]),
                       (p11, [29225, 29909, 30593, 31277, 31961]), (p11, [51851, 52214, 52577, 52940])]:
        for offset, colour in zip(offsets, CAR_VARIANTS):
            p[offset] = palette_patch(colour)
    return p10, p11, p12


def main(outdir):
    p10, p11, p12 = packages10to12()
    for n, entries in [(1, package1()), (2, package2()), (3, package3()), (5, package5()),
                       (6, package6()), (10, p10), (11, p11), (12, p12)]:
        write(outdir, "%d.p" % n, pack(entries))
    # 251 strings (ids 0-250); every one non-empty (string 76 is cut with substring(0, 1)).
    texts = ["S%d" % i for i in range(251)]
    # 249-250: the landscape credits, drawn on black where device-font text would be black too
    texts[249:251] = ["\u25a0" * 6, "\u25a0" * 4]
    write(outdir, "0.l", strings(texts))
    write(outdir, "mainlogo.png", png(160, 100, PANEL))
    write(outdir, "splashImage0.png", png(240, 320, BACKDROP))
    for i in range(1, 5):
        write(outdir, "splashImage%d.png" % i, png(120, 40, ICON))
    write(outdir, "exit1.png", png(200, 150, PANEL))
    write(outdir, "exit2.png", png(200, 150, PORTRAIT))
    write(outdir, "sound1.mid", midi([(67, 96), (64, 96), (60, 192)]))

    here = os.path.dirname(os.path.abspath(__file__))
    if os.path.exists(os.path.join(here, "race_data.py")):
        sys.path.insert(0, here)
        import race_data
        race_data.write(outdir)


if __name__ == "__main__":
    main(sys.argv[1])
