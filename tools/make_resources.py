#!/usr/bin/env python3
"""Writes every file the game loads at run time into src/main/resources (the classpath root).

Run: python3 tools/make_resources.py   (standard library only)

What it makes, each in the format its loader reads (key byte 0 everywhere):
- image banks (PackedImageBank): every frame is a blank placeholder, a 1-bit palette PNG of one
  plain colour (sprites and tiles) or fully transparent (screens, backgrounds), at the size the
  code's source regions need. All frames carry a PLTE chunk, so PngTools can recolour any of them.
- "map": TileMap layouts and collision masks: for each stage a floor from the start to the end,
  the width the end check reads, and the ledges its code needs at fixed positions (checkpoints,
  drill cars, boss/friend-rescue arenas, the secret room, the maze walls and exit).
- "da" / "door": object lists (doors, the gorilla-ride reins, stage 1's pickups and hazard,
  the side stages' time-machine parts, coins; no enemies).
- "raw": TextResource entries with numbered placeholder lines (no story text).
- the four .b sounds: type byte 1 (audio/midi) plus a silent one-beat MIDI file.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):
    """One-colour 1-bit palette PNG; rgb None makes it transparent (tRNS alpha 0)."""
    rows = (b'\0' + bytes((w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb or (0, 0, 0))) + (b'' if rgb else chunk(b'tRNS', b'\0'))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def bank(entries):
    """PackedImageBank with key 0: u8 key, u16 table length N, N x s32 offsets, data."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return (struct.pack('>BH', 0, len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets)
            + b''.join(entries))


# name: (frames, default w, h, colour or None for transparent, {frame: (w, h)})
# Sizes cover every source rectangle the code cuts from the frame (see shared notes resources.md 3).
HERO = {0: (252, 60), 1: (78, 41), 2: (165, 40), 3: (186, 82)}    # bu and pl both get slots A and C
IMAGES = {
    'logo': (2, 177, 77, None, {1: (125, 40)}),
    'ui': (76, 24, 24, None, {
        0: (103, 105), 4: (28, 11), 5: (152, 19), 6: (54, 27), 8: (28, 41), 10: (21, 11),
        17: (95, 100), 18: (95, 100), 20: (95, 100), 43: (95, 100), 21: (54, 41), 22: (117, 13),
        23: (159, 20), 24: (159, 20), 26: (26, 8), 29: (96, 24), 30: (96, 24), 31: (96, 180),
        36: (89, 30), 39: (152, 5), 42: (77, 10), 44: (110, 15), 45: (170, 16), 47: (84, 80),
        48: (68, 34), 49: (65, 24), 50: (65, 24), 51: (47, 30), 53: (50, 13), 54: (120, 72),
        72: (108, 28), 75: (46, 23)}),
    'cov': (19, 40, 24, None, {3: (240, 320), 4: (25, 12), 10: (102, 33), 12: (84, 126)}),
    'arc': (5, 240, 60, None, {}),
    'choose': (5, 24, 24, None, {0: (321, 320), 3: (56, 15)}),
    'ju': (8, 240, 105, None, {}),
    'friend': (8, 60, 60, None, {}),
    'bk': (15, 240, 320, None, {}),
    'pub': (30, 24, 24, (139, 94, 60), {}),
    'ef': (23, 24, 24, (255, 255, 160), {
        7: (118, 46), 9: (105, 32), 10: (67, 51), 11: (62, 66), 12: (70, 17), 13: (52, 50),
        14: (45, 47), 15: (57, 34), 16: (40, 23), 20: (238, 18), 21: (55, 13), 22: (44, 16)}),
    'bu': (4, 24, 24, (255, 140, 0), HERO),
    'pl': (4, 24, 24, (40, 90, 220), HERO),
    'en': (9, 24, 25, (200, 40, 40), {
        0: (200, 39), 1: (97, 53), 2: (104, 82), 3: (72, 33), 4: (113, 58), 5: (138, 64),
        6: (66, 33), 7: (94, 55)}),
    'el': (49, 24, 24, (230, 200, 40), {
        0: (15, 13), 4: (20, 20), 5: (66, 39), 6: (63, 45), 9: (15, 12), 10: (72, 50), 11: (72, 50),
        12: (17, 18), 13: (17, 18), 14: (17, 18), 16: (66, 41), 17: (68, 34), 18: (62, 33),
        19: (82, 33), 20: (66, 18), 22: (47, 58), 23: (50, 32), 38: (24, 36),
        42: (37, 95), 43: (37, 95), 44: (37, 95), 45: (37, 95), 46: (37, 95), 47: (37, 95), 48: (37, 95)}),
    'npc': (24, 33, 40, (150, 60, 200), {23: (128, 45)}),
    'orang': (13, 54, 54, (120, 70, 30), {10: (90, 56)}),
    'boss': (9, 66, 69, (120, 0, 0), {}),
    'shoot': (10, 24, 24, (0, 160, 160), {0: (26, 13), 7: (129, 42), 8: (148, 57), 9: (84, 43)}),
    'skating': (2, 26, 8, (0, 160, 160), {1: (251, 65)}),
    'fishing': (15, 24, 24, (0, 160, 160), {2: (40, 30), 3: (64, 25), 4: (58, 15)}),
    'mg': (2, 24, 24, (0, 160, 160), {1: (52, 94)}),
}
TILE_BANKS = {'sea': 44, 'boat': 75, 'tree': 53, 'lake': 44, 'fireh': 75, 'castal': 68, 'maze': 8}
for _name, _count in TILE_BANKS.items():
    IMAGES[_name] = (_count, 24, 24, (60, 140, 60), {})

