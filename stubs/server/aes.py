# Stand-in for the app's backend server (part of stubs/server): decodes the AES-256-CBC values the
# app sends (passwords, card data) and encodes the session key it hands out (the client keeps it
# and decodes it with aes256DecryptFromBase64), as CryptographyManager.aes256EncryptToBase64 makes them:
# key = SHA-256(key text), a 16-byte IV before the cipher text, PKCS#5 padding, Base64.
# Python's standard library has no AES, so the block cipher is written out here (FIPS-197).
import base64
import hashlib
import os

_SBOX = []
_INV = [0] * 256


def _xt(a):
    a <<= 1
    return (a ^ 0x11B) if a & 0x100 else a


def _mul(a, b):
    r = 0
    while b:
        if b & 1:
            r ^= a
        a = _xt(a)
        b >>= 1
    return r


def _build():
    for x in range(256):
        inv = 0 if x == 0 else next(y for y in range(1, 256) if _mul(x, y) == 1)
        s = inv
        for i in range(1, 5):
            s ^= ((inv << i) | (inv >> (8 - i))) & 0xFF
        _SBOX.append(s ^ 0x63)
    for i, s in enumerate(_SBOX):
        _INV[s] = i


_build()


def _expand(key):
    nk, rounds = len(key) // 4, len(key) // 4 + 6
    w = [list(key[4 * i:4 * i + 4]) for i in range(nk)]
    rcon = 1
    for i in range(nk, 4 * (rounds + 1)):
        t = list(w[i - 1])
        if i % nk == 0:
            t = [_SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = _xt(rcon)
        elif nk > 6 and i % nk == 4:
            t = [_SBOX[b] for b in t]
        w.append([a ^ b for a, b in zip(w[i - nk], t)])
    return [sum(w[4 * r:4 * r + 4], []) for r in range(rounds + 1)]


def _decrypt_block(rk, block):
    s = [a ^ b for a, b in zip(block, rk[-1])]
    for r in range(len(rk) - 2, -1, -1):
        s = [s[(i + 4 * (i % 4) * 3) % 16] for i in range(16)]  # inverse shift rows
        s = [_INV[b] ^ k for b, k in zip(s, rk[r])]
        if r:
            out = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                for i in range(4):
                    out.append(_mul(a[i], 14) ^ _mul(a[(i + 1) % 4], 11)
                               ^ _mul(a[(i + 2) % 4], 13) ^ _mul(a[(i + 3) % 4], 9))
            s = out
    return bytes(s)


def _encrypt_block(rk, block):
    s = [a ^ b for a, b in zip(block, rk[0])]
    for r in range(1, len(rk)):
        s = [_SBOX[s[(i + 4 * (i % 4)) % 16]] for i in range(16)]  # sub bytes, shift rows
        if r < len(rk) - 1:
            out = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                for i in range(4):
                    out.append(_mul(a[i], 2) ^ _mul(a[(i + 1) % 4], 3) ^ a[(i + 2) % 4] ^ a[(i + 3) % 4])
            s = out
        s = [a ^ b for a, b in zip(s, rk[r])]
    return bytes(s)


def encrypt_to_base64(text, key_text):
    rk = _expand(hashlib.sha256(key_text.encode("utf-8")).digest())
    data = text.encode("utf-8")
    pad = 16 - len(data) % 16
    data += bytes([pad]) * pad
    prev = os.urandom(16)
    out = prev
    for i in range(0, len(data), 16):
        prev = _encrypt_block(rk, bytes(a ^ b for a, b in zip(data[i:i + 16], prev)))
        out += prev
    return base64.b64encode(out).decode("ascii")


def decrypt_from_base64(text, key_text):
    """Returns the clear text, or None when text is not such a value."""
    try:
        raw = base64.b64decode(text.strip(), validate=False)
        if len(raw) < 32 or len(raw) % 16:
            return None
        rk = _expand(hashlib.sha256(key_text.encode("utf-8")).digest())
        prev, out = raw[:16], b""
        for i in range(16, len(raw), 16):
            blk = raw[i:i + 16]
            out += bytes(a ^ b for a, b in zip(_decrypt_block(rk, blk), prev))
            prev = blk
        pad = out[-1]
        if not 1 <= pad <= 16 or out[-pad:] != bytes([pad]) * pad:
            return None
        return out[:-pad].decode("utf-8")
    except Exception:
        return None
