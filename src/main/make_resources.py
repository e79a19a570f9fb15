#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (run from anywhere).

Every file is in the byte format the game's code reads (see README): flat-colour placeholder art,
neutral '#<id>' placeholder texts, the /tab.dat tables and one small level that every level row uses.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- /img.datA: sprite and font pack (GameRuntime.initResourceTable, AnimSprite) ----
COLOURS = ['glyph', 'splash', 'background', 'ui', 'floor', 'wall', 'player', 'enemy', 'effects', 'hud', 'title']
RGB = [0xF80000, 0x3060C0, 0x202838, 0xE0C020, 0x606060, 0x906030, 0x20C040, 0xC02040, 0x20C0C0, 0x808080, 0x4080A0]
INDEX = dict((n, i + 1) for i, n in enumerate(COLOURS))  # palette index 0 is transparent


def rgb555(c):
    return (c >> 19 & 31) | (c >> 11 & 31) << 5 | (c >> 3 & 31) << 10


def sprite_rle(values):
    """AnimSprite.decompress: c <= 127 repeats the next byte c+2 times; c >= 128 is c-127 literals."""
    out = bytearray()
    i = 0
    while i < len(values):
        j = i
        while j < len(values) and values[j] == values[i] and j - i < 129:
            j += 1
        if j - i >= 2:
            out += bytes([j - i - 2, values[i]])
        else:
            out += bytes([128, values[i]])
            j = i + 1
        i = j
    return bytes(out)


def sprite(w, h, colours):
    """One frame per colour name, all w x h, 8-bit run-length coded pixels (head 0x0108)."""
    pixels = []
    for c in colours:
        pixels += [INDEX[c]] * (w * h)
    return struct.pack('<HH', 0x0108, len(colours)) + bytes([w & 255, h & 255, w >> 8 | (h >> 8) << 4]) + sprite_rle(pixels)


def font_metrics(spacing, line_height, glyph_width, space_width, glyphs=95):
    """BitmapFont.readFontData: mode 1 (glyphs painted), chars 32..126, no extended or mapped glyphs."""
    data = bytes([0, 0, 1 << 5, spacing, line_height, glyphs, 0, 0])
    data += bytes([space_width] + [glyph_width] * (glyphs - 1)) + bytes(glyphs)
    return bytes([0xFD]) + struct.pack('<I', len(data))[:3] + data


RESOURCES = [
    sprite(5, 8, ['glyph'] * 95),            # 0 glyphs of fonts 0 and 3
    font_metrics(1, 10, 6, 3),               # 1 metrics of fonts 0 and 3
    sprite(7, 10, ['glyph'] * 95),           # 2 glyphs of fonts 1 and 2
    font_metrics(1, 16, 7, 4),               # 3 metrics of fonts 1 and 2
    sprite(96, 32, ['splash']),              # 4 splash (slot 0)
    sprite(240, 320, ['background']),        # 5 menu background (slot 3)
    sprite(160, 120, ['title']),             # 6 title image (slots 1, 2 and unused slots)
    sprite(8, 8, ['ui'] * 4),                # 7 arrows, scroll bar, particles, cursor (slots 4-8)
    sprite(24, 24, ['floor', 'wall', 'floor']),  # 8 tiles 0-2 (slots 33-41)
    sprite(16, 24, ['player'] * 108),        # 9 player: 18 rows of 6 (slot 9)
    sprite(16, 24, ['enemy'] * 72),          # 10 enemies: 12 rows of 6 (slots 10-13)
    sprite(12, 12, ['effects'] * 25),        # 11 effects, items, icons: 5 rows of 5 (slots 14, 17-19, 32)
    sprite(48, 24, ['hud'] * 4),             # 12 radar and panels (slot 15)
]
palette = bytes([len(COLOURS) + 1]) + b''.join(struct.pack('<H', rgb555(c)) for c in RGB)
offset = 6 + 4 * len(RESOURCES) + len(palette)
table = b''
for r in RESOURCES:
    # flag: palette 0 for a sprite, 0xFD for a data blob
    table += struct.pack('<I', offset)[:3] + bytes([0xFD if r[0] == 0xFD else 0])
    offset += len(r)
img = struct.pack('<I', offset)[:3] + struct.pack('<H', len(RESOURCES)) + bytes([1]) + table + palette
img += b''.join(RESOURCES)
assert len(img) == offset < 65536
write('img.datA', img)

# ---- /language.<locale>: text ids 13..216 (ids 0-12 are GameRuntime.localizedStrings) ----
texts = [('#%d' % i).encode('ascii') for i in range(13, 217)]
records = b''
starts = []
for k, t in enumerate(texts):
    starts.append(4 * len(texts) + len(records) - 4 * k - 4)
    records += b'\0\0' + struct.pack('>H', len(t)) + t
body = b''.join(struct.pack('>i', s) for s in starts) + records
for locale in ['en-GB', 'fr-FR', 'de-DE', 'it-IT', 'es-ES']:
    write('language.' + locale, struct.pack('>i', len(body)) + body)


# ---- /tab.dat (GameScreen.loadTables) ----
def shorts(values):
    return struct.pack('<hhh', 0, len(values), 0) + b''.join(struct.pack('<h', v) for v in values)