# ---------------------------------------------------------------- maps (bank "map", 44 entries)
# Floor mask values with their surface depth in the 24 px cell (st/GameCanvas.6.java): none of
# them is a wall or a ceiling, so every floor is a one-way ledge. 45 is the maze wall.
DEPTHS = [(0, 5), (3, 2), (7, 23), (8, 41), (9, 26), (15, 1)]


def surface(feet):
    """(row, mask value) whose surface is the first line at or below the feet line."""
    row, d = divmod(feet, 24)
    for depth, value in DEPTHS:
        if depth >= d:
            return row, value
    return row + 1, 5


def stairs(x, feet, top, end, step=48, run=72):
    """Ledges rising from feet to top, one 48 px step per 72 px, the last one running to end."""
    out = []
    while feet - step > top:
        feet -= step
        out.append((x, x + run + 24, feet))
        x += run
    return out + [(x, end, top)]


def layout(w, h, cells, items=()):
    """Layout entry: header, items (pub frame, plain layer), then 24 px cells."""
    d = struct.pack('>HHHi', len(items), w, h, 0)
    for x, y in items:
        d += struct.pack('>HBbhh', 1, 0, -1, x, y)
    d += struct.pack('>H', len(cells))
    if cells:
        d += struct.pack('>bb', 24, 24)
        for index, bank_type in sorted(cells.items()):
            d += struct.pack('>hhB', index, 0, bank_type)
    return d


def border(rows, cols, mask):
    """Border entry: flag 1, extraW = rows, extraH = cols (the row stride), sparse values."""
    d = struct.pack('>bHHH', 1, rows, cols, len(mask))
    for index, value in sorted(mask.items()):
        d += struct.pack('>Hb', index, value)
    return d


