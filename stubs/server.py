#!/usr/bin/env python3
"""A small stand-in for the app's server (/api/mobile.php), for local runs and tests.

Python 3 standard library only. All state lives in memory and is lost on exit.

    python3 stubs/server.py --port 0 [--admin NAME:PASS] [--support NAME:PASS]
                            [--min-build N] [--latest TEXT] [--seed PATH] [--verbose]

Prints one line "listening on http://127.0.0.1:PORT" when ready.

Protocol: GET/POST /api/mobile.php?action=NAME&k=v...; POST carries a JSON object body.
Every reply is a JSON object; failures use a non-2xx status and {"error": "<text>"}.
The session is the "sid" cookie. GET /media/<name> serves files kept by store_data_url().

Adding an area: write stubs/<area>.py, list it in AREAS below, and register handlers:

    from server import action, ApiError

    @action("my_action", method="POST")       # auth=True (default): 401 without a session
    def my_action(ctx):                        # ctx: store, user, query, body, settings
        if not ctx.body.get("text"):
            raise ApiError(400, "Write some text first")
        return {"ok": True}                    # any JSON-able dict

Handlers run one at a time under store.lock. Error texts reach the user: write plain
sentences. The app hides texts with technical words ("error", "server", "failed", "null",
"network", "http", "json", a number 100-599, ...; see userFacing() in ui/AppViewModel.kt).
Optional module hooks: add_arguments(parser) before parsing, setup(store, settings) after
the seed is loaded, and new_user_hooks.append(fn(user)) to add fields to new user records.
"""
import argparse
import base64
import binascii
import datetime
import hashlib
import hmac
import importlib
import importlib.util
import json
import mimetypes
import os
import secrets
import sys
import threading
import time
import traceback
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_to_bytes, urlsplit

sys.dont_write_bytecode = True               # keep stubs/ free of __pycache__
sys.modules.setdefault("server", sys.modules[__name__])  # one registry when run as a script
HERE = os.path.dirname(os.path.abspath(__file__))
if HERE not in sys.path:
    sys.path.insert(0, HERE)

AREAS = ["core", "chats", "quiz", "feed", "duel", "account", "admin", "moderation"]
SERVER_ZONE = datetime.timezone(datetime.timedelta(hours=5))  # the app reads times as GMT+5
COOKIE = "sid"


class ApiError(Exception):
    """Raise from a handler to answer `status` with {"error": text}."""

    def __init__(self, status, text):
        super().__init__(text)
        self.status, self.text = status, text


ACTIONS = {}  # name -> (handler, auth, method)
new_user_hooks = []  # fn(user) called for every new user record


def action(name, auth=True, method=None):
    """Register fn(ctx) -> dict as action `name`. method "GET"/"POST" is enforced when given."""

    def register(fn):
        if name in ACTIONS:
            raise RuntimeError("action %r is registered twice" % name)
        ACTIONS[name] = (fn, auth, method)
        return fn

    return register


def now_text(delta_seconds=0):
    """Time as the app expects it: "yyyy-MM-dd HH:mm:ss" in GMT+5. Sorts as text."""
    t = datetime.datetime.now(SERVER_ZONE) + datetime.timedelta(seconds=delta_seconds)
    return t.strftime("%Y-%m-%d %H:%M:%S")


def hash_password(password, salt):
    return hashlib.sha256((salt + password).encode("utf-8")).hexdigest()


def check_password(user, password):
    return hmac.compare_digest(user["password_hash"], hash_password(password or "", user["salt"]))


def set_password(user, password):
    user["salt"] = secrets.token_hex(8)
    user["password_hash"] = hash_password(password, user["salt"])