def matrix(rows):
    return struct.pack('<h', len(rows)) + b''.join(
        struct.pack('<hh', len(r), 0) + b''.join(struct.pack('<i', v) for v in r) for r in rows)


# sprite table (GameScreen.spriteTable): per slot resource, frames per row, unused, create flags
slots = [(6, 0, 0, 0)] * 42
slots[0] = (4, 0, 0, 0)
slots[3] = (5, 0, 0, 0)
for s in range(4, 9):
    slots[s] = (7, 0, 0, 0)
slots[9] = (9, 6, 0, 0)
for s in range(10, 14):
    slots[s] = (10, 6, 0, 0)
for s in (14, 17, 18, 19, 32):
    slots[s] = (11, 5, 0, 0)
slots[15] = (12, 0, 0, 0)
for s in range(33, 42):
    slots[s] = (8, 0, 0, 0)
loading = [4, 5, 6, 7, 8, 9, 10, 14, 15, 17, 18]
sine = [int(round(256 * math.sin(i * math.pi / 128))) for i in range(64)]
# entity types: radius, health, push shift, sort offset, initial flags
types = [[4, 100, 1, 0, 0] for _ in range(52)]
types[1] = [6, 512, 1, 0, 0x802]   # player
types[3] = [6, 256, 1, 0, 0x802]   # enemy
for t in (7, 50, 51):              # explosion, footprint, bullet
    types[t] = [2, 1, 1, 0, 0x404]
entity_sprites = [-1] * (52 * 3)
# levels: maps, paths/nodes, tiledata/tileset, scripts entries, intro text, map w, h, world w, h
levels = [[0, 0, 0, 0, 180 + i, 16, 20, 16, 20] for i in range(14)]
write('tab.dat', shorts([v for s in slots for v in s]) + shorts(loading) + shorts(sine) + matrix(types)
      + shorts(entity_sprites) + matrix(levels))


# ---- world files (World.openDataFile): u32 offsets, then run-length coded entries ----
def world_rle(data):
    """World.ReadByte: c < 128 is c+1 literals; c >= 128 repeats the next byte c-125 times."""
    out = bytearray()
    literal = bytearray()
    i = 0
    while i < len(data) or literal:
        j = i
        while j < len(data) and data[j] == data[i] and j - i < 130:
            j += 1
        if literal and (j - i >= 3 or len(literal) == 128 or i == len(data)):
            out += bytes([len(literal) - 1]) + literal
            literal = bytearray()
        if i == len(data):
            break
        if j - i >= 3:
            out += bytes([j - i + 125, data[i]])
            i = j
        else:
            literal.append(data[i])
            i += 1
    return bytes(out)


def world_file(name, entry):
    write(name, struct.pack('<I', 4) + world_rle(entry))


W, H = 16, 20
FLOOR, WALL, EXIT = 0, 1, 2
rows = []
for y in range(H):
    row = [WALL if x in (0, W - 1) or y in (0, H - 1) or (x == 8 and y <= 16) else FLOOR for x in range(W)]
    if y in (1, 2):
        row[12:15] = [EXIT] * 3
    rows.append(bytes(row))
# a walled room split by a wall with a door at the bottom; no overlay layer
world_file('maps.dat', b'\0\0' + b''.join(rows) + bytes(W * H))
tiles = bytearray(128)
tiles[WALL] = 0x81                 # solid, blocks sight
world_file('tiledata.dat', bytes(tiles))
# one path: origin (56,40), points (0,0) and (0,160), walked back and forth
world_file('paths.dat', struct.pack('>HhhH', 1, 56, 40, 2) + struct.pack('>hhB', 0, 0, 0) + struct.pack('>hhB', 0, 160, 0))
# nodes (centre/4, half width, half height): door, left half, right half; then the route table
nodes = [(136, 288, 16, 24), (72, 160, 72, 160), (200, 160, 72, 160)]
routes = [[0, 1, 2], [0, 1, 0], [0, 0, 2]]
world_file('nodes.dat', bytes([len(nodes)]) + b''.join(bytes([x // 4, y // 4, w, h]) for x, y, w, h in nodes)
           + b''.join(bytes(r) for r in routes))
script = [
    1, 200, 280, 1,            # player at (200,280)
    3, 56, 40, 2,              # enemy at (56,40), group 2
    131, 0, 0,                 # the enemy walks path 0 from point 0
    154, 0, 192, 16, 47, 31,   # zone 0: the exit, x 192..239, y 16..47
    106, 1,                    # wait a frame (a message box needs the level running)
    143, 194,                  # message box with text 194, closed by an action key
    113, 1, 256, 0,            # wait until the player is in zone 0
    135,                       # level complete
]
world_file('scripts.dat', struct.pack('<hhh', 0, len(script), 0) + b''.join(struct.pack('<h', c) for c in script))


# ---- sounds (GameController.SOUND_FILES, opened by SoundPlayer): silent placeholders ----
samples = bytes([128]) * 800  # 0.1 s of 8-bit mono silence at 8000 Hz
for name in ['attack', 'click', 'crumple', 'exp', 'open', 'pistol', 'stealth']:
    write(name + '.wav', b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
          + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)
# format 0, one track, 96 ticks a beat; the track holds only its end
write('theme.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + bytes([0, 0xFF, 0x2F, 0]))
