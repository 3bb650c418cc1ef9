#!/usr/bin/env python3
"""Stand-in web browser for the cloud sign-in against stubs/cloud/stub.py (test use only).

    browser.py [--deny] [URL]

Opens the authorization URL (from the argument, else from the X clipboard through xclip, where
Kipass's "Copy" button puts it), answers the stand-in's consent page with Allow (or Deny), and
follows the redirect to the loopback address as a browser would. When Kipass is listening there
(sign-in through the browser) that completes the sign-in. When nothing listens (the pasted-code
sign-in), it prints the code from the redirect, as a user would read it from the address bar, and
puts it on the clipboard to paste into Kipass. Trusts <state>/cert.pem ($CLOUD_STUB_DIR, default
/tmp/kipass-cloud-stub). Python 3 standard library only.
"""
import html.parser
import os
import ssl
import subprocess
import sys
import urllib.error
import urllib.parse
import urllib.request

STATE = os.environ.get("CLOUD_STUB_DIR", "/tmp/kipass-cloud-stub")


class FormReader(html.parser.HTMLParser):
    """Collects the consent form's action and hidden fields."""

    def __init__(self):
        super().__init__()
        self.action, self.fields, self.in_form = None, {}, False

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        if tag == "form":
            self.in_form, self.action = True, a.get("action") or ""
        elif tag == "input" and self.in_form and a.get("type") == "hidden":
            self.fields[a.get("name")] = a.get("value") or ""


class NoRedirect(urllib.request.HTTPRedirectHandler):
    def redirect_request(self, *args, **kwargs):
        return None


def clipboard(text=None):
    try:
        if text is None:
            return subprocess.run(["xclip", "-o", "-selection", "clipboard"], capture_output=True, timeout=5, text=True).stdout.strip()
        subprocess.Popen(["xclip", "-i", "-selection", "clipboard"], stdin=subprocess.PIPE, stdout=subprocess.DEVNULL,
                         stderr=subprocess.DEVNULL, text=True).communicate(text, timeout=5)
    except (OSError, subprocess.SubprocessError):
        return ""


def main():
    args = [a for a in sys.argv[1:] if a != "--deny"]
    decision = "deny" if "--deny" in sys.argv[1:] else "allow"
    url = args[0] if args else clipboard()
    if not url.startswith("https://"):
        sys.exit("browser.py: no https:// URL given nor on the clipboard")
    ctx = ssl.create_default_context()
    cert = os.path.join(STATE, "cert.pem")
    if os.path.isfile(cert):
        ctx.load_verify_locations(cert)
    opener = urllib.request.build_opener(urllib.request.HTTPSHandler(context=ctx), NoRedirect())
    try:
        page = opener.open(url, timeout=20).read().decode("utf-8", "replace")
    except urllib.error.HTTPError as e:
        if e.code in (301, 302, 303, 307):
            return follow(e.headers["Location"])
        sys.exit("browser.py: the sign-in page answered %d:\n%s" % (e.code, e.read().decode("utf-8", "replace")))
    form = FormReader()
    form.feed(page)
    if form.action is None:
        sys.exit("browser.py: the page has no consent form:\n" + page)
    body = urllib.parse.urlencode(dict(form.fields, decision=decision)).encode()
    target = urllib.parse.urljoin(url, form.action) if form.action else url
    try:
        opener.open(urllib.request.Request(target, data=body, method="POST"), timeout=20)
        sys.exit("browser.py: the consent form did not redirect")
    except urllib.error.HTTPError as e:
        if e.code not in (301, 302, 303, 307):
            sys.exit("browser.py: the consent form answered %d: %s" % (e.code, e.read().decode("utf-8", "replace")))
        follow(e.headers["Location"])


def follow(location):
    """Goes to the loopback redirect; with nobody there, shows the code to paste."""
    params = urllib.parse.parse_qs(urllib.parse.urlsplit(location).query)
    print("redirected to " + location)
    try:
        with urllib.request.urlopen(location, timeout=10) as r:
            print("Kipass received the sign-in (%d)." % r.status)
            return
    except (urllib.error.URLError, OSError) as e:
        print("Nothing is listening at the redirect address (%s)." % getattr(e, "reason", e))
    if "code" in params:
        clipboard(params["code"][0])
        print("Paste this code into Kipass (it is on the clipboard too):")
        print(params["code"][0])
    else:
        print("The sign-in failed: %s" % (params.get("error", ["?"])[0]))


if __name__ == "__main__":
    main()
