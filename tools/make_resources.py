"""Writes the game's resources into src/main/resources: the texts, the placeholder images and,
with the other tools here, the stage data and the sounds. Run: python3 tools/make_resources.py

Every image is a placeholder: flat colour, one colour per cell where the cells of a sheet play
different parts, so that they can be told apart on screen. No drawings.
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from texts import TEXTS, COUNT  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(name, width, height, color, cell=None, colors=None):
    """A width x height RGB PNG, flat colour, or cells of cell = (w, h) coloured from colors."""
    rows = []
    for y in range(height):
        row = bytearray(b"\0")
        for x in range(width):
            c = color
            if cell:
                cols = max(1, width // cell[0])
                i = (y // cell[1]) * cols + x // cell[0]
                c = colors[i % len(colors)]
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        rows.append(bytes(row))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def java_utf(text):
    """DataOutputStream.writeUTF: a length, then modified UTF-8."""
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def font():
    with open(os.path.join(OUT, "font.bin"), "wb") as f:
        f.write(struct.pack(">h", COUNT))
        for i in range(COUNT):
            f.write(java_utf(TEXTS.get(i, "")))


SHADES = [0x3a6ea5, 0x6fa8dc, 0xf1c232, 0xe06666, 0x93c47d, 0x8e7cc3, 0xf6b26b, 0x76a5af,
          0xc27ba0, 0xb7b7b7, 0x45818e, 0xa61c00]


def scene_images():
    # The logo and credits (scene 0).
    for i in range(2):
        png("logo%d.png" % i, 8, 8, 0x202020)
    for i, c in zip(range(2, 6), (0xe06666, 0x93c47d, 0x6fa8dc, 0xf1c232)):
        png("logo%d.png" % i, 40, 40, c)
    png("lbg.png", 200, 200, 0x3d85c6)
    png("gameLogo.png", 160, 60, 0xf6b26b)
    png("logo51.png", 30, 30, 0xc27ba0)
    png("logo52.png", 30, 30, 0x8e7cc3)
    png("stat.png", 8, 8, 0x202020)
    # The title (scene 2) and the menus' rows: two halves, the lower one greyed.
    png("splash.png", 240, 320, 0x1c4587)
    png("menubar.png", 100, 40, 0, (100, 20), [0x6aa84f, 0x999999])
    png("name.png", 180, 60, 0xf1c232)
    # What every scene uses: soft keys, cursor, arrows and the loading screen.
    png("button.png", 25, 78, 0, (25, 13), SHADES[:6])
    png("buttonbar.png", 33, 19, 0x134f5c)
    png("hand.png", 19, 15, 0xffd966)
    png("arrow.png", 18, 9, 0, (9, 9), [0xffd966, 0xf6b26b])
    png("loadbar.png", 32, 32, 0, (8, 16), [0x0b5394, 0x3d85c6, 0x999999, 0x999999,
                                            0x0b5394, 0x3d85c6, 0xf1c232, 0xf1c232])
    png("load.png", 58, 15, 0x6fa8dc)
    png("bg.png", 100, 100, 0x0b5394)


def main():
    os.makedirs(OUT, exist_ok=True)
    font()
    scene_images()




# ---- The stage: maps, clips, sprite records and their images. ----

STATIC = (0, 0, 0, 0)
DIRS = [(0, 1), (0, -1), (-1, 0), (1, 0)]  # walk states 0 to 3: down, up, left, right
FEET = (-8, -15)      # a 16 px frame standing on its y, the feet
EDGE = (-8, -16)      # a 16 px frame above its y, the bottom edge of its cell
TOP = (-8, 0)         # a 16 px frame below its y, the top edge of its cell
BODY = (-5, -12, 5, -1)
CELL = (-7, -15, 7, -1)
TOP_BOX = (-6, 2, 6, 14)


class Clip:
    """One sprite type: its image, its states and its frames."""

    def __init__(self, image, size=16):
        self.image, self.size, self.states, self.frames = image, size, [], []

    def frame(self, anchor, box):
        """A frame in the next cell of the sheet, four to a row."""
        n = len(self.frames)
        self.frames.append(((n % 4) * self.size, (n // 4) * self.size, self.size, self.size)
                           + anchor + box + box)
        return n

    def state(self, steps, next_state, motion=STATIC):
        """steps: (frame, ticks) pairs; next_state None ends the sprite at the clip's end."""
        self.states.append((steps, next_state, motion))

    def data(self):
        """As Animation.load reads it: the image, a state count, per state a frame count, the
        next state, the motion and the frame and duration pairs, then a frame count and per frame
        its rectangle, draw offset, hit box and attack box."""
        out = struct.pack(">BB", self.image, len(self.states))
        for steps, next_state, motion in self.states:
            out += struct.pack(">BB4b", len(steps), len(self.states) if next_state is None else next_state, *motion)
            out += b"".join(struct.pack(">bb", f, t) for f, t in steps)
        out += struct.pack(">B", len(self.frames))
        for f in self.frames:
            out += struct.pack(">6h8b", *f)
        return out

    def sheet(self, name, colors):
        cols = min(4, len(self.frames))
        rows = (len(self.frames) + 3) // 4
        png(name, cols * self.size, rows * self.size, 0, (self.size, self.size), colors)


