"""Account area: profile edit, devices, blocked users, my reports, email and Telegram binding,
QR friend / website sign-in, number plates and the plate game, driving-school listings and cabinet.

User record fields used here: nickname, bio, avatar_url, email, telegram (username or None),
coins, plates [{id, digits, letters, region}], pinned_plate. Shared tables (feed.py's): "blocks"
{(blocker, blocked)}, "friends" {frozenset({a, b})}; "reports" [{id, reporter_id, target_type,
target_id, reason, status, admin_reply, created_at}] (quiz.py's report_content; read only here).

Test hooks (no sign-in): email_outbox?email= -> {code} reads the mail the app asked for;
qr_login_create -> {token} makes a website sign-in code;
tg_link_complete {token, username} is what the Telegram bot does after the user opens the link.
Driving schools come only from the server setting --school NAME:PASSWORD:QUOTA (repeatable), QUOTA
being a count of one-month grants or MONTHS=COUNT,...; a grant gives its student access only from
that quota. Shared table "schools" (admin.py lists it); its ids come from the listings' sequence,
so that an id names one row of the two (admin_listing_set and admin_delete act on both).
"""
import datetime
import random
import secrets
import time

from core import check_new_account, dashboard, public_user
from server import ApiError, action, now_text, store_data_url

LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"
SPINS_A_DAY = 100
PLATE_PRICE = 100          # coins
QR_SECONDS = 300           # a website sign-in code lives this long
LISTING_MAX = 10
PAGE = 20


def blocks(store):
    return store.table("blocks", set)


@action("update_profile", method="POST")
def update_profile(ctx):
    me = ctx.user
    username = str(ctx.param("username") or "").strip()
    bio = str(ctx.param("bio") or "")
    if len(bio) > 250:
        raise ApiError(400, "About text must be at most 250 characters")
    if username.lower() != me["username"].lower():
        check_new_account(ctx.store, username, "x" * 6)
    me["username"] = username or me["username"]
    me["nickname"] = str(ctx.param("nickname") or "").strip() or me["username"]
    me["bio"] = bio
    if ctx.param("avatar"):
        me["avatar_url"] = store_data_url(ctx.param("avatar"))
    elif ctx.param("remove_avatar"):
        me["avatar_url"] = None
    return {"dashboard": dashboard(ctx.store, me)}


@action("hide_rating")
def hide_rating(ctx):
    """GET reads the caller's flag; POST {hidden} sets it, which leaves them out of the leaderboard."""
    if ctx.method == "POST":
        ctx.user["rating_hidden"] = bool(ctx.body.get("hidden"))
    return {"hidden": bool(ctx.user.get("rating_hidden"))}


# ---- devices ------------------------------------------------------------------------

def session_meta(store, sid):
    meta = store.table("session_meta", dict)
    if sid not in meta:
        meta[sid] = {"id": store.next_id("session"), "last": now_text()}
    return meta[sid]


@action("my_devices", method="GET")
def my_devices(ctx):
    session_meta(ctx.store, ctx.sid)["last"] = now_text()
    devices = []
    for sid, uid in ctx.store.sessions.items():
        if uid == ctx.user["id"]:
            m = session_meta(ctx.store, sid)
            ip = ctx.store.table("session_ip", dict).get(sid, "")
            devices.append({"id": m["id"], "device_name": m.get("device", "Android"),
                            "platform": m.get("platform", "android"),
                            "ip_masked": ".".join(ip.split(".")[:2] + ["*", "*"]) if ip else "",
                            "last_active_at": m["last"], "is_current": sid == ctx.sid})
    return {"devices": devices}


@action("end_session", method="POST")
def end_session(ctx):
    meta = ctx.store.table("session_meta", dict)
    want = ctx.int("device_id")
    sid = next((s for s, u in ctx.store.sessions.items()
                if u == ctx.user["id"] and s in meta and meta[s]["id"] == want), None)
    if sid is None:
        raise ApiError(404, "This device is already signed out")
    del ctx.store.sessions[sid]
    return {}


# ---- blocked users and my reports -----------------------------------------------------

@action("blocked_users", method="GET")
def blocked_users(ctx):
    users = [ctx.store.users.get(b) for a, b in blocks(ctx.store) if a == ctx.user["id"]]
    return {"users": [public_user(ctx.store, u) for u in users if u]}


@action("my_reports", method="GET")
def my_reports(ctx):
    out = []
    for r in ctx.store.table("reports"):
        if r.get("reporter_id") != ctx.user["id"] or r.get("target_type") != "question":
            continue
        q = ctx.store.question(r["target_id"]) or {}
        out.append({"id": r["id"], "target_id": r["target_id"],
                    "question": {k: q.get("question_" + k) or "" for k in ("kz", "ru", "en")},
                    "reason": r.get("reason", ""), "status": r.get("status", "pending"),
                    "admin_reply": r.get("admin_reply") or "", "created_at": r["created_at"]})
    return {"reports": out[::-1]}


