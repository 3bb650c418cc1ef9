#!/usr/bin/env python3
"""Stand-in for the breach-range API of Have I Been Pwned's Pwned Passwords (test use only).

Answers what HIBP.kt calls, `GET /range/<first 5 hex digits of a password's SHA-1>`, k-anonymity
style: one `SUFFIX:COUNT` line (CRLF) for every hash of the given list that starts with that
prefix, plus, when the request has `Add-Padding: true`, some random suffixes with count 0. A prefix
that is not 5 hex digits gets 400. The list is a text file of SHA-1 hashes (40 hex digits), one a
line, optionally `HASH:COUNT`; `#` starts a comment; it is read again on each request, so it can be
changed while the stand-in runs. Default list: breached.txt beside this file.

Run alone (plain HTTP):  python3 stubs/hibp/stub.py [--addr 127.0.0.1] [--port 0] [--hashes FILE]
Print a password's hash:  python3 stubs/hibp/stub.py --sha1 PASSWORD
Behind stubs/web-stubs.sh it answers https://api.pwnedpasswords.com/. Python 3 standard library only.
"""
import argparse
import hashlib
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HASHES = os.environ.get("HIBP_STUB_HASHES") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "breached.txt")


def load(path=None):
    """The list as {HASH: count}; a line without a count counts 1."""
    out = {}
    with open(path or HASHES, encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            h, _, n = line.partition(":")
            h = h.strip().upper()
            if re.fullmatch(r"[0-9A-F]{40}", h):
                out[h] = int(n) if n.strip().isdigit() else 1
    return out


def send(req, status, body, ctype="text/plain; charset=utf-8"):
    data = body.encode() if isinstance(body, str) else body
    req.send_response(status)
    req.send_header("Content-Type", ctype)
    req.send_header("Content-Length", str(len(data)))
    req.end_headers()
    if req.command != "HEAD":
        req.wfile.write(data)


def handle(req):
    m = re.fullmatch(r"/range/([^/?]*)(\?.*)?", req.path)
    if req.command not in ("GET", "HEAD") or not m:
        return send(req, 404, "Not found")
    prefix = m.group(1).upper()
    if not re.fullmatch(r"[0-9A-F]{5}", prefix):
        return send(req, 400, "The hash prefix was not in a valid format")
    lines = ["%s:%d" % (h[5:], n) for h, n in sorted(load().items()) if h.startswith(prefix)]
    if req.headers.get("Add-Padding", "").lower() == "true":
        lines += ["%s:0" % secrets.token_hex(18)[:35].upper() for _ in range(20)]
        lines.sort()
    req.log_message("range %s -> %d line(s)", prefix, len(lines))
    send(req, 200, "".join(l + "\r\n" for l in lines))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        handle(self)

    do_HEAD = do_POST = do_GET


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--addr", default="127.0.0.1")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--hashes")
    p.add_argument("--sha1", metavar="PASSWORD", help="print the SHA-1 of PASSWORD as the list holds it, and exit")
    a = p.parse_args()
    if a.sha1 is not None:
        print(hashlib.sha1(a.sha1.encode()).hexdigest().upper())
        return
    global HASHES
    HASHES = a.hashes or HASHES
    srv = ThreadingHTTPServer((a.addr, a.port), Handler)
    print("hibp stand-in on http://%s:%d/range/ (list %s)" % (a.addr, srv.server_address[1], HASHES), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
