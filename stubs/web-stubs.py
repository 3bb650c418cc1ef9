#!/usr/bin/env python3
"""Front of the web stand-ins (test use only): one HTTPS listener (port 443) and one HTTP listener
(port 80) on one loopback address, handing each request by its Host name to a stand-in:
  api.pwnedpasswords.com        stubs/hibp/stub.py     breach-range API (k-anonymity)
  app.simplelogin.io            stubs/alias/stub.py    e-mail alias API
  any other name (*.favsite.test)  stubs/favsite/stub.py  web site with icons
stubs/web-stubs.sh starts it with a certificate for those names and points them at the address in
/etc/hosts. Python 3 standard library only.
  python3 stubs/web-stubs.py --addr A --cert CERT --key KEY [--https-port 443] [--http-port 80]
"""
import argparse
import importlib.util
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    spec = importlib.util.spec_from_file_location("stub_" + name, os.path.join(HERE, name, "stub.py"))
    mod = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(mod)
    return mod


HIBP, ALIAS, FAVSITE = load("hibp"), load("alias"), load("favsite")
BY_HOST = {"api.pwnedpasswords.com": HIBP, "app.simplelogin.io": ALIAS}


class Front(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def dispatch(self):
        host = self.headers.get("Host", "").split(":")[0].lower()
        try:
            BY_HOST.get(host, FAVSITE).handle(self)
        except Exception as e:  # a stand-in's fault answers 500 instead of dropping the connection
            self.log_error("%s: %r", host, e)
            body = b"stand-in error"
            self.send_response(500)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = dispatch

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))


def main():
    p = argparse.ArgumentParser(description="web stand-ins front")
    p.add_argument("--addr", default="127.0.0.1")
    p.add_argument("--cert", required=True)
    p.add_argument("--key", required=True)
    p.add_argument("--https-port", type=int, default=443)
    p.add_argument("--http-port", type=int, default=80)
    a = p.parse_args()
    tls = ThreadingHTTPServer((a.addr, a.https_port), Front)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    # The handshake runs in the request's thread, so a client that stalls it holds up no one else.
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    servers = [tls]
    if a.http_port > 0:
        servers.append(ThreadingHTTPServer((a.addr, a.http_port), Front))
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("web stand-ins on https://%s:%d/ and http://%s:%d/" % (a.addr, a.https_port, a.addr, a.http_port), flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    main()