# ---- email and Telegram ---------------------------------------------------------------

@action("email_send_code", method="POST")
def email_send_code(ctx):
    email = str(ctx.param("email") or "").strip().lower()
    if "@" not in email or "." not in email.split("@")[-1]:
        raise ApiError(400, "Enter a valid email address")
    if any(u.get("email") == email for u in ctx.store.users.values() if u is not ctx.user):
        raise ApiError(409, "This email belongs to another account")
    code = "%06d" % random.randrange(10 ** 6)
    ctx.store.table("email_codes", dict)[ctx.user["id"]] = (email, code)
    print("email code for %s: %s" % (email, code), flush=True)   # no mail here: the code is logged
    return {}


@action("email_verify", method="POST")
def email_verify(ctx):
    pending = ctx.store.table("email_codes", dict).get(ctx.user["id"])
    if not pending or pending != (str(ctx.param("email") or "").lower(), str(ctx.param("code") or "").strip()):
        raise ApiError(400, "Wrong code")
    del ctx.store.table("email_codes", dict)[ctx.user["id"]]
    ctx.user["email"] = pending[0]
    return {"email": pending[0]}


@action("email_outbox", auth=False, method="GET")
def email_outbox(ctx):
    """Test hook standing in for the mailbox: the last code sent to this address."""
    email = str(ctx.param("email") or "").lower()
    return {"code": next((c for e, c in ctx.store.table("email_codes", dict).values() if e == email), None)}


@action("email_status", method="POST")
def email_status(ctx):
    return {"email": ctx.user.get("email")}


@action("email_remove", method="POST")
def email_remove(ctx):
    ctx.user["email"] = None
    return {}


def tg_state(user):
    notices = [] if user.get("telegram") else [{"level": "info", "id": "tg_off",
                                                 "text": "Link Telegram to get sign-in alerts"}]
    return {"linked": bool(user.get("telegram")), "username": user.get("telegram"), "notices": notices}


@action("tg_status", method="POST")
def tg_status(ctx):
    return tg_state(ctx.user)


@action("tg_link_start", method="POST")
def tg_link_start(ctx):
    token = secrets.token_hex(8)
    ctx.store.table("tg_tokens", dict)[token] = ctx.user["id"]
    return {"url": "https://t.me/pdd_stub_bot?start=" + token}


@action("tg_link_complete", auth=False, method="POST")
def tg_link_complete(ctx):
    uid = ctx.store.table("tg_tokens", dict).pop(str(ctx.param("token") or ""), None)
    if uid is None or uid not in ctx.store.users:
        raise ApiError(404, "This link is no longer valid")
    ctx.store.users[uid]["telegram"] = str(ctx.param("username") or "telegram_user")
    return {}


@action("tg_unlink", method="POST")
def tg_unlink(ctx):
    ctx.user["telegram"] = None
    return tg_state(ctx.user)


# ---- QR website sign-in -----------------------------------------------------------------

@action("qr_login_create", auth=False, method="POST")
def qr_login_create(ctx):
    token = secrets.token_hex(24)
    ctx.store.table("qr_logins", dict)[token] = {
        "device": str(ctx.param("device") or "Chrome on Windows"), "ip": str(ctx.param("ip") or "10.0.0.7"),
        "expires": time.time() + float(ctx.param("seconds") or QR_SECONDS), "user": None}
    return {"token": token}


def qr_login(ctx):
    item = ctx.store.table("qr_logins", dict).get(str(ctx.param("token") or ""))
    if item is None or item["user"] is not None or item["expires"] < time.time():
        raise ApiError(409, "qr_expired")
    return item


@action("qr_login_info", method="GET")
def qr_login_info(ctx):
    item = qr_login(ctx)
    return {"device": item["device"], "ip": item["ip"]}


@action("qr_login_confirm", method="POST")
def qr_login_confirm(ctx):
    item = qr_login(ctx)
    item["user"] = ctx.user["id"]
    # The account stays open only on this phone and that website session.
    for sid in [s for s, u in ctx.store.sessions.items() if u == ctx.user["id"] and s != ctx.sid]:
        del ctx.store.sessions[sid]
    item["sid"] = ctx.store.new_session(ctx.user["id"])
    session_meta(ctx.store, item["sid"]).update(device=item["device"], platform="web")
    ctx.store.table("session_ip", dict)[item["sid"]] = item["ip"]
    return {}


# ---- plates -------------------------------------------------------------------------------

@action("plate_list", method="GET")
def plate_list(ctx):
    uid = ctx.int("user_id", 0) or ctx.user["id"]
    user = ctx.store.users.get(uid)
    if user is None:
        raise ApiError(404, "User not found")
    return {"plates": user.get("plates", []), "pinned_id": user.get("pinned_plate"),
            "mine": uid == ctx.user["id"]}


