#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources (python3 standard library only).

Run from anywhere: python3 tools/make_resources.py. The art is a blank placeholder: each image,
frame and glyph is one plain colour. The byte layouts follow the loaders in src/main/java:
  o.bin      GameCanvas.loadData: strings, data block, Entity.load records, Sprite.load records
  array.bin  GameCanvas.loadTable entries 0 (line-up sprites), 2 (map offsets), 5 (rotation)
  db.bin     GameCanvas.loadDatabase/loadTeam/loadCardNames, fixed offsets in 15155 bytes
  form.bin   GameCanvas.loadForms + Battle.setFormation: s8 count, 67-byte records
  s.bin      GameCanvas.loadSounds: s32 LE count + offsets, 19 WAV clips, 1 MIDI file
  *.gli      GameCanvas.loadFrameImage; player.bin/keeper.bin Sprite.loadResource; the rest PNG
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
files = {}


# ---- images -------------------------------------------------------------------------------

def png(w, h, pal, pixel=lambda x, y: 0):
    """Palette PNG; pal holds 0xAARRGGBB colours, pixel(x, y) a palette index."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
    if any(c >> 24 != 0xFF for c in pal):
        out += chunk(b'tRNS', bytes(c >> 24 for c in pal))
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def gli(w, h, palettes, pixel=lambda x, y: 0, bits=1):
    """loadFrameImage: 4 skipped, u16 w, u16 h, 1 skipped, u8 indexBits, s32 skipped, u8 palette
    count, u8 colours per palette, ARGB s32 colours, then runs: code = (run-1) << bits | index."""
    assert w * h <= 8211
    out = b'GLI0' + struct.pack('>HHBBiBB', w, h, 0, bits, 0, len(palettes), len(palettes[0]))
    out += b''.join(struct.pack('>I', c) for p in palettes for c in p)
    px = [pixel(i % w, i // w) for i in range(w * h)]
    i, longest = 0, (255 >> bits) + 1
    while i < len(px):
        n = 1
        while i + n < len(px) and n < longest and px[i + n] == px[i]:
            n += 1
        out += bytes([(n - 1) << bits | px[i]])
        i += n
    return out


def rle_bank(templates, frames, overlay):
    """Sprite.loadResource: 4 skipped, u8 runShift 5, s32 pixel bytes, u8 template count, 1 skipped,
    templates (32 ARGB4444 u16 each), pixels (code = (run-1) << 5 | palette slot), u16 frame count,
    frame bounds (u8 w, u8 h, s8 dx, s8 dy), s32 pixel offsets; the overlay bank adds one s16
    overlay offset per frame (-1 = none) and an s16-sized overlay block (empty)."""
    pix, bounds, offs = b'', b'', b''
    for w, h, dx, dy, slot in frames:
        offs += struct.pack('>i', len(pix))
        bounds += struct.pack('>BBbb', w, h, dx, dy)
        n = w * h
        while n:
            run = min(n, 8)
            pix += bytes([(run - 1) << 5 | slot])
            n -= run
    out = b'SPR0' + struct.pack('>BiBB', 5, len(pix), len(templates), 0)
    out += b''.join(struct.pack('>H', c) for t in templates for c in t)
    out += pix + struct.pack('>H', len(frames)) + bounds + offs
    if overlay:
        out += struct.pack('>h', -1) * len(frames) + struct.pack('>h', 0)
    return out


def c4444(c):
    return 0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF)


def c8888(v):
    r, g, b = v >> 8 & 15, v >> 4 & 15, v & 15
    return 0xFF000000 | r * 17 << 16 | g * 17 << 8 | b * 17


# Palette templates 0..22 (one colour each, all 32 slots). 0-5, 7-9, 11 are kit colours, 6 the
# keeper kit, 10 the kit of team 48, 12-15 hair, 15-18 skin, 19 the base, 20-22 the highlight
# palettes of states 5, 4 and 3 (reachedByStreaker, lastReached/1000, 1001).
TEMPLATE = [0xE02020, 0xF0F0F0, 0x2040D0, 0xF0E020, 0x60B0F0, 0x20A040, 0x404040, 0xF08020,
            0x101010, 0x801020, 0xE030E0, 0x101080, 0x201010, 0x704020, 0xE0C060, 0xF0C0A0,
            0xD0A070, 0xA07040, 0x604020, 0x000000, 0xFFFF80, 0xFFFF00, 0xFF80FF]
KITS = [0, 1, 2, 3, 4, 5, 7, 8, 9, 11]
templates = [[c4444(c)] * 32 for c in TEMPLATE]
WHITE, ORANGE, YELLOW, GREEN = 0xFFFFFFFF, 0xFFFF9E00, 0xFFFFFF00, 0xFF80FF80
CLEAR = 0x00000000
PLAYER_FRAME = (12, 24, -6, -24, 2)     # w, h, dx, dy, palette slot 2 = shirt (kit source2)

# ---- teams --------------------------------------------------------------------------------

TEAMS = ('ALDORIA ALD BRENMARK BRE CASTAVIA CAS DORVANIA DOR ELSTRIA ELS FARLAND FAR GALDEVIA GAL '
         'HOLMVIK HOL ISKARIA ISK JUTMORA JUT KELVARA KEL LOSTRIA LOS MERIDAN MER NORVALE NOR '
         'OSTMERE OST PARVINIA PAR QUELLAND QUE RODANIA ROD SALVERA SAL TORMEVIA TOR ULMARIA ULM '
         'VESTRAND VES WELDORIA WEL XANTERA XAN YSTRAVIA YST ZELMONT ZEL ARKENLAND ARK BELMORA BEL '
         'CORVASTA COR DALMIRE DAL EVERNIA EVE FENMARK FEN GRANVIK GRA HESKARA HES IRVANDA IRV '
         'KORSTAL KOR LUNDAVIA LUN MARSKOL MAR NEVARIN NEV ORVELAND ORV PELLIRIA PEL RASMOVIA RAS '
         'SORVENIA SOR TALVERIN TAL UNDERVALE UND VARNOSIA VAR WYNTERIA WYN ZAROVIA ZAR').split()
TEAMS = [(TEAMS[i], TEAMS[i + 1]) for i in range(0, len(TEAMS), 2)] + [('ALL STARS', 'AST')]
assert len(TEAMS) == 49 and len(set(c for _, c in TEAMS)) == 49


def home_kit(t):
    return 10 if t == 48 else KITS[t % 10]


def away_kit(t):
    return 10 if t == 48 else KITS[(t % 10 + 1 + t // 10 % 9) % 10]


def second(kit, step):
    """The kit's other colour (slots 21-29: shorts and socks); team 48 keeps template 10."""
    return 10 if kit == 10 else KITS[(KITS.index(kit) + step) % 10]


