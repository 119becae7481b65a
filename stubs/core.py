"""Core actions: sign-in, dashboard, badges, app version, call polling, the home tab
(leaderboard, content list), the profile tab, settings and account actions.

Shared helpers for other areas: dashboard(store, user), public_user(store, user),
record_result(user, score, total, passed), add_points(user, delta), access_of(user), premium_plan(user),
friends_of(store, uid); clear_progress_hooks.append(fn(store, user)) to wipe an area's own
progress records when the user clears progress.

Shared tables (store.table(NAME)):
- "posts", "likes", "friends" and the rest of the feed's tables: see feed.py.
- "content": [{"id", "kind": "promo"|"news", "media_url", "link_url", "position", "active",
  "title", "body", "title_ru", "body_ru", "title_en", "body_en", "button", "button_ru",
  "button_en"}]: launch ads (promo) and home banners (news) that the admin manages.
- "promo" (factory dict): {"code": the promo code that redeem_admin accepts}.
"""
import json
import secrets
import time

from server import ApiError, action, check_password, now_text

FREE_COUNT = 10            # practice questions for users without paid access
FULL_COUNT = 40            # questions in a full test
PRICES = {"week": 1990, "month": 4990}   # tenge
KASPI = {"card": "4400 4301 2345 6789", "owner": "Aruzhan S."}
POINTS_PER_LEVEL = 100
ONLINE_SECONDS = 120       # seen this recently counts as online
RING_SECONDS = 45          # an unanswered call turns "missed" (reason "timeout") after this

USERNAME_CHARS = set("._")
MIN_PASSWORD = 6


# ---- helpers shared with other areas ---------------------------------------------------

def access_of(user):
    """The dashboard's access object. Only an admin grant (access.until in the future) opens it."""
    a = user["access"]
    active = bool(a["until"]) and a["until"] > now_text()
    until_label = None
    if a["until"]:
        y, m, d = a["until"][:10].split("-")
        until_label = "%s.%s.%s" % (d, m, y)
    return {
        "active": active,
        "until": a["until"],
        "until_label": until_label,
        "plan": "premium" if active else None,
        "school": a["school"],
        "free_count": FREE_COUNT,
        "pending": a["pending"],
        "prices": dict(PRICES),
        "kaspi": dict(KASPI),
        "real_locked": not active,
        "practice_count": FULL_COUNT if active else FREE_COUNT,
    }


def premium_plan(user):
    """The kind of paid access (week, month, admin, school) while it is open, else None."""
    return user["access"]["plan"] if access_of(user)["active"] else None


def rank_of(store, user):
    """1 + the number of users with more points (equal points share a rank)."""
    points = user["stats"]["points"]
    return 1 + sum(1 for u in store.users.values() if u["stats"]["points"] > points)


def level_for(points):
    return 1 + max(points, 0) // POINTS_PER_LEVEL


def add_points(user, delta):
    """Change PP (never below 0); keeps level and last_pp_delta in step."""
    s = user["stats"]
    new = max(0, s["points"] + delta)
    s["last_pp_delta"] = new - s["points"]
    s["points"], s["level"] = new, level_for(new)


def record_result(user, score, total, passed):
    """Count one finished test in the user's stats."""
    s = user["stats"]
    s["scores"].append(score)
    s["attempts"] = len(s["scores"])
    s["passed"] += 1 if passed else 0


def dashboard(store, user):
    s = user["stats"]
    scores = s["scores"]
    return {
        "user": {"id": user["id"], "username": user["username"]},
        "stats": {
            "attempts": s["attempts"],
            "avg_score": round(sum(scores) / len(scores), 1) if scores else 0.0,
            "pass_rate": round(100 * s["passed"] / s["attempts"]) if s["attempts"] else 0,
            "best_score": max(scores, default=0),
            "points": s["points"],
            "level": s["level"],
            "rank": rank_of(store, user),
            "last_pp_delta": s["last_pp_delta"],
            "coins": user.get("coins", 0),
        },
        "mistake_count": len(user["mistakes"]),
        "question_count": len(store.questions),
        "is_admin": user["is_admin"],
        "is_support": user["is_support"],
        "access": access_of(user),
    }


def own_posts(store, uid):
    return {p["id"] for p in store.table("posts") if p["author_id"] == uid}


def friends_of(store, uid):
    return {u for pair in store.table("friends", set) if uid in pair for u in pair if u != uid}


def public_user(store, user):
    """The small user object the app reads as SocialUser (author, caller, ...)."""
    return {
        "id": user["id"], "username": user["username"], "nickname": user.get("nickname"),
        "avatar_url": user.get("avatar_url"), "points": user["stats"]["points"],
        "level": user["stats"]["level"], "verified": bool(user.get("verified")),
        "online": time.time() - user.get("last_seen", 0) < ONLINE_SECONDS,
    }


