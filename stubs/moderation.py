"""Moderation and support: the support chat and inbox, the moderation pages and their punishments.

Support threads live in store.table("support_threads"): {"id", "user_id", "status": "ai"|"open"|
"closed", "subject", "reason", "updated_at", "messages": [{"id", "sender": "user"|"ai"|"staff",
"body", "created_at"}]}. Punishments are user fields (blocked, block_until, block_reason, muted,
mute_until, mute_reason); IP bans are store.table("ip_bans"), the moderation log
store.table("mod_log"). Every action is wrapped (setup) so that a blocked user's requests are
refused and a muted user cannot write; each signed-in request is counted in user["ips"].
Other areas' rows read here carry the author in "user_id" (tables posts, comments,
room_messages, reports (the reported user), devices).
"""
import datetime
import re

from feed import other_user
from server import ACTIONS, ApiError, SERVER_ZONE, action, now_text

MUTED_ACTIONS = {"create_post", "add_comment", "send_message", "send_room_message"}
TEXT_TABLES = (("posts", "post"), ("comments", "comment"), ("room_messages", "room"))
RESOURCES = {
    "kz": [("Төлем өтпеді", "Төлем чегінің суретін жіберіңіз, біз оны бір тәулік ішінде тексереміз."),
           ("Құпия сөзді ұмыттым", "Кіру бетіндегі «Құпия сөзді ұмыттым» батырмасын басыңыз.")],
    "ru": [("Оплата не прошла", "Пришлите фото чека оплаты, мы проверим его в течение суток."),
           ("Забыл пароль", "Нажмите «Забыли пароль?» на экране входа.")],
    "en": [("The payment did not go through", "Send a photo of the receipt; we check it within a day."),
           ("I forgot my password", "Tap \"Forgot password?\" on the sign-in screen.")],
}
AI_PASSED = "Сұрағыңыз қолдау қызметіне жіберілді. Ваш вопрос передан в поддержку."
AI_KEPT = "Сұрағыңызды толығырақ жазыңыз. Опишите вопрос подробнее."


def _text(seconds):
    return datetime.datetime.fromtimestamp(seconds, SERVER_ZONE).strftime("%Y-%m-%d %H:%M:%S")


def _active(until):
    """A punishment with until None (forever) or a future time is in force."""
    return until is None or until > now_text()


def _until(hours):
    return now_text(hours * 3600) if hours else None


def is_blocked(user):
    return bool(user.get("blocked")) and _active(user.get("block_until"))


def is_muted(user):
    return bool(user.get("muted")) and _active(user.get("mute_until"))


def _label(until):
    return "%s.%s.%s %s" % (until[8:10], until[5:7], until[:4], until[11:16]) if until else ""


def refuse(user, name):
    """A blocked user's requests are refused; a muted one cannot write."""
    if is_blocked(user):
        until, reason = _label(user.get("block_until")), user.get("block_reason")
        raise ApiError(403, "Your account is blocked" + (" until " + until if until else "")
                       + (": " + reason if reason else ""))
    if name in MUTED_ACTIONS and is_muted(user):
        until = _label(user.get("mute_until"))
        raise ApiError(403, "You cannot write" + (" until " + until if until else ""))


def refuse_punished(fn, name):
    def guarded(ctx):
        if ctx.user is not None and name not in ("logout", "auth"):
            refuse(ctx.user, name)
        result = fn(ctx)
        if ctx.user is not None and name != "logout":
            refuse(ctx.user, name)  # auth signs in inside the action
            seen = ctx.user.setdefault("ips", {}).setdefault(ctx.ip, {"hits": 0})
            seen["hits"] += 1
            seen["last_seen"] = now_text()
        return result

    return guarded


def setup(store, settings):
    for name, (fn, auth, method) in list(ACTIONS.items()):
        ACTIONS[name] = (refuse_punished(fn, name), auth, method)