class Store:
    """All server state. Handlers already hold `lock`; take it yourself only outside them."""

    def __init__(self):
        self.lock = threading.RLock()
        self.users = {}          # id -> user record (see create_user)
        self.sessions = {}       # sid -> user id
        self.questions = []      # seed questions, in the app's JSON shape plus "category"
        self.categories = []     # seed categories {slug, icon, name_kz, name_ru, name_en}
        self.media = {}          # file name -> (content type, bytes), served at /media/<name>
        self.messages = []       # direct messages (chats.py)
        self.calls = []          # calls (see core.call_poll for the record shape)
        self.tables = {}         # free room for areas: store.table("posts")
        self._ids = {}

    def next_id(self, kind):
        self._ids[kind] = self._ids.get(kind, 0) + 1
        return self._ids[kind]

    def table(self, name, factory=list):
        return self.tables.setdefault(name, factory())

    def question(self, question_id):
        return next((q for q in self.questions if q["question_id"] == question_id), None)

    def user_by_name(self, username):
        key = (username or "").strip().lower()
        return next((u for u in self.users.values() if u["username"].lower() == key), None)

    def create_user(self, username, password, is_admin=False, is_support=False):
        uid = self.next_id("user")
        user = {
            "id": uid, "username": username, "nickname": username,
            "salt": "", "password_hash": "",
            "is_admin": is_admin, "is_support": is_support,
            "created_at": now_text(),
            # attempts == len(scores); passed counts passed tests; level follows points.
            "stats": {"attempts": 0, "scores": [], "passed": 0, "points": 0, "level": 1,
                      "last_pp_delta": 0},
            "mistakes": set(),                     # question ids
            "unseen_notifications": 0, "unseen_chats": 0,
            # until: "yyyy-MM-dd HH:mm:ss" or None; pending: {plan, amount} or None.
            "access": {"until": None, "plan": None, "pending": None, "school": None},
        }
        set_password(user, password)
        for hook in new_user_hooks:
            hook(user)
        self.users[uid] = user
        return user

    def delete_user(self, uid):
        self.users.pop(uid, None)
        for sid in [s for s, u in self.sessions.items() if u == uid]:
            del self.sessions[sid]

    def new_session(self, uid):
        sid = secrets.token_urlsafe(24)
        self.sessions[sid] = uid
        return sid


store = Store()
request_host = threading.local()   # the Host header of the request this thread handles


def store_data_url(data_url):
    """Keep a "data:<type>;base64,..." file in memory and return its full URL, on the host that
    the request being handled came to (the app loads avatars and pictures as they come)."""
    head, comma, payload = (data_url or "").partition(",")
    if not head.startswith("data:") or not comma:
        raise ApiError(400, "The file could not be read")
    meta = head[5:].split(";")
    ctype = meta[0] or "application/octet-stream"
    try:
        data = (base64.b64decode(payload, validate=False) if "base64" in meta[1:]
                else unquote_to_bytes(payload))
    except (binascii.Error, ValueError):
        raise ApiError(400, "The file could not be read")
    ext = mimetypes.guess_extension(ctype) or ".bin"
    name = secrets.token_hex(8) + ext
    with store.lock:
        store.media[name] = (ctype, data)
    return "http://%s/media/%s" % (getattr(request_host, "value", "127.0.0.1"), name)


class Ctx:
    """What a handler gets. query: dict of str; body: dict (empty for GET)."""

    def __init__(self, user, sid, query, body, settings, method):
        self.store, self.user, self.sid = store, user, sid
        self.query, self.body, self.settings, self.method = query, body, settings, method
        self.cookies = []  # Set-Cookie header values

    def param(self, name, default=None):
        """A value from the JSON body, else from the query string."""
        value = self.body.get(name)
        return self.query.get(name, default) if value is None else value

    def int(self, name, default=None):
        """An int parameter; missing or not a number -> 400 unless a default is given."""
        value = self.param(name)
        try:
            return int(value)
        except (TypeError, ValueError):
            if default is not None:
                return default
            raise ApiError(400, "Missing or wrong value: %s" % name)

    def require_admin(self):
        if not (self.user and self.user["is_admin"]):
            raise ApiError(403, "Only administrators can do this")

    def sign_in(self, user):
        if self.sid:
            self.store.sessions.pop(self.sid, None)
        self.sid = self.store.new_session(user["id"])
        self.user = user
        self.cookies.append("%s=%s; Path=/; HttpOnly" % (COOKIE, self.sid))

    def sign_out(self):
        if self.sid:
            self.store.sessions.pop(self.sid, None)
        self.sid, self.user = None, None
        self.cookies.append("%s=; Path=/; Max-Age=0; HttpOnly" % COOKIE)


def _json_default(value):
    if isinstance(value, (set, frozenset, tuple)):
        return sorted(value) if isinstance(value, (set, frozenset)) else list(value)
    raise TypeError("not JSON-able: %r" % type(value))