def strength(t):
    return 95 if t == 48 else 45 + (t * 29) % 46


# ---- text table (o.bin); ^ splits lines --------------------------------------------------------

T = {
    0: 'MAIN MENU', 1: 'MATCH SETUP', 2: 'CHOOSE TEAM', 3: 'KITS', 5: 'NAME', 6: 'CUP',
    7: 'LEAGUE', 8: 'STATISTICS', 9: 'MAN OF MATCH', 10: 'RESULTS', 11: 'SQUAD',
    12: 'PRE-MATCH', 13: 'EDIT SQUAD', 14: 'OK',
    19: 'QUICK MATCH', 20: 'FRIENDLY', 21: 'CUP', 22: 'LEAGUE', 23: 'TRAINING', 24: 'RECORDS',
    25: 'OPTIONS', 26: 'MORE GAMES', 27: 'ABOUT', 28: 'EXIT',
    29: 'SOUND', 30: 'CONTROLS', 31: 'TUTORIAL', 32: 'EASY', 33: 'NORMAL', 34: 'HARD',
    35: 'NEXT ROUND', 36: 'MATCH TIME', 37: 'DIFFICULTY', 38: 'EXTRA TIME',
    43: 'EASY', 44: 'NORMAL', 45: 'HARD',
    48: '32 TEAM CUP', 49: '16 TEAM CUP', 50: 'OPEN CUP', 51: '32 TEAM LEAGUE',
    52: '16 TEAM LEAGUE', 53: 'OPEN LEAGUE',
    56: 'PACE', 57: 'SHOOT', 58: 'PASS', 59: 'TACKLE', 60: 'SAVE', 61: 'HOME', 62: 'AWAY',
    63: 'ALL DEFENCE', 64: 'DEFENCE', 65: 'BALANCED', 66: 'ATTACK', 67: 'ALL ATTACK',
    69: 'PLAY', 70: 'SQUAD', 71: 'TACTICS',
    73: 'RESUME', 74: 'SQUAD', 75: 'TACTICS', 76: 'DIFFICULTY', 77: 'OPTIONS', 78: 'QUIT MATCH',
    79: 'EXIT GAME', 80: 'NEW GAME', 81: 'CONTINUE',
    82: '#', 83: 'PTS', 84: 'W', 85: 'D', 86: 'L', 87: 'GD',
    88: 'WHO WAS THE BEST', 89: 'PLAYER OF YOUR', 90: 'TEAM TODAY?', 91: 'WAS THE BEST PLAYER.',
    92: 'YOU PICKED SOMEONE', 93: 'ELSE THIS TIME.', 94: 'BETTER LUCK NEXT TIME.',
    95: 'WELL DONE!', 96: 'YOU PICKED THE', 97: 'RIGHT PLAYER.',
    99: 'GROUP', 100: 'LAST 16', 101: 'QUARTER FINAL', 102: 'SEMI FINAL', 103: 'FINAL',
    104: '1ST HALF', 105: '2ND HALF', 106: 'EXTRA TIME 1', 107: 'EXTRA TIME 2', 108: 'END OF',
    109: 'GOAL KICK', 110: 'CORNER', 111: 'FREE KICK', 112: 'THROW-IN', 113: 'PENALTY',
    114: 'OFFSIDE', 115: 'FOULS', 116: 'FORMATION',
    117: 'TAGGED', 118: 'CAUGHT!', 120: 'ALL 22 TAGGED!', 121: 'TIME UP!', 122: 'YOU GOT AWAY!',
    123: 'THE RUNNER GOT AWAY.', 124: 'TIME', 125: 'TAGGED', 126: 'BONUS', 127: 'STREAKER',
    128: 'CATCH THE RUNNER', 129: 'BEFORE TIME RUNS OUT.', 130: 'TAG EVERY PLAYER',
    131: 'BEFORE TIME RUNS OUT.', 132: 'OK', 133: 'BACK', 134: 'PRESS 5 TO GO ON',
    135: 'GK', 136: 'DF', 137: 'MF', 138: 'FW',
    141: 'YES', 142: 'NO', 143: 'KNOCKED OUT', 144: 'GET READY', 145: 'PAUSE', 146: 'ON',
    147: 'OFF', 148: '32 TEAMS', 149: '16 TEAMS', 150: 'OPEN DRAW', 151: 'PLAY WITH^SOUND?',
    152: 'NO RECORDS YET.^WIN A CUP OR^A LEAGUE FIRST.',
    154: 'START A NEW CUP.', 155: 'NO CUP SAVED.', 156: 'START A NEW LEAGUE.',
    157: 'NO LEAGUE SAVED.', 158: 'THE OLD SAVE IS LOST.', 159: 'RECORD', 160: 'ROUND',
    161: 'SHOTS', 162: 'ON TARGET', 163: 'CORNERS', 164: 'FREE KICKS', 165: 'FOULS',
    166: 'OFFSIDES', 167: 'POSSESSION', 168: 'PASSES',
    169: 'WON', 170: 'DRAWN', 171: 'LOST',
    175: 'HINT: ARROWS MOVE, OK SELECTS', 176: 'WELCOME! CHOOSE WITH THE ARROWS AND OK',
    177: 'THE TOP TWO OF EACH GROUP GO THROUGH', 178: 'LEFT AND RIGHT CHANGE A VALUE',
    180: 'PRESS OK OR BACK TO RETURN', 181: 'MOVE WITH THE ARROWS AND PICK A TEAM',
    182: 'LEFT AND RIGHT CHANGE THE KITS', 183: 'LEFT AND RIGHT SHOW THE OTHER RECORDS',
    184: '4-4-2', 185: '4-3-3', 186: '3-5-2', 187: '5-3-2', 188: '4-5-1',
    189: 'THANK YOU FOR PLAYING', 190: 'CHAMPIONS',
    191: 'FOOTBALL^VERSION ^^-PROGRAMMING^THE GAME TEAM^^-GRAPHICS^THE GAME TEAM^^-SOUND^'
         'THE GAME TEAM^^2006 EXAMPLE STUDIO',
    192: 'LOADING...',
    193: 'PRESS 5 TO PASS^TO THE PLAYER^YOU FACE.', 194: 'HOLD 5 TO SHOOT.^HOLD LONGER^FOR MORE POWER.',
    195: 'WITHOUT THE^BALL, PRESS 5^TO SLIDE TACKLE.', 196: 'USE 1 3 7 9 TO^RUN DIAGONALLY.',
    197: 'THE MARKER SHOWS^THE PLAYER YOU^CONTROL.', 198: 'SHOOT FROM THE^BOX FOR A BETTER^CHANCE.',
    199: 'THE RIGHT SOFT^KEY PAUSES^THE MATCH.', 200: 'CHANGE TACTICS^IN THE PAUSE^MENU.',
    201: 'SWAP PLAYERS^IN THE SQUAD^MENU.', 202: 'KEEPERS STOP^LOW SHOTS^EASILY.',
    203: 'WIN A CUP OR^LEAGUE TO MAKE^THE RECORDS.',
    215: 'KICK OFF', 216: 'ANYWHERE',
    221: 'MORE GAMES', 222: 'NEWS', 223: 'TOP SCORES', 224: 'YOUR OPERATOR',
    225: 'PRESS OK TO VISIT', 226: 'PRESS OK TO GO ONLINE', 227: 'PRESS 5 TO START',
    228: 'ARROWS OR 2 4 6 8: RUN^1 3 7 9: DIAGONALS^5: PASS^HOLD 5, LET GO: SHOOT^'
         '5 WITHOUT BALL: TACKLE^RIGHT SOFT KEY: PAUSE',
    238: '/keeper.bin', 239: '/button.gli', 240: '/banner.gli', 241: '/flags.gli',
    242: '/font0.gli', 243: '/font1.gli', 244: '/hud.gli', 245: '/tile.gli', 246: '/pointer.gli',
    247: '/panel.gli', 248: '/back.gli', 249: '/card.gli', 250: '/spare.gli', 251: '/player.bin',
    252: '/title.png', 254: '/spare.png', 255: 'ball.png', 256: 'mark.png', 257: 'popup.png',
}
TEXTS = [T.get(i, '') for i in range(263)]
FONT1 = set('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ^:.-\',%#?/@\\!()&')
for s in TEXTS[:238]:
    assert set(s) <= FONT1, s
