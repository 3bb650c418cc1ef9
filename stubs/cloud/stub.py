#!/usr/bin/env python3
"""Stand-in for the cloud drives kipass talks to (test use only, no real account or service).

One HTTPS server, reached under the providers' own host names (start.sh points them at this
address in /etc/hosts), answering what the program's code calls:

  OAuth 2 (authorization code + PKCE S256, refresh tokens), consent page with Allow / Deny:
    Dropbox     www.dropbox.com/oauth2/authorize            api.dropboxapi.com/oauth2/token
    Microsoft   login.microsoftonline.com/<tenant>/oauth2/v2.0/authorize and .../token
    Box         account.box.com/api/oauth2/authorize         api.box.com/oauth2/token
  Files:
    Dropbox     api.dropboxapi.com/2/files/list_folder, content.dropboxapi.com/2/files/download, /upload
    Box         api.box.com/2.0/folders/<id>/items, /2.0/files/<id>/content,
                upload.box.com/api/2.0/files/<id>/content (new version)
    OneDrive    graph.microsoft.com/v1.0/me/drive/root/children, /me/drive/items/<id>/children, .../content
    SharePoint  graph.microsoft.com/v1.0/me/followedSites, /v1.0/sites/<site>/drive/root/children,
                /v1.0/sites/<site>/drive/items/<id>/children, .../content

The files live in <state>/files/{dropbox,box,onedrive,sharepoint/<site>}: put a .kdbx
there and it is listed. Ids, codes and tokens are kept in <state>/state.json, so tokens stay valid
across restarts; registered clients are in <state>/clients.json. Python 3 standard library only.
"""
import argparse
import base64
import hashlib
import html
import json
import os
import re
import secrets
import ssl
import sys
import threading
import time
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_CLIENTS = {
    "dropbox": {"client_id": "kipass-stub-dropbox", "client_secret": ""},
    "box": {"client_id": "kipass-stub-box", "client_secret": "kipass-stub-box-secret"},
    "microsoft": {"client_id": "kipass-stub-microsoft", "client_secret": ""},
}
NAMES = {"dropbox": "Dropbox", "box": "Box", "microsoft": "Microsoft"}
# Access-token lifetimes the real services announce (seconds); --access-ttl overrides them all.
TTL = {"dropbox": 14400, "box": 3600, "microsoft": 3599}
KNOWN_SCOPES = {
    "dropbox": {"files.content.read", "files.content.write", "files.metadata.read", "files.metadata.write", "account_info.read"},
    "microsoft": {"Files.Read", "Files.ReadWrite", "Files.ReadWrite.All", "Sites.Read.All", "Sites.ReadWrite.All", "offline_access", "openid", "profile", "User.Read"},
    "box": {"root_readwrite", "root_readonly"},
}


class HttpError(Exception):
    def __init__(self, status, body, headers=None):
        super().__init__(status)
        self.status, self.body, self.headers = status, body, headers or {}


