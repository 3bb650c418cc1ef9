#!/usr/bin/env python3
"""Stand-in for the SimpleLogin e-mail alias API (test use only, no account, no mail).

Answers what SimpleLogin.kt calls: `POST /api/alias/random/new[?hostname=HOST]` with the API key
in the `Authentication` header and a JSON body (optional "note"). Each call with a good key makes a
new alias and answers 201 with the alias as SimpleLogin does ({"alias": ..., "id": ..., ...}); a
missing or unknown key gets 401 {"error": "Wrong api key"}; a body that is not JSON gets 400.
Good keys: the words of $ALIAS_STUB_KEYS (default "kipass-alias-test-key"). The aliases made are
listed by `GET /stub/aliases` (stand-in only).

Run alone (plain HTTP):  python3 stubs/alias/stub.py [--addr 127.0.0.1] [--port 0]
Behind stubs/web-stubs.sh it answers https://app.simplelogin.io/. Python 3 standard library only.
"""
import argparse
import json
import os
import re
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEYS = set(os.environ.get("ALIAS_STUB_KEYS", "kipass-alias-test-key").split())
DOMAIN = "alias.kipass.test"
WORDS = ["amber", "brisk", "cedar", "delta", "ember", "fable", "grove", "harbor", "ivory", "jolly", "koala", "lunar",
         "maple", "nectar", "opal", "pepper", "quartz", "river", "saffron", "tundra", "umber", "velvet", "willow", "zephyr"]
_lock = threading.Lock()
_made = []


def send(req, status, obj):
    data = json.dumps(obj).encode()
    req.send_response(status)
    req.send_header("Content-Type", "application/json")
    req.send_header("Content-Length", str(len(data)))
    req.end_headers()
    req.wfile.write(data)


def handle(req):
    url = urllib.parse.urlsplit(req.path)
    if req.command == "GET" and url.path == "/stub/aliases":
        with _lock:
            return send(req, 200, {"aliases": list(_made)})
    if url.path != "/api/alias/random/new":
        return send(req, 404, {"error": "Not found"})
    if req.command != "POST":
        return send(req, 405, {"error": "Method not allowed"})
    length = int(req.headers.get("Content-Length") or 0)
    raw = req.rfile.read(length) if length else b""
    if req.headers.get("Authentication", "") not in KEYS:
        return send(req, 401, {"error": "Wrong api key"})
    try:
        body = json.loads(raw or b"{}")
        if not isinstance(body, dict):
            raise ValueError
    except ValueError:
        return send(req, 400, {"error": "request body must be JSON"})
    host = (urllib.parse.parse_qs(url.query).get("hostname") or [""])[0]
    with _lock:
        n = len(_made) + 1
        tag = re.sub(r"[^a-z0-9]+", "", host.split(".")[-2] if host.count(".") else host)[:12]
        alias = "%s_%s%03d%s@%s" % (secrets.choice(WORDS), secrets.choice(WORDS), secrets.randbelow(1000),
                                    "." + tag if tag else "", DOMAIN)
        item = {"alias": alias, "id": n, "email": alias, "name": None, "enabled": True,
                "creation_timestamp": int(time.time()), "note": body.get("note"), "hostname": host or None}
        _made.append(item)
    req.log_message("new alias %s (hostname %r)", alias, host)
    send(req, 201, item)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        handle(self)

    do_POST = do_PUT = do_DELETE = do_GET


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--addr", default="127.0.0.1")
    p.add_argument("--port", type=int, default=0)
    a = p.parse_args()
    srv = ThreadingHTTPServer((a.addr, a.port), Handler)
    print("alias stand-in on http://%s:%d/api/alias/random/new" % (a.addr, srv.server_address[1]), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