for i in (0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 21, 22, 24, 25, 27, 30, 35, 71, 76, 79, 81,
          109, 110, 112, 113, 114, 115, 127, 143, 144, 145, 148, 149, 150, 190, 215, 216):
    assert set(TEXTS[i]) <= set('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 :.-,') and len(TEXTS[i]) <= 14


# ---- sprites and entities (o.bin) ----------------------------------------------------------

def seq(*entries):
    """frameSequences entry: 1 skipped, u8 length, u16 LE (ticks << 10 | frame)."""
    return b'\0' + bytes([len(entries)]) + b''.join(struct.pack('<H', t << 10 | f) for f, t in entries)


def part_sprite(ftype, rects, parts, seqs):
    """Sprite.load for types 255..262: rects {u16 x, u16 y, u8 w, u8 h}; part lists {2 skipped,
    u8 count, count x (u16 rect, u16 flip flags, s16 dx, s16 dy)}; then the sequences."""
    out = struct.pack('>HH', ftype, len(rects)) + b''.join(struct.pack('>HHBB', *r) for r in rects)
    out += struct.pack('>H', len(parts))
    for p in parts:
        out += b'\0\0' + bytes([len(p)]) + b''.join(struct.pack('>HHhh', r, 0, dx, dy) for r, dx, dy in p)
    return out + struct.pack('>H', len(seqs)) + b''.join(seqs)