def require_staff(ctx):
    if not (ctx.user and (ctx.user["is_admin"] or ctx.user["is_support"])):
        raise ApiError(403, "Only the support team can do this")


# ---- support chat ----------------------------------------------------------------------

def _threads(store):
    return store.table("support_threads")


def _thread(ctx, thread_id):
    t = next((t for t in _threads(ctx.store) if t["id"] == thread_id), None)
    if t is None:
        raise ApiError(404, "This request is gone")
    return t


def _add(store, thread, sender, body):
    thread["messages"].append({"id": store.next_id("support_message"), "sender": sender,
                               "body": body, "created_at": now_text()})
    thread["updated_at"] = now_text()


@action("support_thread", method="GET")
def support_thread(ctx):
    mine = [t for t in _threads(ctx.store) if t["user_id"] == ctx.user["id"]]
    if not mine:
        return {"messages": []}
    return {"messages": mine[-1]["messages"], "thread": {"status": mine[-1]["status"]}}


@action("support_send", method="POST")
def support_send(ctx):
    text = str(ctx.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "Write your question first")
    mine = [t for t in _threads(ctx.store) if t["user_id"] == ctx.user["id"]]
    thread = mine[-1] if mine else None
    if thread is None:
        thread = {"id": ctx.store.next_id("support_thread"), "user_id": ctx.user["id"],
                  "status": "ai", "subject": text[:80], "reason": "", "messages": []}
        _threads(ctx.store).append(thread)
    _add(ctx.store, thread, "user", text)
    if thread["status"] != "open":
        # The helper stand-in keeps back only what cannot be a question (too short to read).
        real = len(re.findall(r"\w+", text)) >= 2
        thread["status"], thread["reason"] = ("open", "") if real else ("ai", "Too short to be a question")
        _add(ctx.store, thread, "ai", AI_PASSED if real else AI_KEPT)
    return {"messages": thread["messages"], "thread": {"status": thread["status"]}}


def _waiting(messages):
    """The user wrote after the last staff answer."""
    for m in reversed(messages):
        if m["sender"] in ("user", "staff"):
            return m["sender"] == "user"
    return False


@action("support_inbox", method="GET")
def support_inbox(ctx):
    require_staff(ctx)
    status = ctx.query.get("status") or "open"
    rows = sorted((t for t in _threads(ctx.store) if t["status"] == status),
                  key=lambda t: t["updated_at"], reverse=True)
    out = []
    for t in rows:
        user = ctx.store.users.get(t["user_id"])
        out.append({"id": t["id"], "user_name": user["username"] if user else "", "user_phone": "",
                    "user": {"username": user["username"], "avatar_url": user.get("avatar_url") or ""}
                    if user else None,
                    "last_message": t["messages"][-1]["body"] if t["messages"] else "",
                    "unread": _waiting(t["messages"]),
                    "reason": t["reason"],
                    "subject": t["subject"], "status": t["status"], "updated_at": t["updated_at"]})
    return {"threads": out}


@action("support_view", method="GET")
def support_view(ctx):
    require_staff(ctx)
    t = _thread(ctx, ctx.int("id"))
    user = ctx.store.users.get(t["user_id"])
    return {"messages": t["messages"], "thread": {"username": user["username"] if user else "",
                                                  "status": t["status"], "reason": t["reason"]}}


@action("support_reply", method="POST")
def support_reply(ctx):
    require_staff(ctx)
    t = _thread(ctx, ctx.int("thread_id"))
    text = str(ctx.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "Write a reply first")
    _add(ctx.store, t, "staff", text)
    return {"messages": t["messages"]}


@action("support_status", method="POST")
def support_status(ctx):
    require_staff(ctx)
    t = _thread(ctx, ctx.int("thread_id"))
    status = ctx.body.get("status")
    if status not in ("open", "closed"):
        raise ApiError(400, "Unknown status")
    t["status"], t["updated_at"] = status, now_text()
    return {}