def walker(image, states=8, speed=1):
    """An enemy: walks in states 0 to 3, shows a hit in 4 to 7 and walks on."""
    c = Clip(image)
    walk = [c.frame(FEET, BODY) for _ in range(4)]
    hurt = [c.frame(FEET, BODY) for _ in range(4)]
    for d in range(4):
        c.state([(walk[d], 4)], d, tuple(v * speed for v in DIRS[d]) + (0, 0))
    for d in range(4):
        c.state([(hurt[d], 6)], d)
    for _ in range(8, states):
        c.state([(walk[0], 4)], 0)
    return c


def clips():
    types = {}
    # 0 the player: walk, stand, slide on kind 2 cells, door, idle, death, stunned.
    c = Clip(30)
    walk = [c.frame(FEET, BODY) for _ in range(4)]
    stand = [c.frame(FEET, BODY) for _ in range(4)]
    door, idle, death, stun = [c.frame(FEET, BODY) for _ in range(4)]
    for d in range(4):
        c.state([(walk[d], 2), (stand[d], 2)], d, DIRS[d] + (0, 0))
    for d in range(4):
        c.state([(stand[d], 8)], 4 + d)
    for d in range(4):
        c.state([(walk[d], 4)], 8 + d, DIRS[d] + (0, 0))
    c.state([(door, 3), (idle, 3)], 12)
    c.state([(idle, 8)], 13)
    c.state([(death, 3), (stand[0], 3), (death, 3), (stand[0], 3)], None)
    c.state([(stun, 20)], None)
    types[0] = c
    for t, speed in ((1, 1), (2, 1), (3, 1), (8, 1), (9, 1)):
        types[t] = walker(30 + t, speed=speed)
    types[10] = walker(40, states=9)
    # 4 a beaten enemy.
    c = Clip(34)
    f = [c.frame(FEET, BODY) for _ in range(3)]
    c.state([(f[0], 3), (f[1], 3), (f[2], 3)], None)
    types[4] = c
    # 5 the bomb: 0 its blast, 1 the blast's cells, 2 lying, 3 to 6 kicked.
    c = Clip(5)
    lie = [c.frame(EDGE, CELL) for _ in range(2)]
    centre = c.frame(EDGE, CELL)
    fire = [c.frame(EDGE, CELL) for _ in range(6)]
    c.state([(centre, 6)], None)
    c.state([(f, 1) for f in fire], None)
    c.state([(lie[0], 5), (lie[1], 5)], 2)
    for d in range(4):
        c.state([(lie[0], 2), (lie[1], 2)], 3 + d, (DIRS[d][0] * 4, DIRS[d][1] * 4, 0, 0))
    types[5] = c
    # 6 a switch: up, half, down (down blocks).
    c = Clip(36)
    for s in range(3):
        c.state([(c.frame(TOP, TOP_BOX), 8)], s)
    types[6] = c
    # 11 pops out of a cell (1) and stands (0).
    c = Clip(41)
    stand, pop = c.frame(EDGE, (-10, -17, 10, 2)), c.frame(TOP, TOP_BOX)
    c.state([(stand, 8)], 0)
    c.state([(pop, 8)], 1)
    types[11] = c
    # 12 the exit: opening, shut, open, entered.
    c = Clip(42)
    shut, half, open_, entered = [c.frame(TOP, TOP_BOX) for _ in range(4)]
    c.state([(half, 3), (open_, 3)], 2)
    c.state([(shut, 8)], 1)
    c.state([(open_, 8)], 2)
    c.state([(entered, 8)], 3)
    types[12] = c
    # 13 a pickup, drawn with the icon of the item it adds (item sheet, image 13).
    c = Clip(13)
    grid = [(1, 4), (0, 5), (1, 5), (0, 4), (0, 3), (1, 3), (1, 2), (0, 2), (1, 1), (0, 1), (1, 0), (0, 0)]
    for col, row in grid:
        c.frames.append((col * 16, row * 16, 16, 16) + TOP + TOP_BOX + TOP_BOX)
    for s, item in enumerate([2, 1, 0, 3, 4, 5, 6, 7, 8, 9, 10, 11]):
        c.state([(item, 8)], s)
    types[13] = c
    # 14 to 17 the bosses, 32 px.
    big = (-16, -32)
    box = (-12, -28, 12, -1)
    c = Clip(44, 32)
    f = [c.frame(big, box) for _ in range(4)]
    for block, speed in ((0, 1), (1, 0), (2, 2), (3, 0)):
        for d in range(4):
            c.state([(f[block], 4)], block * 4 + d, tuple(v * speed for v in DIRS[d]) + (0, 0))
    types[14] = c
    c = Clip(45, 32)
    f = c.frame(big, box)
    for d in range(4):
        c.state([(f, 4)], d, DIRS[d] + (0, 0))
    types[15] = c
    c = Clip(46, 32)
    walk, gone, back = [c.frame(big, box) for _ in range(3)]
    for d in range(8):
        c.state([(walk, 4)], d % 4, DIRS[d % 4] + (0, 0) if d < 4 else STATIC)
    c.state([(gone, 4)], 8)
    c.state([(back, 4), (walk, 4)], None)
    types[16] = c
    c = Clip(47, 32)
    f = [c.frame(big, box) for _ in range(4)]
    for s in range(4):
        c.state([(f[s], 5)], s)
    types[17] = c
    # 18 the last boss's charge, 19 its fireballs.
    c = Clip(48)
    c.state([(c.frame(EDGE, CELL), 8)], 0)
    types[18] = c
    c = Clip(49)
    ball = c.frame(EDGE, (-4, -11, 4, -4))
    for d in range(4):
        c.state([(ball, 4)], d, (DIRS[d][0] * 3, DIRS[d][1] * 3, 0, 0))
    types[19] = c
    return [types.get(t) or walker(30 + t) for t in range(20)]