def stage(w, h, floors):
    """Layout and border of a platform map: floor ledges given as (x0, x1, feet line)."""
    cols, rows = -(-w // 24), -(-h // 24)
    mask = {}
    for x0, x1, feet in floors:
        row, value = surface(feet)
        for col in range(x0 // 24, (x1 - 1) // 24 + 1):
            mask[row * cols + col] = value
    return cols, rows, mask


# map id: (layout entry, width, height, floor ledges (x0, x1, feet line), items)
# Feet lines are the ones the code uses: start (st/GameCanvas.3.java:397-513), checkpoints
# (st/GameCanvas.2.java:209-269), cars (st/GameCanvas.java:127-154), arenas (st/GameCanvas.2.java:292-437).
# Lower ledges run on under the upper ones, so no ledge ends over nothing. Stage 0: the ledge at 264
# catches the player where the code opens holes in row 10 (game/GameCanvas.2.java:719-738).
STAGES = {
    0: (27, 2520, 552, [(0, 1968, 240), (1968, 2520, 253), (1368, 1680, 264), (1680, 2520, 510)], ()),
    1: (29, 3024, 384, [(0, 1416, 264), (1416, 3024, 351)] + stairs(2568, 351, 255, 3024),
        [(2664 + 24 * i, 256) for i in range(15)]),
    2: (32, 3600, 504, [(0, 3600, 480), (1488, 1776, 255)]  # 255: the shrink tunnel's floor
        + stairs(1100, 480, 159, 3600), ()),
    3: (34, 4032, 336, [(0, 1704, 264), (1704, 3768, 278), (3768, 4032, 288)], ()),
    4: (36, 2880, 528, [(0, 2880, 504)] + stairs(1100, 504, 87, 2880), ()),
    5: (38, 3792, 360, [(0, 3456, 264)] + stairs(1920, 264, 159, 3456) + [(3456, 3792, 336)], ()),
    6: (40, 3168, 624, [(0, 2016, 288)] + stairs(1776, 288, 224, 3168)
        + [(2016, 2184, 456), (2136, 3168, 558)], ()),
    7: (42, 3504, 336, [(0, 1704, 247), (1704, 3504, 271), (3120, 3504, 223)], ()),
    11: (2, 2016, 528, [(0, 2016, 510)], ()),
    12: (4, 1440, 504, [(0, 1440, 480)], ()),
    13: (6, 1440, 336, [(0, 1440, 288)], ()),
    14: (8, 1440, 528, [(0, 1440, 504)], ()),
    20: (10, 240, 320, [(0, 240, 319)], ()),                 # secret room, player put at (180,279)
    101: (14, 1920, 336, [(0, 1920, 312)], ()),
    104: (0, 240, 320, [(0, 240, 264), (0, 240, 110)], ()),  # player floor and the boss's ledge
}


def maze():
    """21 x 21 cells, extraW == extraH: corridor from the start cell (1,1) right to column 18,
    then down to the exit cell (18,19) (exit check hitX >= 432, hitY >= 454), and a dead end
    that goes on right to column 19; all else is wall 45."""
    path = {(1, c) for c in range(1, 20)} | {(r, 18) for r in range(1, 20)}
    mask = {r * 21 + c: 45 for r in range(21) for c in range(21) if (r, c) not in path}
    return layout(504, 504, {i: 1 for i in mask}), border(21, 21, mask)


def map_bank():
    entries = [b''] * 44
    for map_id, (entry, w, h, floors, items) in STAGES.items():
        cols, rows, mask = stage(w, h, floors)
        entries[entry] = layout(w, h, {i: 0 for i in mask}, items)
        entries[entry + 1] = border(rows, cols, mask)
    entries[12], entries[13] = maze()
    for entry in range(16, 27):                  # overlay layers 50-60: no items, no border
        entries[entry] = layout(240, 240, {})
    return bank(entries)


# ---------------------------------------------------------------- object lists ("da", "door")
def elements(*objs):
    """readSpriteArray list: s32 count, then record 3 = s8 3, s8 type, s16 x, s16 y."""
    return struct.pack('>i', len(objs)) + b''.join(struct.pack('>bbhh', 3, t, x, y) for t, x, y in objs)


EMPTY = struct.pack('>i', 0)                      # an empty coin, element or actor list
DOOR, REINS = 19, 9                               # Sprite2 types: door 29x45, reins 19x19


def coins(*xy):
    """readFixedSprites list: s32 count, then s16 x, s16 y of each coin."""
    return struct.pack('>i', len(xy)) + b''.join(struct.pack('>hh', x, y) for x, y in xy)


def da_bank():
    entries = [EMPTY] * 40
    # "da" element entries per stage (st/GameCanvas.3.java:584-628): a door on the start floor
    # for the stages that load the secret room, and the reins that start the gorilla ride.
    # Stage 1 (coins at entry 3, elements at 4): past the door, each pickup once on the start
    # floor (feet 240); the SL chimney comes before the bamboo copter, so that its dash may run
    # into the copter but no flight meets a chimney still standing (its pickup would restart
    # the timer and the flight would never end); the cannon has room to land on its right
    # before the holes at x 1392.
    entries[3] = coins((430, 222), (460, 222), (490, 222))
    entries[4] = elements((DOOR, 360, 240 - 45), (16, 550, 220), (4, 650, 228), (5, 720, 208),
                          (6, 820, 220), (8, 890, 226), (12, 960, 223), (13, 1030, 227),
                          (11, 1100, 227), (10, 1140, 225), (18, 1260, 201))
    entries[7] = elements((DOOR, 360, 264 - 45))
    entries[13] = elements((DOOR, 360, 480 - 45), (REINS, 1760, 159 - 24))
    entries[16] = elements((DOOR, 360, 264 - 45), (REINS, 1860, 278 - 24))
    entries[25] = elements((DOOR, 360, 264 - 45))
    entries[31] = elements((DOOR, 360, 288 - 45))
    entries[34] = elements((DOOR, 360, 247 - 45))
    # Side stages 1-4 (ids 11-14): time-machine part 1-4 (types 26-29) on the way to the end.
    entries[1] = elements((26, 1000, 510 - 12))
    entries[10] = elements((27, 700, 480 - 15))
    entries[19] = elements((28, 700, 288 - 15))
    entries[28] = elements((29, 700, 504 - 22))
    # Coins for the mini-games that score them (bonusCount): the maze (one on the way, one in
    # the dead end) and the skating track.
    entries[36] = coins((123, 27), (459, 27))
    entries[37] = coins((900, 270))
    return bank(entries)


def door_bank():
    """Secret room: entry 0 coins left of the player, entry 1 the door back, at the player's spot (180,279)."""
    return bank([coins((40, 300), (80, 300), (120, 300)), elements((DOOR, 180, 320 - 45))])


# ---------------------------------------------------------------- text and sound
def text(lines):
    """TextResource: u16 count, u8 length (chars) per line, s32 byte length, UTF-8 text."""
    data = ''.join(lines).encode('utf-8')
    return (struct.pack('>H', len(lines)) + bytes(len(s) for s in lines)
            + struct.pack('>i', len(data)) + data)


def raw_bank():
    # Entry 0 is the ending (lines 0-14 read), entry 2 the intro (lines 0-26); 1 and 3 are unread.
    return bank([text(['文本0-行%d' % (i + 1) for i in range(15)]), text([]),
                 text(['文本2-行%d' % (i + 1) for i in range(27)]), text([])])


# Type byte 1 = "audio/midi" (SoundPlayer), then a format-0 MIDI file: tempo, one silent beat.
TRACK = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
MIDI = (b'\x01' + b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'map': map_bank(), 'da': da_bank(), 'door': door_bank(), 'raw': raw_bank()}
    for name, (count, w, h, rgb, sizes) in IMAGES.items():
        files[name] = bank([png(*sizes.get(i, (w, h)), rgb) for i in range(count)])
    for name in ('01_title', '02_menu', '03_stage', '06_ending'):
        files[name + '.b'] = MIDI
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