@action("support_resources", method="GET")
def support_resources(ctx):
    items = RESOURCES.get(ctx.query.get("lang"), RESOURCES["kz"])
    return {"resources": [{"title": t, "body": b} for t, b in items]}


# ---- moderation ------------------------------------------------------------------------

def _mod_user(user):
    return {"id": user["id"], "username": user["username"], "nickname": user.get("nickname"),
            "is_admin": user["is_admin"], "blocked": is_blocked(user),
            "block_until": user.get("block_until"), "block_reason": user.get("block_reason"),
            "muted": is_muted(user), "mute_until": user.get("mute_until"),
            "mute_reason": user.get("mute_reason")}


def _seen(user):
    return _text(user["last_seen"]) if user.get("last_seen") else None


def _owner(row):
    """Who wrote a post, comment or room message (author_id), or whose row it is (user_id)."""
    return row.get("author_id", row.get("user_id"))


def _rows(store, table, uid):
    return [r for r in store.table(table) if _owner(r) == uid]


def _log(ctx, act, user=None, ip=None, detail=""):
    ctx.store.table("mod_log").append({"action": act, "username": user["username"] if user else None,
                                       "ip": ip, "detail": detail, "admin": ctx.user["username"],
                                       "created_at": now_text()})


def _bans(store):
    return [b for b in store.table("ip_bans") if _active(b["until"])]


def _on_ip(store, ip):
    return [u for u in store.users.values() if ip in u.get("ips", {})]


@action("admin_mod_overview", method="GET")
def admin_mod_overview(ctx):
    ctx.require_admin()
    store, counts = ctx.store, {}
    for r in store.table("reports"):
        if r.get("user_id") in store.users:
            counts[r["user_id"]] = counts.get(r["user_id"], 0) + 1
    complained = [dict(_mod_user(store.users[uid]), user_id=uid, reports=n)
                  for uid, n in sorted(counts.items(), key=lambda kv: -kv[1])[:20]]
    return {"complained": complained,
            "blocked": [_mod_user(u) for u in store.users.values() if is_blocked(u)],
            "muted": [_mod_user(u) for u in store.users.values() if is_muted(u)],
            "ip_bans": _bans(store), "log": store.table("mod_log")[::-1][:50]}


@action("admin_mod_search", method="GET")
def admin_mod_search(ctx):
    ctx.require_admin()
    q = (ctx.query.get("q") or ctx.query.get("query") or "").strip().lower()
    if re.fullmatch(r"[0-9.]{7,15}|[0-9a-f:]*:[0-9a-f:]+", q):
        return {"ip": q}
    found = [u for u in ctx.store.users.values()
             if q in u["username"].lower() or q in (u.get("nickname") or "").lower() or q == str(u["id"])]
    return {"users": [_mod_user(u) for u in found[:50]]}


@action("admin_mod_user", method="GET")
def admin_mod_user(ctx):
    ctx.require_admin()
    store = ctx.store
    user = other_user(ctx)
    banned = {b["ip"] for b in _bans(store)}
    ips = sorted(user.get("ips", {}).items(), key=lambda kv: kv[1]["last_seen"], reverse=True)
    same = [dict(_mod_user(u), ip=ip, last_seen=_seen(u))
            for ip, _ in ips for u in _on_ip(store, ip) if u["id"] != user["id"]]
    texts = [{"kind": kind, "where": r.get("where", ""), "body": r.get("body") or r.get("text") or "",
              "created_at": r.get("created_at")} for table, kind in TEXT_TABLES for r in _rows(store, table, user["id"])]
    reports = [{"type": r.get("type", ""), "reason": r.get("reason", ""), "created_at": r.get("created_at"),
                "reporter": (store.users.get(r.get("reporter_id")) or {}).get("username", ""),
                "status": r.get("status", "")} for r in _rows(store, "reports", user["id"])]
    devices = [{"name": d.get("device_name") or d.get("name"), "platform": d.get("platform"), "ip": d.get("ip"),
                "last_active_at": d.get("last_active_at"), "revoked": bool(d.get("revoked_at"))}
               for d in _rows(store, "devices", user["id"])]
    return {"user": dict(_mod_user(user), created_at=user["created_at"], last_seen=_seen(user),
                         last_ip=ips[0][0] if ips else None, posts=len(_rows(store, "posts", user["id"])),
                         comments=len(_rows(store, "comments", user["id"])), tests=user["stats"]["attempts"]),
            "ips": [{"ip": ip, "banned": ip in banned, "host": "", "hits": s["hits"], "ua": "",
                     "last_seen": s["last_seen"], "others": len(_on_ip(store, ip)) - 1} for ip, s in ips],
            "same": same, "reports": reports, "texts": texts, "devices": devices,
            "log": [l for l in store.table("mod_log")[::-1] if l["username"] == user["username"]]}