# ---- session ---------------------------------------------------------------------------

@action("bootstrap", auth=False, method="GET")
def bootstrap(ctx):
    return {"dashboard": dashboard(ctx.store, ctx.user) if ctx.user else None}


def check_new_account(store, username, password):
    if len(username) < 3:
        raise ApiError(400, "Username must be at least 3 characters long")
    if len(username) > 32:
        raise ApiError(400, "Username must be at most 32 characters long")
    if not all(c.isalnum() or c in USERNAME_CHARS for c in username):
        raise ApiError(400, "Username may contain only letters, digits, dots and underscores")
    if len(password) < MIN_PASSWORD:
        raise ApiError(400, "Password must be at least 6 characters long")
    if store.user_by_name(username):
        raise ApiError(409, "This username is already taken")


@action("auth", auth=False, method="POST")
def auth(ctx):
    username = str(ctx.body.get("username") or "").strip()
    password = str(ctx.body.get("password") or "")
    mode = ctx.body.get("mode") or "login"
    if mode == "register":
        check_new_account(ctx.store, username, password)
        user = ctx.store.create_user(username, password)
    elif mode == "login":
        if not username or not password:
            raise ApiError(400, "Enter your username and password")
        user = ctx.store.user_by_name(username)
        if user is None or not check_password(user, password):
            raise ApiError(401, "Wrong username or password")
    else:
        raise ApiError(400, "Unknown sign-in mode")
    ctx.sign_in(user)
    return {"dashboard": dashboard(ctx.store, user)}


@action("dashboard", method="GET")
def get_dashboard(ctx):
    return {"dashboard": dashboard(ctx.store, ctx.user)}


@action("logout", auth=False, method="POST")
def logout(ctx):
    ctx.sign_out()
    return {}


@action("app_version", auth=False, method="GET")
def app_version(ctx):
    return {"android": {"min_build": ctx.settings.min_build, "latest": ctx.settings.latest}}


# ---- badges ----------------------------------------------------------------------------

@action("badge_counts", method="GET")
def badge_counts(ctx):
    return {"notifications": ctx.user["unseen_notifications"], "chats": ctx.user["unseen_chats"]}


@action("mark_notifications_seen", method="POST")
def mark_notifications_seen(ctx):
    ctx.user["unseen_notifications"] = 0
    return {}


@action("mark_chats_seen", method="POST")
def mark_chats_seen(ctx):
    ctx.user["unseen_chats"] = 0
    return {}


# ---- calls -----------------------------------------------------------------------------
# store.calls holds {"id", "caller": uid, "callee": uid, "status": "ringing"|"active"|
# "ended"|"missed"|"declined", "reason": None|"timeout"|"cancelled"|"declined",
# "started": time.time(), "signals": [{"id", "from": uid, "kind", "payload": str}]}.
# The chats area adds call_start / call_answer / call_signal / call_end.

def expire_calls(store):
    for call in store.calls:
        if call["status"] == "ringing" and time.time() - call["started"] > RING_SECONDS:
            call["status"], call["reason"] = "missed", "timeout"


@action("call_poll", method="GET")
def call_poll(ctx):
    """Idle: {"incoming": {call_id, caller} | null}. With call_id and since: {call, signals}."""
    store, me = ctx.store, ctx.user["id"]
    expire_calls(store)
    if not ctx.query.get("call_id"):
        for call in reversed(store.calls):
            caller = store.users.get(call["caller"])
            if call["callee"] == me and call["status"] == "ringing" and caller:
                return {"incoming": {"call_id": call["id"], "caller": public_user(store, caller)}}
        return {"incoming": None}
    call_id, since = ctx.int("call_id"), ctx.int("since", 0)
    call = next((c for c in store.calls if c["id"] == call_id), None)
    if call is None or me not in (call["caller"], call["callee"]):
        raise ApiError(404, "This call is over")
    signals = [{"id": s["id"], "kind": s["kind"], "payload": s["payload"]}
               for s in call["signals"] if s["id"] > since and s["from"] != me]
    return {"call": {"id": call["id"], "status": call["status"], "reason": call["reason"]},
            "signals": signals}


# ---- home, leaderboard and profile -----------------------------------------------------

def leader_rows(store):
    """Users with a visible rating, most points first; position counts from 1."""
    users = sorted((u for u in store.users.values() if not u.get("rating_hidden")),
                   key=lambda u: (-u["stats"]["points"], u["id"]))
    return [{"position": i + 1, "user": public_user(store, u), "points": u["stats"]["points"],
             "level": u["stats"]["level"]} for i, u in enumerate(users)]