@action("plate_pin", method="POST")
def plate_pin(ctx):
    pid = ctx.int("plate_id")
    if pid and not any(p["id"] == pid for p in ctx.user.get("plates", [])):
        raise ApiError(404, "This plate is not yours")
    ctx.user["pinned_plate"] = pid or None
    return {}


def owner_of(store, digits, letters, region):
    return next((u for u in store.users.values() for p in u.get("plates", [])
                 if (p["digits"], p["letters"], p["region"]) == (digits, letters, region)), None)


@action("plate_spin", method="POST")
def plate_spin(ctx):
    me, today = ctx.user, now_text()[:10]
    if me.get("spin_day") != today:
        me["spin_day"], me["spins"] = today, 0
    if me["spins"] >= SPINS_A_DAY:
        raise ApiError(429, "limit")
    me["spins"] += 1
    region = str(ctx.param("region") or "")
    spin = {"digits": "%03d" % random.randrange(1000), "letters": "".join(random.choice(LETTERS) for _ in range(3))}
    me["last_spin"] = spin
    owner = owner_of(ctx.store, spin["digits"], spin["letters"], region) if region else None
    return dict(spin, region=region, taken=owner is not None and owner is not me, mine=owner is me,
                balance=me.get("coins", 0), spins_left=SPINS_A_DAY - me["spins"])


@action("plate_claim", method="POST")
def plate_claim(ctx):
    me, spin = ctx.user, ctx.user.get("last_spin")
    region = str(ctx.param("region") or "").strip().zfill(2)
    if not region.isdigit() or not 1 <= int(region) <= 20:
        raise ApiError(400, "region")
    if spin is None:
        raise ApiError(404, "Spin first")
    if me.get("coins", 0) < PLATE_PRICE:
        raise ApiError(400, "points")
    if owner_of(ctx.store, spin["digits"], spin["letters"], region):
        raise ApiError(409, "taken")
    me["coins"] = me.get("coins", 0) - PLATE_PRICE
    plate = dict(spin, id=ctx.store.next_id("plate"), region=region)
    me.setdefault("plates", []).append(plate)
    me["last_spin"] = None
    return {"balance": me["coins"], "plate": plate}


# ---- listings and the driving-school cabinet ---------------------------------------------

def listing_json(store, item):
    school = school_by(store, item["school"]) or {}
    return dict({k: v for k, v in item.items() if k != "school"},
                school={"id": school.get("id", 0), "name": school.get("name", "")}, images=list(item["image_paths"]))


@action("listings", method="GET")
def listings(ctx):
    city, kind, q = ctx.param("city") or "", ctx.param("kind") or "", (ctx.param("q") or "").lower()
    active = [l for l in ctx.store.table("listings") if l["status"] == "active"]
    cities = {}
    for l in active:
        cities[l["city"]] = cities.get(l["city"], 0) + 1
    found = [l for l in active if (not city or l["city"] == city) and (not kind or l["kind"] == kind)
             and (not q or q in (l["title"] + " " + l["body"]).lower())][::-1]
    page = ctx.int("page", 0)
    return {"listings": [listing_json(ctx.store, l) for l in found[page * PAGE:(page + 1) * PAGE]],
            "has_more": len(found) > (page + 1) * PAGE,
            "cities": [{"name": c, "count": n} for c, n in sorted(cities.items())]}


@action("listing", method="GET")
def listing(ctx):
    item = next((l for l in ctx.store.table("listings") if l["id"] == ctx.int("id")), None)
    if item is None or item["status"] != "active":
        raise ApiError(404, "This listing is gone")
    item["views"] += 1
    return {"listing": listing_json(ctx.store, item)}


def my_school(ctx):
    school = ctx.store.table("school_sessions", dict).get(ctx.sid)
    if school is None:
        raise ApiError(403, "school_auth")
    return school


def own_listing(ctx):
    school = my_school(ctx)
    item = next((l for l in ctx.store.table("listings") if l["id"] == ctx.int("id")), None)
    if item is None or item["school"] != school:
        raise ApiError(404, "This listing is gone")
    return item


@action("school_listings", method="GET")
def school_listings(ctx):
    school = my_school(ctx)
    return {"listings": [listing_json(ctx.store, l) for l in ctx.store.table("listings") if l["school"] == school]}