COLS, ROWS = 15, 21
FLOOR, WALL, DOOR = 127, (1 << 11) | (1 << 7) | 127, (6 << 11) | (2 << 7) | 127
SPAWNS = [1, 1, 2, 1, 2, 1, 1, 1, 9, 18, 1, 1, 3, 1, 2, 1, 1, 1, 8, 18,
          1, 1, 1, 1, 1, 1, 1, 1, 9, 18, 1, 1, 1, 1, 2, 1, 1, 1, 9, 18]
DOORS = {15: [(13, 1), (1, 19)], 16: [(13, 1), (1, 19), (13, 19)],
         17: [(13, 1), (1, 19), (13, 19), (7, 9)],
         18: [(13, 1), (1, 19), (13, 19), (7, 9), (1, 11), (13, 11)]}
TUTORIAL_OPEN = [150, 165]  # cells 150 and 165 lie on the left border


def layout(level):
    boss = level < 20 and level % 5 == 4
    cells = []
    for row in range(ROWS):
        for col in range(COLS):
            border = row in (0, ROWS - 1) or col in (0, COLS - 1)
            pillar = not boss and col % 2 == 0 and row % 2 == 0
            cells.append(WALL if border or pillar else FLOOR)
    for col, row in DOORS.get(level, []):
        cells[row * COLS + col] = DOOR
    if level == 20:
        for cell in TUTORIAL_OPEN:
            cells[cell] = FLOOR
    return cells


def map_file(level):
    """A level map as LevelData.loadLevel reads it: a skipped byte, then 16-bit values: the two
    background images, columns, rows, cell width and height, then each cell (bits 0-6 overlay,
    127 for none; 7-10 background tile; 11-13 type: 0 floor, 1 wall, 6 door; 14-15 flips)."""
    group = 0 if level == 20 else level // 5
    head = struct.pack(">B6H", 0, 20 + group, 25, COLS, ROWS, 16, 16)
    return head + b"".join(struct.pack(">H", c) for c in layout(level))


def record(kind, state, x, y, data):
    """A sprite record as Sprite.loadState reads it: its length, type, state, flags, data
    length, x and y (16 bits), 8 unused bytes, then the data."""
    body = struct.pack(">BBBBhh8x", kind, state, 0, len(data), x, y) + bytes(data)
    return struct.pack(">H", len(body) + 2) + body