def b64url(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


class Store:
    """Codes, tokens and item ids, saved to state.json after each change."""

    def __init__(self, state_dir, files_dir):
        self.path = os.path.join(state_dir, "state.json")
        self.files = files_dir
        self.lock = threading.RLock()
        data = {}
        if os.path.isfile(self.path):
            with open(self.path, encoding="utf-8") as f:
                data = json.load(f)
        self.codes = data.get("codes", {})
        self.access = data.get("access", {})
        self.refresh = data.get("refresh", {})
        self.ids = data.get("ids", {})          # drive key -> {id: relative path}
        self.sites = data.get("sites", {})      # SharePoint site folder -> site id
        self.counter = data.get("counter", 1000)

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump({"codes": self.codes, "access": self.access, "refresh": self.refresh,
                       "ids": self.ids, "sites": self.sites, "counter": self.counter}, f, indent=1)
        os.replace(tmp, self.path)

    # ── item ids ────────────────────────────────────────────────────────
    def root_of(self, drive):
        p = os.path.join(self.files, *drive.split("/"))
        os.makedirs(p, exist_ok=True)
        return p

    def abs_path(self, drive, rel):
        root = os.path.realpath(self.root_of(drive))
        p = os.path.realpath(os.path.join(root, rel)) if rel else root
        if p != root and not p.startswith(root + os.sep):
            raise HttpError(400, {"error": "path outside the drive"})
        return p

    def new_id(self, drive):
        self.counter += 1
        if drive == "box":
            return str(100000 + self.counter)
        # Graph (OneDrive, SharePoint) ids look like "D4648F06C91D9D3D!1234"; never a '|'.
        return hashlib.sha1(drive.encode()).hexdigest()[:16].upper() + "!" + str(self.counter)

    def id_for(self, drive, rel):
        with self.lock:
            table = self.ids.setdefault(drive, {})
            for k, v in table.items():
                if v == rel:
                    return k
            k = "0" if (drive == "box" and rel == "") else self.new_id(drive)
            table[k] = rel
            self.save()
            return k

    def rel_for(self, drive, item_id):
        """The relative path of an id, or None when unknown or gone from the folder."""
        if drive == "box" and item_id == "0":
            return ""
        if drive == "onedrive" or drive.startswith("sharepoint/"):
            if item_id == "root":
                return ""
        rel = self.ids.get(drive, {}).get(item_id)
        if rel is None or not os.path.exists(self.abs_path(drive, rel)):
            return None
        return rel

    def children(self, drive, rel):
        p = self.abs_path(drive, rel)
        if not os.path.isdir(p):
            return None
        out = []
        for name in sorted(os.listdir(p)):
            if name.startswith(".") or name.endswith(".tmp"):
                continue
            child = (rel + "/" + name) if rel else name
            full = os.path.join(p, name)
            out.append({"name": name, "rel": child, "dir": os.path.isdir(full),
                        "size": 0 if os.path.isdir(full) else os.path.getsize(full),
                        "mtime": os.path.getmtime(full)})
        return out

    def site_id(self, site):
        with self.lock:
            if site not in self.sites:
                u = hashlib.sha256(("site:" + site).encode()).hexdigest()
                # Graph site ids are "<host>,<site collection id>,<web id>".
                self.sites[site] = "stub.sharepoint.com,%s,%s" % (uuid.UUID(u[:32]), uuid.UUID(u[32:]))
                self.save()
            return self.sites[site]

    def site_folder(self, site_id):
        base = self.root_of("sharepoint")
        for name in sorted(os.listdir(base)):
            if os.path.isdir(os.path.join(base, name)) and not name.startswith(".") and self.site_id(name) == site_id:
                return name
        return None


def write_atomically(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    tmp = os.path.join(os.path.dirname(path), "." + os.path.basename(path) + ".tmp")
    with open(tmp, "wb") as f:
        f.write(data)
    os.replace(tmp, path)


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def parse_multipart(body, content_type):
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        raise HttpError(400, {"type": "error", "status": 400, "code": "bad_request", "message": "no multipart boundary"})
    delim = b"--" + m.group(1).encode()
    parts = {}
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, _, data = chunk.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        disp = re.search(rb'name="([^"]*)"(?:; filename="([^"]*)")?', head)
        if disp:
            parts[disp.group(1).decode()] = (data, (disp.group(2) or b"").decode())
    return parts


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "kipass-cloud-stub/1"
    host = ""

    # ── plumbing ────────────────────────────────────────────────────────
    def setup(self):
        # The TLS handshake happens here, in this request's thread (see main()).
        self.request.settimeout(60)
        self.request.do_handshake()
        super().setup()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), self.host, fmt % args))

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def send(self, status, body=b"", ctype="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        if body or status not in (204, 302):
            self.send_header("Content-Type", ctype)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def handle_any(self):
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        self.query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        self.raw_query = url.query
        path = urllib.parse.unquote(url.path)
        try:
            route = self.server.app.route(self, self.host, self.command, path)
            if route is None:
                raise HttpError(404, {"error": "no such endpoint on the stand-in: %s %s%s" % (self.command, self.host, path)})
            route()
        except HttpError as e:
            ctype = "text/html; charset=utf-8" if isinstance(e.body, str) else "application/json"
            self.send(e.status, e.body, ctype, e.headers)
        except Exception as e:  # a bug in the stand-in: say so rather than hang the client
            self.send(500, {"error": "stand-in failure: %r" % e})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any


class App:
    def __init__(self, state_dir, ttl):
        self.state_dir = state_dir
        self.files = os.path.join(state_dir, "files")
        for d in ("dropbox", "box", "onedrive", "sharepoint"):
            os.makedirs(os.path.join(self.files, d), exist_ok=True)
        clients_path = os.path.join(state_dir, "clients.json")
        if not os.path.isfile(clients_path):
            with open(clients_path, "w", encoding="utf-8") as f:
                json.dump(DEFAULT_CLIENTS, f, indent=1)
        with open(clients_path, encoding="utf-8") as f:
            self.clients = json.load(f)
        self.store = Store(state_dir, self.files)
        self.ttl = ttl

    # ── routing ─────────────────────────────────────────────────────────
    def route(self, h, host, method, path):
        A = self
        if host == "www.dropbox.com" and path == "/oauth2/authorize":
            return lambda: A.authorize(h, "dropbox")
        if host == "account.box.com" and path == "/api/oauth2/authorize":
            return lambda: A.authorize(h, "box")
        if host == "login.microsoftonline.com" and re.fullmatch(r"/[^/]+/oauth2/v2\.0/authorize", path):
            return lambda: A.authorize(h, "microsoft")
        if method == "POST" and ((host, path) in (("api.dropboxapi.com", "/oauth2/token"), ("api.box.com", "/oauth2/token"))
                                 or (host == "login.microsoftonline.com" and re.fullmatch(r"/[^/]+/oauth2/v2\.0/token", path))):
            authority = {"api.dropboxapi.com": "dropbox", "api.box.com": "box"}.get(host, "microsoft")
            return lambda: A.token(h, authority)
        if host in ("api.dropboxapi.com", "content.dropboxapi.com"):
            return A.dropbox_route(h, host, method, path)
        if host in ("api.box.com", "upload.box.com"):
            return A.box_route(h, host, method, path)
        if host == "graph.microsoft.com":
            return A.graph_route(h, method, path)
        return None

    # ── OAuth ───────────────────────────────────────────────────────────
    def client(self, authority, client_id):
        c = self.clients.get(authority) or {}
        return c if client_id and c.get("client_id") == client_id else None

    def check_request(self, authority, q):
        """Validates an authorization request; returns its fields or raises an error page."""
        g = lambda k: (q.get(k) or [""])[0]
        client_id, redirect = g("client_id"), g("redirect_uri")
        if not self.client(authority, client_id):
            raise HttpError(400, self.page(authority, "Error: invalid_client", "The application (client_id %s) is not registered with this %s stand-in." % (html.escape(client_id), NAMES[authority])))
        r = urllib.parse.urlsplit(redirect)
        if r.scheme != "http" or r.hostname not in ("127.0.0.1", "localhost", "::1"):
            raise HttpError(400, self.page(authority, "Error: invalid_request", "redirect_uri %s is not a loopback address." % html.escape(redirect)))
        fields = {k: g(k) for k in ("client_id", "redirect_uri", "state", "scope", "code_challenge", "code_challenge_method",
                                     "response_type", "token_access_type", "prompt", "force_reauthentication")}
        if fields["response_type"] != "code":
            return fields, "unsupported_response_type"
        unknown = [s for s in fields["scope"].split() if s not in KNOWN_SCOPES[authority]]
        if unknown:
            return fields, "invalid_scope"
        public = not self.clients[authority].get("client_secret")
        if fields["code_challenge"] and fields["code_challenge_method"] != "S256":
            return fields, "invalid_request"
        if public and not fields["code_challenge"]:
            return fields, "invalid_request"
        return fields, None

    def page(self, authority, title, text, form=""):
        return ("<!doctype html><html><head><meta charset='utf-8'><title>%s</title></head><body style='font-family:sans-serif'>"
                "<h2>%s (stand-in)</h2><h3>%s</h3><p>%s</p>%s</body></html>") % (title, NAMES[authority], title, text, form)

    def redirect_to(self, h, redirect, params):
        sep = "&" if "?" in redirect else "?"
        h.send(302, b"", headers={"Location": redirect + sep + urllib.parse.urlencode({k: v for k, v in params.items() if v})})

    def authorize(self, h, authority):
        if h.command == "POST":
            form = urllib.parse.parse_qs(h.body().decode(), keep_blank_values=True)
            q = urllib.parse.parse_qs((form.get("request") or [""])[0], keep_blank_values=True)
            decision = (form.get("decision") or [""])[0]
        else:
            q, decision = h.query, None
        fields, err = self.check_request(authority, q)
        if err:
            return self.redirect_to(h, fields["redirect_uri"], {"error": err, "state": fields["state"]})
        if decision is None:
            scopes = "".join("<li>%s</li>" % html.escape(s) for s in fields["scope"].split()) or "<li>all your files</li>"
            form = ("<form method='post'><input type='hidden' name='request' value='%s'>"
                    "<button name='decision' value='allow' id='allow'>Allow</button> "
                    "<button name='decision' value='deny' id='deny'>Deny</button></form>") % html.escape(h.raw_query, quote=True)
            return h.send(200, self.page(authority, "Sign in and allow access",
                                         "The application <b>%s</b> asks for:<ul>%s</ul>" % (html.escape(fields["client_id"]), scopes), form),
                          "text/html; charset=utf-8")
        if decision != "allow":
            return self.redirect_to(h, fields["redirect_uri"], {"error": "access_denied", "error_description": "The user denied access.", "state": fields["state"]})
        code = b64url(secrets.token_bytes(24))
        with self.store.lock:
            self.store.codes[code] = {"authority": authority, "client_id": fields["client_id"], "redirect_uri": fields["redirect_uri"],
                                      "challenge": fields["code_challenge"], "scope": fields["scope"], "exp": time.time() + 600,
                                      "offline": self.offline(authority, fields), "used": False}
            self.store.save()
        self.redirect_to(h, fields["redirect_uri"], {"code": code, "state": fields["state"]})

    @staticmethod
    def offline(authority, f):
        """Whether this grant gets a refresh token, by each service's own switch."""
        if authority == "dropbox":
            return f["token_access_type"] == "offline"
        if authority == "microsoft":
            return "offline_access" in f["scope"].split()
        return True

    def token_error(self, status, error, desc):
        raise HttpError(status, {"error": error, "error_description": desc})

    def token(self, h, authority):
        if not (h.headers.get("Content-Type") or "").startswith("application/x-www-form-urlencoded"):
            self.token_error(400, "invalid_request", "the body must be application/x-www-form-urlencoded")
        form = {k: v[0] for k, v in urllib.parse.parse_qs(h.body().decode(), keep_blank_values=True).items()}
        auth = h.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            cid, _, sec = base64.b64decode(auth[6:]).decode().partition(":")
            form.setdefault("client_id", cid)
            form.setdefault("client_secret", sec)
        c = self.client(authority, form.get("client_id", ""))
        if not c:
            self.token_error(401, "invalid_client", "unknown client_id")
        if c.get("client_secret") and form.get("client_secret") != c["client_secret"]:
            self.token_error(401, "invalid_client", "wrong client_secret")
        grant = form.get("grant_type")
        s = self.store
        with s.lock:
            if grant == "authorization_code":
                rec = s.codes.get(form.get("code", ""))
                if not rec or rec["authority"] != authority or rec["exp"] < time.time():
                    self.token_error(400, "invalid_grant", "the authorization code is unknown or expired")
                if rec["used"]:
                    # A replayed code revokes what it gave (RFC 6749 4.1.2).
                    for table in (s.access, s.refresh):
                        for k in [k for k, v in table.items() if v.get("code") == form.get("code")]:
                            del table[k]
                    s.save()
                    self.token_error(400, "invalid_grant", "the authorization code was already used")
                if rec["client_id"] != form.get("client_id") or rec["redirect_uri"] != form.get("redirect_uri"):
                    self.token_error(400, "invalid_grant", "client_id or redirect_uri differ from the authorization request")
                if rec["challenge"]:
                    v = form.get("code_verifier", "")
                    if not re.fullmatch(r"[A-Za-z0-9\-._~]{43,128}", v) or b64url(hashlib.sha256(v.encode("ascii")).digest()) != rec["challenge"]:
                        self.token_error(400, "invalid_grant", "PKCE verification failed: code_verifier does not match code_challenge")
                rec["used"] = True
                out = self.issue(authority, rec["client_id"], rec["scope"], rec["offline"], form.get("code"))
            elif grant == "refresh_token":
                rt = form.get("refresh_token", "")
                rec = s.refresh.get(rt)
                if not rec or rec["authority"] != authority or rec["client_id"] != form.get("client_id"):
                    self.token_error(400, "invalid_grant", "the refresh token is unknown, revoked or not this client's")
                # Box and Microsoft hand out a new refresh token; Box's old one stops working.
                rotate = authority in ("box", "microsoft")
                if authority == "box":
                    del s.refresh[rt]
                out = self.issue(authority, rec["client_id"], rec["scope"], rotate, rec.get("code"))
            else:
                self.token_error(400, "unsupported_grant_type", "grant_type %s" % grant)
            s.save()
        h.send(200, out, headers={"Cache-Control": "no-store"})

    def issue(self, authority, client_id, scope, with_refresh, code):
        ttl = self.ttl if self.ttl is not None else TTL[authority]
        prefix = {"dropbox": "sl.", "box": "", "microsoft": "EwB"}[authority]
        access = prefix + b64url(secrets.token_bytes(32))
        self.store.access[access] = {"authority": authority, "client_id": client_id, "scope": scope, "exp": time.time() + ttl, "code": code}
        out = {"access_token": access, "token_type": "bearer" if authority == "dropbox" else "Bearer", "expires_in": ttl}
        if scope:
            out["scope"] = scope
        if with_refresh:
            refresh = b64url(secrets.token_bytes(32))
            self.store.refresh[refresh] = {"authority": authority, "client_id": client_id, "scope": scope, "code": code}
            out["refresh_token"] = refresh
        if authority == "dropbox":
            out.update({"uid": "1001", "account_id": "dbid:stand-in"})
        if authority == "box":
            out["restricted_to"] = []
        return out

    def bearer(self, h, authority, needs=()):
        """The token record of the request, checked for service, expiry and scope."""
        auth = h.headers.get("Authorization", "")
        rec = self.store.access.get(auth[7:]) if auth.startswith("Bearer ") else None
        if not rec or rec["authority"] != authority:
            raise HttpError(401, self.auth_error(authority, "invalid_token", "The access token is unknown."), {"WWW-Authenticate": "Bearer"})
        if rec["exp"] < time.time():
            raise HttpError(401, self.auth_error(authority, "expired_token", "The access token has expired."), {"WWW-Authenticate": 'Bearer error="invalid_token"'})
        have = set(rec["scope"].split())
        if needs and not have & set(needs):
            raise HttpError(403, self.auth_error(authority, "insufficient_scope", "The token lacks the scope %s." % " or ".join(needs)))
        return rec

    @staticmethod
    def auth_error(authority, code, msg):
        if authority == "dropbox":
            return {"error_summary": code + "/", "error": {".tag": code}}
        if authority == "microsoft":
            return {"error": {"code": "InvalidAuthenticationToken" if code != "insufficient_scope" else "accessDenied", "message": msg}}
        return {"type": "error", "status": 401, "code": code, "message": msg}

    # ── Dropbox ─────────────────────────────────────────────────────────
    def dbx_meta(self, rel, full):
        parts = rel.split("/") if rel else []
        d = {".tag": "folder" if os.path.isdir(full) else "file", "name": parts[-1] if parts else "",
             "path_lower": "/" + "/".join(p.lower() for p in parts), "path_display": "/" + "/".join(parts),
             "id": "id:" + self.store.id_for("dropbox", rel)}
        if d[".tag"] == "file":
            st = os.stat(full)
            d.update({"size": st.st_size, "client_modified": iso(st.st_mtime), "server_modified": iso(st.st_mtime),
                      "rev": "%x" % int(st.st_mtime_ns // 1000), "is_downloadable": True})
        return d

    def dbx_resolve(self, path, must_exist=True):
        """Dropbox paths are case-insensitive; also takes "id:..." ids. Returns the relative path."""
        if path.startswith("id:"):
            rel = self.store.rel_for("dropbox", path[3:])
            if rel is None:
                raise HttpError(409, {"error_summary": "path/not_found/", "error": {".tag": "path", "path": {".tag": "not_found"}}})
            return rel
        if path and not path.startswith("/"):
            raise HttpError(400, "Error in call to API function \"files\": path: '%s' did not match pattern '(/(.|[\\r\\n])*|id:.*)|(rev:[0-9a-f]{9,})|(ns:[0-9]+(/.*)?)'" % path, {})
        rel = ""
        for seg in [s for s in path.split("/") if s]:
            here = self.store.abs_path("dropbox", rel)
            match = next((n for n in (os.listdir(here) if os.path.isdir(here) else []) if n.lower() == seg.lower()), None)
            if match is None:
                if must_exist:
                    raise HttpError(409, {"error_summary": "path/not_found/", "error": {".tag": "path", "path": {".tag": "not_found"}}})
                match = seg
            rel = (rel + "/" + match) if rel else match
        return rel

    def dropbox_route(self, h, host, method, path):
        if method != "POST":
            return None
        if host == "api.dropboxapi.com" and path == "/2/files/list_folder":
            return lambda: self.dbx_list(h)
        if host == "content.dropboxapi.com" and path == "/2/files/download":
            return lambda: self.dbx_download(h)
        if host == "content.dropboxapi.com" and path == "/2/files/upload":
            return lambda: self.dbx_upload(h)
        return None

    def dbx_list(self, h):
        self.bearer(h, "dropbox", ("files.metadata.read",))
        if not (h.headers.get("Content-Type") or "").startswith("application/json"):
            raise HttpError(400, "Error in call to API function \"files/list_folder\": Bad HTTP \"Content-Type\" header. Expecting \"application/json\".")
        arg = json.loads(h.body() or b"{}")
        p = arg.get("path", "")
        if p == "/":
            raise HttpError(400, "Error in call to API function \"files/list_folder\": request body: path: Specify the root folder as an empty string rather than as \"/\".")
        rel = self.dbx_resolve(p)
        kids = self.store.children("dropbox", rel)
        if kids is None:
            raise HttpError(409, {"error_summary": "path/not_folder/", "error": {".tag": "path", "path": {".tag": "not_folder"}}})
        entries = [self.dbx_meta(k["rel"], self.store.abs_path("dropbox", k["rel"])) for k in kids]
        h.send(200, {"entries": entries, "cursor": b64url(secrets.token_bytes(12)), "has_more": False})

    def dbx_arg(self, h):
        try:
            return json.loads(h.headers.get("Dropbox-API-Arg") or "")
        except ValueError:
            raise HttpError(400, "Error in call to API function: missing or invalid Dropbox-API-Arg header")

    def dbx_download(self, h):
        self.bearer(h, "dropbox", ("files.content.read",))
        h.body()
        rel = self.dbx_resolve(self.dbx_arg(h).get("path", ""))
        full = self.store.abs_path("dropbox", rel)
        if not os.path.isfile(full):
            raise HttpError(409, {"error_summary": "path/not_file/", "error": {".tag": "path", "path": {".tag": "not_file"}}})
        with open(full, "rb") as f:
            data = f.read()
        h.send(200, data, "application/octet-stream", {"Dropbox-API-Result": json.dumps(self.dbx_meta(rel, full))})

    def dbx_upload(self, h):
        self.bearer(h, "dropbox", ("files.content.write",))
        data = h.body()
        arg = self.dbx_arg(h)
        p = arg.get("path", "")
        if not p.startswith("/") or p.endswith("/"):
            raise HttpError(400, "Error in call to API function \"files/upload\": path: invalid file path %r" % p)
        mode = arg.get("mode", "add")
        mode = mode.get(".tag") if isinstance(mode, dict) else mode
        with self.store.lock:
            rel = self.dbx_resolve(p, must_exist=False)
            full = self.store.abs_path("dropbox", rel)
            if os.path.isdir(full):
                raise HttpError(409, {"error_summary": "path/conflict/folder/", "error": {".tag": "path", "reason": {".tag": "conflict"}}})
            if os.path.exists(full) and mode != "overwrite":
                if not arg.get("autorename"):
                    raise HttpError(409, {"error_summary": "path/conflict/file/", "error": {".tag": "path", "reason": {".tag": "conflict"}}})
                stem, ext = os.path.splitext(rel)
                n = 1
                while os.path.exists(self.store.abs_path("dropbox", "%s (%d)%s" % (stem, n, ext))):
                    n += 1
                rel = "%s (%d)%s" % (stem, n, ext)
                full = self.store.abs_path("dropbox", rel)
            write_atomically(full, data)
        h.send(200, self.dbx_meta(rel, full))

    # ── Box ─────────────────────────────────────────────────────────────
    @staticmethod
    def box_error(status, code, msg, extra=None):
        d = {"type": "error", "status": status, "code": code, "message": msg}
        d.update(extra or {})
        return HttpError(status, d)

    def box_item(self, rel):
        full = self.store.abs_path("box", rel)
        item = {"type": "folder" if os.path.isdir(full) else "file", "id": self.store.id_for("box", rel),
                "name": rel.split("/")[-1] if rel else "All Files", "etag": str(int(os.path.getmtime(full)) % 100)}
        if item["type"] == "file":
            with open(full, "rb") as f:
                item["sha1"] = hashlib.sha1(f.read()).hexdigest()
            item["size"] = os.path.getsize(full)
        parent = rel.rpartition("/")[0] if "/" in rel else ""
        if rel:
            item["parent"] = {"type": "folder", "id": self.store.id_for("box", parent)}
        return item

    def box_route(self, h, host, method, path):
        m = re.fullmatch(r"/2\.0/folders/([^/]+)/items", path)
        if host == "api.box.com" and method == "GET" and m:
            return lambda: self.box_list(h, m.group(1))
        m = re.fullmatch(r"/2\.0/files/([^/]+)/content", path)
        if host == "api.box.com" and method == "GET" and m:
            return lambda: self.box_download(h, m.group(1))
        m = re.fullmatch(r"/api/2\.0/files/([^/]+)/content", path)
        if host == "upload.box.com" and method == "POST" and m:
            return lambda: self.box_upload(h, m.group(1))
        return None

    def box_list(self, h, folder_id):
        self.bearer(h, "box")
        rel = self.store.rel_for("box", folder_id)
        kids = self.store.children("box", rel) if rel is not None else None
        if kids is None:
            raise self.box_error(404, "not_found", "Not Found")
        limit = min(int((h.query.get("limit") or ["100"])[0]), 1000)
        offset = int((h.query.get("offset") or ["0"])[0])
        fields = [f for f in ",".join(h.query.get("fields") or []).split(",") if f]
        entries = []
        for k in kids[offset:offset + limit]:
            item = self.box_item(k["rel"])
            entries.append({f: item[f] for f in (fields or ["type", "id", "name", "etag"]) if f in item} | {"type": item["type"], "id": item["id"]})
        h.send(200, {"total_count": len(kids), "entries": entries, "offset": offset, "limit": limit,
                     "order": [{"by": "type", "direction": "ASC"}, {"by": "name", "direction": "ASC"}]})

    def box_download(self, h, file_id):
        self.bearer(h, "box")
        rel = self.store.rel_for("box", file_id)
        if rel is None or not os.path.isfile(self.store.abs_path("box", rel)):
            raise self.box_error(404, "not_found", "Not Found")
        with open(self.store.abs_path("box", rel), "rb") as f:
            h.send(200, f.read(), "application/octet-stream")

    def box_upload(self, h, file_id):
        self.bearer(h, "box")
        parts = parse_multipart(h.body(), h.headers.get("Content-Type"))
        if "file" not in parts:
            raise self.box_error(400, "bad_request", "The file part is missing")
        try:
            attributes = json.loads(parts["attributes"][0] or b"{}") if "attributes" in parts else {}
        except ValueError:
            raise self.box_error(400, "bad_request", "attributes is not JSON")
        data = parts["file"][0]
        with self.store.lock:
            rel = self.store.rel_for("box", file_id)
            if rel is None or not os.path.isfile(self.store.abs_path("box", rel)):
                raise self.box_error(404, "not_found", "Not Found")
            if attributes.get("name") and attributes["name"] != rel.split("/")[-1]:
                new_rel = (rel.rpartition("/")[0] + "/" + attributes["name"]).lstrip("/")
                os.replace(self.store.abs_path("box", rel), self.store.abs_path("box", new_rel))
                self.store.ids["box"][file_id] = rel = new_rel
            write_atomically(self.store.abs_path("box", rel), data)
        h.send(201, {"total_count": 1, "entries": [self.box_item(rel)]})

    # ── Microsoft Graph (OneDrive, SharePoint) ──────────────────────────
    @staticmethod
    def graph_error(status, code, msg):
        return HttpError(status, {"error": {"code": code, "message": msg}})

    def graph_item(self, drive, rel):
        full = self.store.abs_path(drive, rel)
        item = {"id": self.store.id_for(drive, rel), "name": rel.split("/")[-1] if rel else "root",
                "lastModifiedDateTime": iso(os.path.getmtime(full)),
                "parentReference": {"driveType": "business" if drive.startswith("sharepoint/") else "personal"}}
        if os.path.isdir(full):
            item["folder"] = {"childCount": len(self.store.children(drive, rel) or [])}
            item["size"] = 0
        else:
            item["file"] = {"mimeType": "application/octet-stream"}
            item["size"] = os.path.getsize(full)
        if rel:
            item["parentReference"]["id"] = self.store.id_for(drive, rel.rpartition("/")[0] if "/" in rel else "")
        return item

    def graph_route(self, h, method, path):
        m = re.fullmatch(r"/v1\.0/me/drive/(root|items/([^/]+))/(children|content)", path)
        if m:
            return lambda: self.graph_drive(h, method, "onedrive", m.group(2) or "root", m.group(3), ("Files.ReadWrite", "Files.ReadWrite.All") if method != "GET" else ("Files.Read", "Files.ReadWrite", "Files.ReadWrite.All"))
        if method == "GET" and path == "/v1.0/me/followedSites":
            return lambda: self.graph_sites(h)
        m = re.fullmatch(r"/v1\.0/sites/([^/]+)/drive/(root|items/([^/]*))/(children|content)", path)
        if m:
            def run():
                self.bearer(h, "microsoft", ("Sites.ReadWrite.All",) if method != "GET" else ("Sites.Read.All", "Sites.ReadWrite.All"))
                site = self.store.site_folder(m.group(1))
                if site is None:
                    raise self.graph_error(404, "itemNotFound", "The site %s was not found." % m.group(1))
                self.graph_drive(h, method, "sharepoint/" + site, m.group(3) if m.group(3) is not None else "root", m.group(4), ())
            return run
        return None

    def graph_sites(self, h):
        self.bearer(h, "microsoft", ("Sites.Read.All", "Sites.ReadWrite.All"))
        base = self.store.root_of("sharepoint")
        sites = [n for n in sorted(os.listdir(base)) if os.path.isdir(os.path.join(base, n)) and not n.startswith(".")]
        h.send(200, {"value": [{"id": self.store.site_id(n), "name": n, "displayName": n,
                                "webUrl": "https://stub.sharepoint.com/sites/" + urllib.parse.quote(n)} for n in sites]})

    def graph_drive(self, h, method, drive, item_id, what, needs):
        if needs:
            self.bearer(h, "microsoft", needs)
        rel = self.store.rel_for(drive, item_id) if item_id else None
        if rel is None:
            raise self.graph_error(404, "itemNotFound", "The resource could not be found.")
        full = self.store.abs_path(drive, rel)
        if what == "children":
            if method != "GET":
                raise self.graph_error(405, "invalidRequest", "Method not allowed")
            kids = self.store.children(drive, rel)
            if kids is None:
                raise self.graph_error(400, "invalidRequest", "The item is not a folder.")
            return h.send(200, {"value": [self.graph_item(drive, k["rel"]) for k in kids]})
        if method == "GET":
            if not os.path.isfile(full):
                raise self.graph_error(400, "invalidRequest", "The item is not a file.")
            with open(full, "rb") as f:
                return h.send(200, f.read(), "application/octet-stream")
        if method == "PUT":
            data = h.body()
            if not os.path.isfile(full):
                raise self.graph_error(400, "invalidRequest", "Content can only be written to a file.")
            with self.store.lock:
                write_atomically(full, data)
            return h.send(200, self.graph_item(drive, rel))
        raise self.graph_error(405, "invalidRequest", "Method not allowed")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # A client that drops the connection or fails the TLS handshake gets one line, no traceback.
        sys.stderr.write("%s connection from %s: %r\n" % (time.strftime("%H:%M:%S"), client_address[0], sys.exc_info()[1]))


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--state", required=True, help="folder of the certificate, clients.json, state.json and files/")
    ap.add_argument("--addr", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--access-ttl", type=int, default=None, help="access-token lifetime in seconds for every service")
    a = ap.parse_args()
    app = App(os.path.abspath(a.state), a.access_ttl)
    httpd = Server((a.addr, a.port), Handler)
    httpd.app = app
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(app.state_dir, "cert.pem"), os.path.join(app.state_dir, "key.pem"))
    # The handshake runs in each request's thread, so a slow client cannot stall the others.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("kipass cloud stand-in on https://%s:%d, files in %s\n" % (a.addr, a.port, app.files))
    sys.stderr.flush()
    httpd.serve_forever()


if __name__ == "__main__":
    main()