@action("school_listing_save", method="POST")
def school_listing_save(ctx):
    school, table = my_school(ctx), ctx.store.table("listings")
    if not str(ctx.param("title") or "").strip():
        raise ApiError(400, "Write a title")
    if ctx.int("id", 0):
        item = own_listing(ctx)
    elif sum(1 for l in table if l["school"] == school) >= LISTING_MAX:
        raise ApiError(400, "A school can keep at most 10 listings")
    else:
        item = {"id": ctx.store.next_id("listing"), "school": school, "views": 0, "status": "active", "image_paths": []}
        table.append(item)
    for k in ("kind", "title", "body", "city", "address", "price", "phone", "whatsapp", "instagram"):
        item[k] = str(ctx.param(k) or "").strip()
    item["kind"] = item["kind"] or "school"
    keep = [p for p in ctx.param("keep_images") or [] if p in item["image_paths"]]
    item["image_paths"] = keep + [store_data_url(u) for u in ctx.param("new_images") or []]
    item["updated_at"] = now_text()
    return {"listing": listing_json(ctx.store, item)}


@action("school_listing_toggle", method="POST")
def school_listing_toggle(ctx):
    item = own_listing(ctx)
    item["status"] = "hidden" if item["status"] == "active" else "active"
    return {"status": item["status"]}


@action("school_listing_delete", method="POST")
def school_listing_delete(ctx):
    item = own_listing(ctx)
    ctx.store.table("listings").remove(item)
    return {}


@action("school_login", method="POST")
def school_login(ctx):
    login = str(ctx.param("username") or "").strip().lower()
    school = school_by(ctx.store, login)
    if school is None or school["password"] != ctx.param("password"):
        raise ApiError(400, "bad_login")
    ctx.store.table("school_sessions", dict)[ctx.sid] = login
    return {}


@action("school_logout", method="POST")
def school_logout(ctx):
    ctx.store.table("school_sessions", dict).pop(ctx.sid, None)
    return {}


@action("school_cabinet", method="GET")
def school_cabinet(ctx):
    login = my_school(ctx)
    school = school_by(ctx.store, login)
    now = now_text()
    grants = school["grants"]
    days = {}
    for g in grants:
        days[g["granted_at"][:10]] = days.get(g["granted_at"][:10], 0) + 1
    given = {}
    for g in grants:
        given[str(g["months"])] = given.get(str(g["months"]), 0) + 1
    return {"name": school["name"], "username": login,
            "quotas": [{"months": m, "remaining": n} for m, n in sorted(school["quotas"].items())],
            "given": given, "stats": {"students": len({g["username"] for g in grants}), "grants": len(grants)},
            "recent": [dict(g, active=g["until"] > now) for g in grants[::-1][:20]],
            "days": [{"date": d, "count": n} for d, n in sorted(days.items())[::-1]],
            "soon": [{"username": g["username"], "until": g["until"]} for g in grants
                     if now < g["until"] <= now_text(7 * 86400)]}


@action("school_grant", method="POST")
def school_grant(ctx):
    login = my_school(ctx)
    school = school_by(ctx.store, login)
    username, months = str(ctx.param("username") or "").strip(), ctx.int("months")
    if school["quotas"].get(months, 0) <= 0:
        raise ApiError(400, "no_quota")
    user, created = ctx.store.user_by_name(username), False
    if user is None:
        if len(str(ctx.param("password") or "")) < 6:
            raise ApiError(400, "student_password")
        check_new_account(ctx.store, username, ctx.param("password"))
        user, created = ctx.store.create_user(username, ctx.param("password")), True
    a = user["access"]
    start = a["until"] if a["until"] and a["until"] > now_text() else now_text()
    base = datetime.datetime.strptime(start, "%Y-%m-%d %H:%M:%S")
    a["until"] = (base + datetime.timedelta(days=30 * months)).strftime("%Y-%m-%d %H:%M:%S")
    a["plan"], a["school"] = "school", school["name"]
    school["quotas"][months] -= 1
    school["grants"].append({"username": user["username"], "months": months, "created_new": created,
                             "granted_at": now_text(), "until": a["until"]})
    return {"username": user["username"], "months": months, "created": created,
            "remaining": school["quotas"][months]}


def school_account(text):
    """--school NAME:PASSWORD:QUOTA; QUOTA is a count of one-month grants, or MONTHS=COUNT,... ."""
    name, password, quota = text.rsplit(":", 2)
    quotas = dict(map(int, q.split("=")) for q in quota.split(",")) if "=" in quota else {1: int(quota)}
    return name.strip().lower(), password, quotas


def add_arguments(parser):
    parser.add_argument("--school", type=school_account, action="append", default=[], metavar="NAME:PASSWORD:QUOTA",
                        help="create a driving-school account that may grant QUOTA student accesses (repeatable)")


def setup(store, settings):
    for login, password, quotas in settings.school:
        store.table("schools").append({"id": store.next_id("listing"), "username": login, "password": password,
                                       "name": login, "quotas": quotas, "grants": []})


def school_by(store, login):
    return next((s for s in store.table("schools") if s["username"] == login), None)
