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


if __name__ == "__main__":
    main()