class Handler(BaseHTTPRequestHandler):
    server_version = "PddStub/1.0"
    settings = None  # set in main()

    def log_message(self, fmt, *args):
        if self.settings is not None and self.settings.verbose:
            sys.stderr.write("%s\n" % (fmt % args))

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def send(self, status, payload, cookies=(), ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(
            payload, ensure_ascii=False, default=_json_default).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        for cookie in cookies:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self, method):
        request_host.value = self.headers.get("Host")
        url = urlsplit(self.path)
        if method == "GET" and url.path.startswith("/media/"):
            item = store.media.get(url.path[len("/media/"):])
            if item is None:
                return self.send(404, {"error": "This file is gone"})
            return self.send(200, item[1], ctype=item[0])
        if url.path.rstrip("/") != "/api/mobile.php":
            return self.send(404, {"error": "Page not found"})
        ctx = None
        try:
            query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            name = query.pop("action", "")
            body = {}
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length > 0 else b""
            if method == "POST" and raw.strip():
                try:
                    body = json.loads(raw.decode("utf-8"))
                except (ValueError, UnicodeDecodeError):
                    raise ApiError(400, "The request could not be read")
                if not isinstance(body, dict):
                    raise ApiError(400, "The request could not be read")
            if name not in ACTIONS:
                raise ApiError(404, "Unknown action")
            fn, needs_auth, want = ACTIONS[name]
            if want and want != method:
                raise ApiError(405, "This action needs a different request method")
            cookie = SimpleCookie()
            try:
                cookie.load(self.headers.get("Cookie") or "")
            except Exception:
                pass
            sid = cookie[COOKIE].value if COOKIE in cookie else None
            with store.lock:
                user = store.users.get(store.sessions.get(sid))
                if user is None:
                    store.sessions.pop(sid, None)
                    sid = None
                else:
                    user["last_seen"] = time.time()
                ctx = Ctx(user, sid, query, body, self.settings, method)
                ctx.ip = self.client_address[0]
                if needs_auth and user is None:
                    raise ApiError(401, "Please sign in again")
                result = fn(ctx)
                if ctx.sid:
                    store.table("session_ip", dict)[ctx.sid] = ctx.ip
            self.send(200, result if result is not None else {}, ctx.cookies)
        except ApiError as e:
            self.send(e.status, {"error": e.text}, ctx.cookies if ctx else ())
        except Exception:
            traceback.print_exc()
            self.send(500, {"error": "Something went wrong, please try again"})


def staff_account(text):
    name, sep, password = text.partition(":")
    if not sep or not name or not password:
        raise argparse.ArgumentTypeError("expected NAME:PASSWORD")
    return name, password


def load_areas():
    modules = []
    for area in AREAS:
        if importlib.util.find_spec(area) is not None:
            modules.append(importlib.import_module(area))
    return modules


def main(argv=None):
    modules = load_areas()
    p = argparse.ArgumentParser(description="In-memory stand-in for the app's server.")
    p.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    p.add_argument("--admin", type=staff_account, action="append", default=[],
                   metavar="NAME:PASSWORD", help="create an admin account (repeatable)")
    p.add_argument("--support", type=staff_account, action="append", default=[],
                   metavar="NAME:PASSWORD", help="create a support account (repeatable)")
    p.add_argument("--min-build", type=int, default=0, help="app_version android.min_build")
    p.add_argument("--latest", default="2.0", help="app_version android.latest")
    p.add_argument("--seed", default=os.path.join(HERE, "seed.json"), help="questions file")
    p.add_argument("--verbose", action="store_true", help="log requests to stderr")
    for m in modules:
        if hasattr(m, "add_arguments"):
            m.add_arguments(p)
    settings = p.parse_args(argv)

    with open(settings.seed, encoding="utf-8") as f:
        seed = json.load(f)
    store.questions = seed.get("questions", [])
    store.categories = seed.get("categories", [])
    for flag, accounts in (("is_admin", settings.admin), ("is_support", settings.support)):
        for name, password in accounts:
            user = store.user_by_name(name) or store.create_user(name, password)
            set_password(user, password)
            user[flag] = True
    for m in modules:
        if hasattr(m, "setup"):
            m.setup(store, settings)

    Handler.settings = settings
    httpd = ThreadingHTTPServer(("127.0.0.1", settings.port), Handler)
    httpd.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
