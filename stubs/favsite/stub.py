#!/usr/bin/env python3
"""Stand-in web site for website icons (favicons), test use only.

Serves, for any path, an HTML page whose <head> has `<link rel="icon" href="/static/icon.png">`,
plus `/static/icon.png` (32x32 PNG, a blue disc) and `/favicon.ico` (16x16 32-bit ICO, an orange
square with a white diagonal). What a host name gets depends on its first label:
  linkonly.<anything>  no /favicon.ico (404): the icon is only reachable through the page's link
  noicon.<anything>    neither the ICO nor a link: no icon at all
  anything else        both (www.favsite.test, favsite.test, 127.0.0.1, localhost …)
The images are drawn here, with no file.

Run alone (plain HTTP):  python3 stubs/favsite/stub.py [--addr 127.0.0.1] [--port 0]
Behind stubs/web-stubs.sh it answers http:// and https:// for www.favsite.test, favsite.test,
linkonly.favsite.test and noicon.favsite.test. Python 3 standard library only.
"""
import argparse
import html
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def _png(w, h, pixel):
    """A w×h RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def _ico(w, h, pixel):
    """A one-image ICO holding a 32-bit BMP (bottom-up BGRA rows plus a 1-bit AND mask)."""
    rows = b"".join(b"".join(bytes((b, g, r, a)) for r, g, b, a in (pixel(x, y) for x in range(w)))
                    for y in reversed(range(h)))
    mask = b"\0" * (((w + 31) // 32 * 4) * h)
    dib = struct.pack("<IiiHHIIiiII", 40, w, h * 2, 1, 32, 0, len(rows) + len(mask), 0, 0, 0, 0) + rows + mask
    return struct.pack("<HHH", 0, 1, 1) + struct.pack("<BBBBHHII", w, h, 0, 0, 1, 32, len(dib), 22) + dib


def _disc(x, y):
    inside = (x - 15.5) ** 2 + (y - 15.5) ** 2 <= 14.5 ** 2
    return (30, 90, 220, 255) if inside else (0, 0, 0, 0)


def _square(x, y):
    return (255, 255, 255, 255) if abs(x - y) <= 1 else (240, 130, 20, 255)


PNG = _png(32, 32, _disc)
ICO = _ico(16, 16, _square)


def kind_of(host):
    label = (host or "").split(":")[0].split(".")[0].lower()
    return label if label in ("linkonly", "noicon") else "both"


def send(req, status, data, ctype):
    req.send_response(status)
    req.send_header("Content-Type", ctype)
    req.send_header("Content-Length", str(len(data)))
    req.end_headers()
    if req.command != "HEAD":
        req.wfile.write(data)


def handle(req):
    if req.command not in ("GET", "HEAD"):
        return send(req, 405, b"method not allowed", "text/plain")
    host = req.headers.get("Host", "")
    kind = kind_of(host)
    path = req.path.split("?")[0]
    if path == "/favicon.ico":
        if kind == "both":
            return send(req, 200, ICO, "image/x-icon")
        return send(req, 404, b"no favicon.ico here", "text/plain")
    if path == "/static/icon.png":
        if kind != "noicon":
            return send(req, 200, PNG, "image/png")
        return send(req, 404, b"no icon here", "text/plain")
    link = '<link rel="icon" type="image/png" href="/static/icon.png">' if kind != "noicon" else ""
    page = ("<!doctype html><html><head><meta charset=\"utf-8\"><title>Stand-in site %s</title>%s</head>"
            "<body><h1>Stand-in site</h1><p>host %s, icons: %s</p></body></html>"
            % (html.escape(host), link, html.escape(host), kind))
    send(req, 200, page.encode(), "text/html; charset=utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        handle(self)

    do_HEAD = do_POST = do_GET


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--addr", default="127.0.0.1")
    p.add_argument("--port", type=int, default=0)
    a = p.parse_args()
    srv = ThreadingHTTPServer((a.addr, a.port), Handler)
    print("favicon stand-in site on http://%s:%d/" % (a.addr, srv.server_address[1]), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