@action("leaderboard", method="GET")
def leaderboard(ctx):
    rows = leader_rows(ctx.store)
    me = next((r for r in rows if r["user"]["id"] == ctx.user["id"]), None)
    return {"leaders": rows[:max(ctx.int("limit", 10), 0)], "me": me}


@action("content_list", auth=False, method="GET")
def content_list(ctx):
    kind = ctx.param("kind", "")
    items = [c for c in ctx.store.table("content") if c["kind"] == kind and c["active"]]
    return {"items": sorted(items, key=lambda c: (c["position"], c["id"]))}


@action("profile", method="GET")
def profile(ctx):
    store, u = ctx.store, ctx.user
    return {"profile": dict(
        public_user(store, u), bio=u.get("bio", ""),
        friends_count=len(friends_of(store, u["id"])),
        likes_count=sum(1 for _, pid in store.table("likes", set) if pid in own_posts(store, u["id"])),
        attempts=u["stats"]["attempts"], last_pp_delta=u["stats"]["last_pp_delta"],
        rank=rank_of(store, u), is_friend=None, premium_plan=premium_plan(u),
        rating_hidden=bool(u.get("rating_hidden")))}


# ---- settings and account --------------------------------------------------------------

MRP = 3932                 # tenge, the monthly calculation index the plate price is counted in
PLATE_LETTERS = set("ABCDEFGHIJKLMNOPQRSTUVWXYZ")


def plate_coef(digits, letters):
    """Rarer plates cost more: 777 > 121 or 123 > the rest; three equal letters double it."""
    a, b, c = (int(d) for d in digits)
    if a == b == c:
        coef = 35.0
    elif a == c or (b - a == c - b and abs(b - a) == 1):
        coef = 10.0
    else:
        coef = 1.5
    return coef * (2 if len(set(letters)) == 1 else 1)


@action("plate_price", method="GET")
def plate_price(ctx):
    digits = str(ctx.param("digits", ""))
    letters = str(ctx.param("letters", "")).upper()
    if len(digits) != 3 or not digits.isdigit() or len(letters) != 3 or not set(letters) <= PLATE_LETTERS:
        raise ApiError(400, "Enter 3 digits and 3 latin letters")
    coef = plate_coef(digits, letters)
    return {"price": round(coef * MRP), "coef": coef, "mrp": MRP}


clear_progress_hooks = []  # fn(store, user): an area wipes its own progress records


@action("clear_progress", method="POST")
def clear_progress(ctx):
    s = ctx.user["stats"]
    s["scores"], s["attempts"], s["passed"] = [], 0, 0
    ctx.user["mistakes"] = set()
    for hook in clear_progress_hooks:
        hook(ctx.store, ctx.user)
    return {"dashboard": dashboard(ctx.store, ctx.user)}


@action("delete_account", method="POST")
def delete_account(ctx):
    if not check_password(ctx.user, str(ctx.body.get("password") or "")):
        raise ApiError(403, "Wrong password")
    uid = ctx.user["id"]
    ctx.sign_out()
    ctx.store.delete_user(uid)
    return {}


@action("redeem_admin", method="POST")
def redeem_admin(ctx):
    code = str(ctx.body.get("code") or "").strip()
    if not code or code != ctx.store.table("promo", dict).get("code"):
        raise ApiError(400, "This code is not valid")
    ctx.user["is_admin"] = True
    return {"dashboard": dashboard(ctx.store, ctx.user)}


NOTIFICATION_KINDS = ("likes", "comments", "replies", "messages", "broadcasts", "duels")


@action("notification_prefs", method="GET")
def notification_prefs(ctx):
    return {"prefs": dict(ctx.user.get("notification_prefs") or dict.fromkeys(NOTIFICATION_KINDS, True))}


@action("set_notification_prefs", method="POST")
def set_notification_prefs(ctx):
    ctx.user["notification_prefs"] = {k: bool(ctx.body.get(k, True)) for k in NOTIFICATION_KINDS}
    return {}


def add_arguments(parser):
    parser.add_argument("--promo-code", default=None,
                        help="the promo code redeem_admin accepts (default: a random one)")


def setup(store, settings):
    store.table("promo", dict)["code"] = settings.promo_code or secrets.token_hex(4)
    # The seed file may bring launch ads and home banners too ("content": [item, ...]).
    with open(settings.seed, encoding="utf-8") as f:
        for item in json.load(f).get("content", []):
            store.table("content").append(dict(item, id=store.next_id("content")))