@action("admin_mod_ip", method="GET")
def admin_mod_ip(ctx):
    ctx.require_admin()
    ip = ctx.query.get("ip") or ""
    ban = next((b for b in _bans(ctx.store) if b["ip"] == ip), None)
    return {"host": "", "ban": ban and {"until": ban["until"], "reason": ban["reason"]},
            "users": [dict(_mod_user(u), last_seen=u["ips"][ip]["last_seen"], avatar=u.get("avatar_url"),
                           ban_count=sum(1 for l in ctx.store.table("mod_log")
                                         if l["username"] == u["username"] and l["action"] == "block"))
                      for u in _on_ip(ctx.store, ip)]}


@action("admin_mod_act", method="POST")
def admin_mod_act(ctx):
    ctx.require_admin()
    store, act = ctx.store, ctx.body.get("act")
    hours, reason = ctx.int("hours", 0), str(ctx.body.get("reason") or "").strip()
    if act in ("ipban", "ipunban"):
        if act == "ipunban":
            key = "ip" if ctx.body.get("ip") else "id"
            gone = [b for b in store.table("ip_bans") if b[key] == ctx.param(key)]
            store.table("ip_bans")[:] = [b for b in store.table("ip_bans") if b not in gone]
            for b in gone:
                _log(ctx, act, ip=b["ip"])
            return {"message": "IP ban lifted" if gone else "This IP is not banned"}
        ips = [str(ip) for ip in ctx.body.get("ips") or [] if ip]
        if not ips:
            raise ApiError(400, "Choose an IP first")
        owner = store.users.get(ctx.int("user_id", 0))
        for ip in ips:
            store.table("ip_bans").append({"id": store.next_id("ip_ban"), "ip": ip, "until": _until(hours),
                                           "reason": reason, "comment": reason, "user_id": owner and owner["id"],
                                           "owner": owner["username"] if owner else ""})
            _log(ctx, act, owner, ip, reason)
            if ctx.body.get("block_accounts"):
                for u in _on_ip(store, ip):
                    if not u["is_admin"]:
                        u.update(blocked=True, block_until=_until(hours), block_reason=reason)
        return {"message": "IP banned"}
    user = other_user(ctx)
    if user["is_admin"]:
        raise ApiError(403, "Admins cannot be punished")
    if act == "block":
        user.update(blocked=True, block_until=_until(hours), block_reason=reason)
    elif act == "mute":
        user.update(muted=True, mute_until=_until(hours), mute_reason=reason)
    elif act == "unblock":
        user.update(blocked=False, block_until=None, block_reason=None)
    elif act == "unmute":
        user.update(muted=False, mute_until=None, mute_reason=None)
    elif act == "wipe":
        for table, _ in TEXT_TABLES:
            store.table(table)[:] = [r for r in store.table(table) if _owner(r) != user["id"]]
    else:
        raise ApiError(400, "Unknown action")
    _log(ctx, act, user, detail=reason)
    return {"message": "Done"}