def sprite_records():
    """/sprites.bin: a stage count, then per stage a record count and its records, the player's
    first; boss levels add their exit, the tutorial its enemy and its exit."""
    stages = []
    for level in range(20):
        col, row = SPAWNS[level * 2], SPAWNS[level * 2 + 1]
        stage = [record(0, 4, col * 16 + 8, row * 16 + 14, [1, 1, 1])]
        if level % 5 == 4:
            stage.append(record(12, 1, 7 * 16 + 8, 10 * 16, [0]))
        stages.append(stage)
    # The tutorial: the player, the enemy it meets, and the exit under the block at cell 129.
    stages.append([record(0, 5, 7 * 16 + 8, 15 * 16 + 14, [1, 1, 1]),
                   record(11, 0, 7 * 16 + 8, 13 * 16 + 15, [1]),
                   record(12, 1, 9 * 16 + 8, 8 * 16, [1])])
    out = struct.pack(">B", len(stages))
    for stage in stages:
        out += struct.pack(">B", len(stage)) + b"".join(stage)
    return out


def stage():
    all_clips = clips()
    with open(os.path.join(OUT, "anim.bin"), "wb") as f:
        f.write(struct.pack(">B", len(all_clips)) + b"".join(c.data() for c in all_clips))
    for level in range(21):
        with open(os.path.join(OUT, "map%d.bin" % level), "wb") as f:
            f.write(map_file(level))
    with open(os.path.join(OUT, "sprites.bin"), "wb") as f:
        f.write(sprite_records())
    # Sheets: one colour a frame.
    looks = {0: [0x3c78d8, 0x6d9eeb, 0xa4c2f4, 0xc9daf8], 5: [0x222222, 0x555555, 0xff0000, 0xff9900]}
    for t, c in enumerate(all_clips):
        if t == 13:
            continue
        base = looks.get(t, [SHADES[t % len(SHADES)], SHADES[(t + 3) % len(SHADES)]])
        c.sheet("image%d.png" % c.image, base)
    png("image13.png", 32, 96, 0, (16, 16), SHADES)
    # The piercing bomb and the bosses' hit flash: the same sheets in other colours.
    all_clips[5].sheet("fire.png", looks[5])
    palette("fire.plt", [(0x222222, 0xcc0000), (0x555555, 0xff6600)])
    for t, name in ((14, "Wizard"), (15, "Penguin"), (16, "Ghost"), (17, "face")):
        base = [SHADES[t % len(SHADES)], SHADES[(t + 3) % len(SHADES)]]
        all_clips[t].sheet(name + ".png", base)
        palette(name + ".plt", [(c, 0xffffff) for c in base])
    # Floors and walls, one sheet per group of five levels; the overlay sheet; soft blocks.
    for group, floor in enumerate([0x6aa84f, 0xb6d7a8, 0x9fc5e8, 0x999999, 0xd5a6bd]):
        png("image%d.png" % (20 + group), 48, 16, 0, (16, 16), [floor, 0x434343, 0x8e7cc3])
    png("image25.png", 16, 16, 0x434343)
    for n, block in enumerate([0xb45f06, 0x7f6000, 0x0b5394, 0x741b47]):
        png("%d.png" % (n + 1), 32, 16, 0, (16, 16), [block, block + 0x202020])


def palette(name, pairs):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">h", len(pairs)) + b"".join(struct.pack(">ii", a, b) for a, b in pairs))


def stage_scene_images():
    png("123.png", 180, 60, 0, (60, 60), [0xe06666, 0xf6b26b, 0xffd966])
    png("lose.png", 160, 50, 0x990000)
    png("start.png", 160, 50, 0x38761d)
    png("win.png", 160, 50, 0xf1c232)
    png("bar.png", 103, 26, 0x274e13)
    png("num.png", 84, 7, 0xffffff)
    png("bgbar.png", 250, 44, 0, (50, 44), SHADES[:5])
    png("score_num.png", 50, 7, 0xffff00)
    png("time_num.png", 77, 9, 0xffffff)
    png("head.png", 20, 20, 0x3c78d8)
    png("talkbar.png", 42, 38, 0, (21, 19), [0x073763, 0x0b5394, 0x0b5394, 0x3d85c6])
    png("magic.png", 42, 14, 0xffe599)
    # The level map (scene 11).
    png("big_map.png", 280, 300, 0x38761d)
    png("dian.png", 20, 14, 0, (10, 10), [0xffff00, 0x999999, 0xffff00, 0x999999])


def midi(name):
    """A MIDI file with no notes: a header, then one track that only ends."""
    track = b"\x00\xff\x2f\x00"
    with open(os.path.join(OUT, name + ".mid"), "wb") as f:
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def all_resources():
    main()
    stage()
    stage_scene_images()
    for name in ("begin", "bosspk", "lose", "menu", "win", "alert"):
        midi(name)


if __name__ == "__main__":
    all_resources()