# 0: outfield players (texts[251] bank), 1: keepers (texts[238] bank, overlay variant). Animation
# ids run to 198 (run 87..91 is drawn from 194..198); every id shows frame 0 for 4 ticks.
player_seqs = struct.pack('>H', 199) + seq((0, 4)) * 199
sprites = [struct.pack('>H', 258) + player_seqs, struct.pack('>H', 258) + player_seqs]
# 2: ball (ball.png). Entity.paint picks frame (size - 3) * 4 + column; size 3..10 px squares.
sprites.append(part_sprite(255, [(0, 0, d, d) for d in range(3, 11)],
                           [[(f // 4, -((f // 4 + 3) // 2), -(f // 4 + 3))] for f in range(32)],
                           [seq((0, 0))]))
# 3: markers and HUD marks (mark.png, seven 9x9 colour cells). Frames: 0-4 arrow over a player
# (yellow, white, blue, orange, red), 5-9 the same at a screen side, 10/11 ball shadow big/small,
# 12 aim mark, 13 corner mark, 14-18 formation dots, 19/20 shoot-out miss/goal, 21 shot aim,
# 22 nothing (blink).
MARK = [0xFFFFFF00, WHITE, 0xFF80C0FF, ORANGE, 0xFFFF3030, 0xFF203020, 0xFF30D030]
mrects = [(9 * c, 0, 7, 5) for c in range(5)] + [(9 * c, 0, 5, 7) for c in range(5)] + [
    (45, 0, 7, 3), (45, 0, 5, 2), (9, 0, 5, 5), (9, 0, 4, 4), (9, 0, 3, 3), (36, 0, 3, 3),
    (18, 0, 3, 3), (0, 0, 3, 3), (27, 0, 3, 3), (36, 0, 9, 9), (54, 0, 9, 9), (27, 0, 7, 7)]
moffs = [(-3, -5)] * 5 + [(-5, -3)] * 5 + [(-3, -1), (-2, -1), (-2, -2), (-4, -4)] + [(-1, -3)] * 5 \
    + [(-4, -4), (-4, -4), (-3, -7)]
mparts = [[(i, dx, dy)] for i, (dx, dy) in enumerate(moffs)] + [[]]
MARK_ANIMS = [5, 0, 6, 1, 7, 2, 8, 3, 9, 4, 12, 10, 11, 0, 13, 0, 0, 14, 15, 16, 17, 18, 19, 20,
              21, 21, 21, 21]
sprites.append(part_sprite(256, mrects, mparts, [seq((f, 0)) for f in MARK_ANIMS] + [seq((0, 2), (22, 2))]))
# 4: shot popup (popup.png), slides in from the right; animation 3 ends after 30 ticks.
sprites.append(part_sprite(257, [(0, 0, 80, 14)], [[(0, 0, 0)]], [seq((0, 30))] * 4))

# Entities: kind, then position and absolute hit box (x, y, left, top, right, bottom) as s16 BE
# (GameCanvas.readShort). Players get their world position from Battle, so 0,0 is stored.
ENT = [(0, (-6, -24, 6, 0))] * 21 + [(1, (-6, -24, 6, 0))] * 2 + [(2, (-5, -10, 5, 0))] \
    + [(3, (-5, -7, 5, 7))] * 3 + [(4, (0, 0, 80, 14))]


def o_bin():
    strings = [struct.pack('>H', len(s)) + s.encode('ascii') for s in TEXTS]
    out = struct.pack('>H', 0) + struct.pack('>H', len(strings))
    pos = 0
    for s in strings:
        out += struct.pack('>i', pos)
        pos += len(s)
    out += b''.join(strings)
    out += struct.pack('>Hi', 1, 12) + b'\0' * 12                 # data block: 12 bytes, skipped
    out += struct.pack('>Hh', 0, len(ENT))
    for i, (kind, box) in enumerate(ENT):
        out += struct.pack('>HBBBB', i, kind, 0, 0, 0) + struct.pack('>6h', 0, 0, *box)
    out += struct.pack('>H', len(sprites)) + b''.join(b'\0\0' + s for s in sprites)
    return out


# ---- array.bin -----------------------------------------------------------------------------

def array_bin():
    # entry 0: line-up pictures per tip 0..10: {sprite, s16 frame, s8 x, s16 y, flipX, palette}
    home, away = (0, 0, 108, 140, 0, 0), (0, 0, 127, 140, 1, 1)
    ball, keeper = (2, 8, 117, 140, 0, 0), (1, 0, 127, 140, 1, 2)
    tips = [[home, ball, keeper if t == 9 else away] for t in range(11)]
    e0 = bytes([len(tips)]) + b''.join(bytes([len(r)]) + b''.join(
        struct.pack('>BhbhBB', *rec) for rec in r) for r in tips)
    # entry 2: team t's flag on the 225-px map (menu_bg.png): 0-31 left, 32-47 right
    pos = []
    for t in range(48):
        col, row = (t % 8, t // 8) if t < 32 else (8 + (t - 32) % 4, (t - 32) // 4)
        pos.append((12 + col * 17 + (t * 7) % 5, 14 + row * 26 + (t * 11) % 9))
    e2 = bytes([48]) + b''.join(b'\x02' + struct.pack('>hh', x, y) for x, y in pos)
    # entry 5: the marker square turned by k * 11.25 degrees: cos, sin x 10000
    e5 = bytes([8]) + b''.join(b'\x02' + struct.pack('>hh', round(10000 * math.cos(k * math.pi / 16)),
                                                      round(10000 * math.sin(k * math.pi / 16))) for k in range(8))
    entries = [e0, b'\0', e2, b'\0', b'\0', e5]
    out, off = struct.pack('>H', 5), len(e0)
    for e in entries[1:]:
        out += struct.pack('>h', off)
        off += len(e)
    data = out + b''.join(entries)
    assert len(data) <= 1113
    return data


# ---- db.bin --------------------------------------------------------------------------------

def db_bin():
    text = bytearray()

    def add(s):
        text.extend(s.encode('ascii'))
        return len(text) - len(s), len(s)

    syl = 'BA RO KE MA TI VO DE SA LU MI TO NE GA FI ZO PA RE DU KO VI LA NO SE BE'.split()
    pool, k = [], 7
    while len(pool) < 200:
        k = (k * 1103515245 + 12345) & 0x7FFFFFFF
        name = syl[(k >> 8) % 24] + syl[(k >> 16) % 24] + ['', 'N', 'R', 'S', 'L', 'K', 'TO', ''][k >> 24 & 7]
        if name not in [p[0] for p in pool]:
            pool.append((name, add(name)))
    db = bytearray(7693)
    for t, (name, code) in enumerate(TEAMS):
        db[t] = strength(t)
        off, n = add(name)
        hk, ak = home_kit(t), away_kit(t)
        r = [min(3, max(0, (strength(t) - 40) // 15 + (t + j) % 3 - 1)) for j in range(4)]
        rating = sum((3 - r[j]) << (6 - 2 * j) for j in range(4))
        # name offset, length, code, home kit (slots 2-9, 24-29, 21-23), away kit, formation,
        # first squad record (1-based), ratings
        db[49 + 16 * t:65 + 16 * t] = struct.pack('>hB3s3B3BbhB', off, n, code.encode(), hk, second(hk, 3), hk,
                                                  ak, second(ak, 5), ak, t % 5, 1 + 20 * t, rating)
        for p in range(20):
            pname, (poff, plen) = pool[(t * 37 + p * 11) % 200]
            role = [0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 1, 2, 2, 2, 3, 3, 1][p]
            looks = (t + p * 3) % 4 << 6 | (t * 5 + p) % 4 << 3 | role
            s = [min(3, max(0, (strength(t) - 40) // 15 + ((p + j + t) % 3) - 1)) for j in range(4)]
            skills = sum((3 - s[j]) << (2 * j) for j in range(4))
            # name offset, length, hair/skin/role, skills, unused, shirt number
            db[833 + 7 * (20 * t + p):840 + 7 * (20 * t + p)] = struct.pack('>hBBBBB', poff, plen, looks, skills, 0, p + 1)
    assert len(text) <= 15155 - 7693
    return bytes(db + text)


# ---- form.bin ------------------------------------------------------------------------------
# Battle.setFormation: 11 units (0 = keeper) x 6 signed bytes: kick-off x, y, attacking x,
# defending x, 0, 0, in units of 8192 (world units carry 8 fractional bits: 8192 = 32 px) from the
# centre spot, for a team attacking +x. Goal lines x = +-16.5, touch lines y = +-10.5. Byte 0 of a
# record (not read by Battle) is the text index of the formation's name.
GK = [(-15, 0, -14, -16)]
D4 = [(-10, -7, -4, -12), (-11, -2, -6, -13), (-11, 2, -6, -13), (-10, 7, -4, -12)]
D3 = [(-11, -5, -6, -13), (-12, 0, -7, -14), (-11, 5, -6, -13)]
D5 = [(-9, -8, -3, -12), (-11, -4, -6, -13), (-12, 0, -7, -14), (-11, 4, -6, -13), (-9, 8, -3, -12)]
M3 = [(-5, -5, 2, -9), (-6, 0, 1, -10), (-5, 5, 2, -9)]
M4 = [(-4, -7, 4, -8), (-5, -2, 2, -9), (-5, 2, 2, -9), (-4, 7, 4, -8)]
M5 = [(-4, -8, 4, -8), (-5, -4, 2, -9), (-6, 0, 1, -10), (-5, 4, 2, -9), (-4, 8, 4, -8)]
F1, F2, F3 = [(-1, 0, 11, -3)], [(-1, -3, 10, -4), (-1, 3, 10, -4)], [(-1, -6, 10, -4), (-1, 0, 11, -3), (-1, 6, 10, -4)]
FORMS = [GK + D4 + M4 + F2, GK + D4 + M3 + F3, GK + D3 + M5 + F2, GK + D5 + M3 + F2, GK + D4 + M5 + F1]


def form_bin():
    out = bytes([len(FORMS)])
    for i, units in enumerate(FORMS):
        assert len(units) == 11
        out += bytes([184 + i]) + b''.join(struct.pack('>4b2x', *u) for u in units)
    return out


# ---- s.bin ---------------------------------------------------------------------------------

def wav(freq):
    n = 320                                    # 40 ms of an 8-bit 8000 Hz square tone
    data = bytes(128 + (24 if (i * freq * 2 // 8000) % 2 else -24) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + n) + b'WAVE' + b'fmt ' \
        + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', n) + data


def midi():
    ev = b'\x00\xc0\x00'
    for note in (60, 64, 67, 72):
        ev += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def s_bin():
    chunks = [wav(int(220 * 2 ** (i / 12))) for i in range(19)] + [midi()]
    offs, pos = [], 4 + 4 * (len(chunks) + 1)
    for c in chunks + [b'']:
        offs.append(pos)
        pos += len(c)
    return struct.pack('<%di' % (len(offs) + 1), len(offs), *offs) + b''.join(chunks)


# ---- write everything ----------------------------------------------------------------------

def glyphs(widths, lh, colours):
    return gli(max(widths), lh * len(widths), [[CLEAR, c] for c in colours],
               lambda x, y: 1 if x < widths[y // lh] else 0)


W0 = [11, 11, 11, 11, 11, 11, 11, 11, 3, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 9, 11, 11, 11, 11,
      9, 11, 9, 7, 11, 11, 11, 11, 11, 11, 11, 11, 3, 3, 11, 4]
W1 = [4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 4, 4, 1, 4, 4, 4, 4,
      4, 4, 4, 4, 2, 2, 3, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 2, 2, 4]
flag_pal = sorted(set(TEMPLATE[home_kit(t)] for t in range(49)))
flag_of = lambda y, h: flag_pal.index(TEMPLATE[home_kit(48 if y // h == 0 else y // h - 1)])

files.update({
    'logo.png': png(120, 40, [ORANGE]),
    'title.png': png(176, 208, [0xFF1A352B]),
    'menu_bg.png': png(225, 120, [0xFF2A6E50]),
    'cup.png': png(258, 79, [0xFFE0B030]),
    'small_flag.png': png(8, 7 * 49, [0xFF000000 | c for c in flag_pal], lambda x, y: flag_of(y, 7)),
    'indicate.png': png(5, 6, [WHITE]),
    'st.bin': png(13, 20, [c8888(c4444(TEMPLATE[0])), c8888(c4444(TEMPLATE[4]))], lambda x, y: y // 10),
    'adv_02.png': png(64, 32, [0xFF2050C0]),
    'spare.png': png(1, 1, [0xFF000000]),
    'ball.png': png(10, 10, [WHITE]),
    'mark.png': png(63, 9, MARK, lambda x, y: x // 9),
    'popup.png': png(80, 14, [0xFFFF9A3E]),
    'font0.gli': glyphs(W0, 10, [WHITE, ORANGE, YELLOW]),
    'font1.gli': glyphs(W1, 5, [WHITE, ORANGE, YELLOW, GREEN]),
    'mfha.gli': glyphs([11] * 6, 3, [WHITE, ORANGE, YELLOW]),
    'mfma.gli': glyphs([4] * 6, 3, [WHITE, ORANGE, YELLOW, GREEN]),
    'flags.gli': gli(13, 10 * 49, [[0xFF000000 | c for c in flag_pal]], lambda x, y: flag_of(y, 10), 4),
    'button.gli': gli(40, 48, [[0xFFFFE0A0]]),
    'banner.gli': gli(92, 18, [[ORANGE]]),
    'hud.gli': gli(70, 35, [[CLEAR, 0xFFFFC040]], lambda x, y: 1 if y >= 23 else 0),
    'tile.gli': gli(176, 12, [[0x80000000]]),
    'pointer.gli': gli(21, 9, [[0xFFFF3030]]),
    'panel.gli': gli(1, 1, [[0xFF7F7F7F]]),
    'back.gli': gli(1, 1, [[0xFF7F7F7F]]),
    'card.gli': gli(40, 45, [[0xFF4060A0]]),
    'spare.gli': gli(40, 45, [[0xFF7F7F7F]]),
    'player.bin': rle_bank(templates, [PLAYER_FRAME], False),
    'keeper.bin': rle_bank([], [PLAYER_FRAME], True),
    'o.bin': o_bin(),
    'array.bin': array_bin(),
    'db.bin': db_bin(),
    'form.bin': form_bin(),
    's.bin': s_bin(),
})
for i in range(4):
    files['%d.png' % i] = png(176, 170, [(0xFF3060A0, 0xFF30A060, 0xFFA06030, 0xFF6030A0)[i]])

os.makedirs(OUT, exist_ok=True)
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
print('make_resources: wrote %d files, %d bytes, to src/main/resources' % (len(files), sum(map(len, files.values()))))
