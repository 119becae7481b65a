"""Admin panel: overview, users and roles, the access grant, server-driven sections, staff tools.

The access grant (section "access", op "grant_access") is the only thing that unlocks a user's
access: it sets user["access"]["until"] (see core.access_of). Content items (promo/news) live in
store.table("content"): {"id", "kind", "media_url", "link_url", "position", "active", "title",
"body", "title_ru", "body_ru", "title_en", "body_en", "button", "button_ru", "button_en"}.
Broadcasts go to store.table("notifications") in feed.notify's row shape, with "type": "broadcast"
and the text in "text". Question reports are the store.table("reports") rows (quiz.py's
report_content) with "target_type": "question".
"""
import secrets
import time

from core import access_of, check_new_account, dashboard
from feed import other_user
from server import ApiError, action, now_text, set_password

CONTENT_FIELDS = ("media_url", "link_url", "title", "body", "title_ru", "body_ru", "title_en",
                  "body_en", "button", "button_ru", "button_en")
QUESTION_FIELDS = (("question_kz", "Сұрақ (kz)"), ("question_ru", "Вопрос (ru)"), ("question_en", "Question (en)"),
                   ("explanation_kz", "Түсіндірме (kz)"), ("explanation_ru", "Пояснение (ru)"), ("explanation_en", "Explanation (en)"))


def _admin(fn):
    def checked(ctx):
        ctx.require_admin()
        return fn(ctx)
    checked.__name__ = fn.__name__
    return checked


def _row(u):
    return {"id": u["id"], "username": u["username"], "nickname": u.get("nickname") or "",
            "points": u["stats"]["points"], "verified": bool(u.get("verified")), "is_admin": u["is_admin"]}


def _find(store, q):
    q = (q or "").strip().lower()
    return [u for u in store.users.values()
            if not q or q in u["username"].lower() or q in (u.get("nickname") or "").lower()][:100]


# ---- users and roles -------------------------------------------------------------------

@action("admin_users", method="GET")
@_admin
def admin_users(ctx):
    return {"users": [_row(u) for u in _find(ctx.store, ctx.query.get("query"))]}


@action("admin_list_admins", method="GET")
@_admin
def admin_list_admins(ctx):
    return {"users": [_row(u) for u in ctx.store.users.values() if u["is_admin"]]}


@action("admin_set_pp", method="POST")
@_admin
def admin_set_pp(ctx):
    user, points = other_user(ctx), max(0, ctx.int("points"))
    user["stats"]["points"], user["stats"]["level"] = points, 1 + points // 100
    return {}


@action("admin_set_verified", method="POST")
@_admin
def admin_set_verified(ctx):
    other_user(ctx)["verified"] = bool(ctx.body.get("verified"))
    return {}


@action("admin_set_admin", method="POST")
@_admin
def admin_set_admin(ctx):
    other_user(ctx)["is_admin"] = bool(ctx.body.get("is_admin"))
    return {}


@action("admin_user_block", method="POST")
@_admin
def admin_user_block(ctx):
    user = other_user(ctx)
    if user["is_admin"]:
        raise ApiError(403, "Admins cannot be punished")
    user.update(blocked=bool(ctx.body.get("blocked")), block_until=None, block_reason=None)
    return {}


@action("admin_user_detail", method="GET")
@_admin
def admin_user_detail(ctx):
    from moderation import _text, is_blocked
    u = other_user(ctx)
    seen = u.get("last_seen")
    return {"user": {"id": u["id"], "username": u["username"], "ip": next(iter(u.get("ips", {})), ""),
                     "created_at": u["created_at"], "points": u["stats"]["points"], "coins": u.get("coins", 0),
                     "last_seen": _text(seen) if seen else "",
                     "is_admin": u["is_admin"], "is_support": u["is_support"], "test": bool(u.get("is_test")),
                     "blocked": is_blocked(u), "verified": bool(u.get("verified"))},
            "devices": [d for d in ctx.store.table("devices") if d.get("user_id") == u["id"]],
            "payments": [p for p in ctx.store.table("payments") if p.get("user_id") == u["id"]]}


@action("support_staff", method="GET")
@_admin
def support_staff(ctx):
    return {"staff": [{"id": u["id"], "username": u["username"]} for u in ctx.store.users.values() if u["is_support"]]}


@action("support_staff_set", method="POST")
@_admin
def support_staff_set(ctx):
    user = ctx.store.user_by_name(ctx.body.get("login"))
    if user is None:
        raise ApiError(404, "No account with this login")
    user["is_support"] = bool(ctx.body.get("on"))
    return {}


@action("admin_regen_promo", method="POST")
@_admin
def admin_regen_promo(ctx):
    code = secrets.token_hex(4).upper()
    ctx.store.table("promo", dict)["code"] = code  # core.py's redeem_admin accepts it
    return {"code": code}


@action("deactivate_admin", method="POST")
@_admin
def deactivate_admin(ctx):
    ctx.user["is_admin"] = False
    return {"dashboard": dashboard(ctx.store, ctx.user)}


@action("admin_broadcast", method="POST")
@_admin
def admin_broadcast(ctx):
    title, body = str(ctx.body.get("title") or "").strip(), str(ctx.body.get("body") or "").strip()
    if not body:
        raise ApiError(400, "Write the text first")
    for u in ctx.store.users.values():
        ctx.store.table("notifications").append({"id": ctx.store.next_id("notification"), "user_id": u["id"],
                                                 "type": "broadcast", "actor_id": ctx.user["id"], "post_id": None,
                                                 "title": title, "text": body, "created_at": now_text()})
        u["unseen_notifications"] += 1
    return {}


# ---- overview --------------------------------------------------------------------------

@action("admin_overview", method="GET")
@_admin
def admin_overview(ctx):
    users, today = list(ctx.store.users.values()), now_text()[:10]
    paid = [p for p in ctx.store.table("payments") if p.get("status") == "paid"]
    sales = {k: {"kzt": sum(p.get("amount", 0) for p in paid if p.get("platform") == k),
                 "n": sum(1 for p in paid if p.get("platform") == k)} for k in ("ios", "android", "web")}
    return {"stats": {
        "users": len(users),
        "online": sum(1 for u in users if time.time() - u.get("last_seen", 0) < 300),
        "reg_today": sum(1 for u in users if u["created_at"][:10] == today),
        "tests_today": sum(u.get("tests_today", {}).get(today, 0) for u in users),
        "active_subs": sum(1 for u in users if access_of(u)["active"]),
        "support_open": sum(1 for t in ctx.store.table("support_threads") if t["status"] == "open"),
        "sales": sales,
        "sales_today": {k: sum(p.get("amount", 0) for p in paid if p.get("platform") == k and
                               str(p.get("created_at", ""))[:10] == today) for k in sales}}}


# ---- server-driven sections ------------------------------------------------------------

def _access_item(u):
    a = access_of(u)
    acts = [{"label": "Grant access", "op": "grant_access", "params": {"user_id": u["id"]},
             "input": {"key": "days", "hint": "Days", "numeric": True}}]
    if a["active"]:
        acts.append({"label": "Revoke", "op": "revoke_access", "params": {"user_id": u["id"]},
                     "danger": True, "confirm": True})
    pending = a["pending"]
    return {"key": None, "title": "@" + u["username"], "subtitle": "until " + a["until_label"] if a["active"] else "",
            "badges": [{"text": "active", "on": a["active"]}] + ([{"text": "pending", "on": False}] if pending else []),
            "lines": ["%s · %s" % (pending.get("plan"), pending.get("payer_name", ""))] if pending else [],
            "actions": acts}


@action("admin_panel", method="GET")
@_admin
def admin_panel(ctx):
    store, section, q = ctx.store, ctx.query.get("section"), (ctx.query.get("q") or "").lower()
    if section == "access":
        users = _find(store, q)
        return {"stats": [{"label": "active", "value": str(sum(1 for u in store.users.values() if access_of(u)["active"]))},
                          {"label": "pending", "value": str(sum(1 for u in store.users.values() if u["access"]["pending"]))}],
                "items": [_access_item(u) for u in users], "search": True}
    if section == "reports":
        rows = [r for r in store.table("reports") if r.get("target_type") == "question"]
        return {"stats": [{"label": "reports", "value": str(len(rows))}], "search": False,
                "items": [{"key": r["id"], "title": "#%s · %s" % (r["target_id"], r.get("reason", "")),
                           "subtitle": (store.users.get(r.get("reporter_id")) or {}).get("username", ""),
                           "badges": [{"text": r.get("status", ""), "on": r.get("status") == "pending"}],
                           "lines": [r.get("created_at", "")] + ([r["admin_reply"]] if r.get("admin_reply") else []),
                           "actions": [{"label": "Resolve", "op": "resolve_report", "params": {"id": r["id"]},
                                        "input": {"key": "reply", "hint": "Reply", "numeric": False}},
                                       {"label": "Reject", "op": "reject_report", "params": {"id": r["id"]},
                                        "danger": True, "confirm": True}]} for r in rows]}
    if section == "questions":
        qs = [x for x in store.questions if not q or q in str(x.get("question_ru", "")).lower()]
        return {"stats": [{"label": "questions", "value": str(len(store.questions))}], "search": True,
                "items": [{"key": None, "title": "#%s" % x["question_id"], "subtitle": str(x.get("question_ru", ""))[:120],
                           "badges": [], "lines": [],
                           "actions": [{"label": "Edit", "op": "edit_question", "params": {"id": x["question_id"]}}]}
                          for x in qs[:50]]}
    raise ApiError(404, "Unknown section")


@action("admin_op", method="POST")
@_admin
def admin_op(ctx):
    store, op = ctx.store, ctx.body.get("op")
    if op == "grant_access":
        days = ctx.int("value")
        if days <= 0:
            raise ApiError(400, "Enter a number of days")
        user = other_user(ctx)
        user["access"].update(until=now_text(days * 86400), plan=user["access"]["pending"] and
                              user["access"]["pending"].get("plan") or "admin", pending=None)
    elif op == "revoke_access":
        other_user(ctx)["access"].update(until=None, plan=None)
    elif op == "delete_reports":
        ids = set(ctx.body.get("ids") or [])
        store.table("reports")[:] = [r for r in store.table("reports") if r["id"] not in ids]
    elif op in ("resolve_report", "reject_report"):
        report = next((r for r in store.table("reports") if r["id"] == ctx.int("id")), None)
        if report is None:
            raise ApiError(404, "This report is gone")
        report.update(status="resolved" if op == "resolve_report" else "rejected",
                      admin_reply=str(ctx.body.get("value") or "").strip()[:500])
    elif op == "save_question":
        question = store.question(ctx.int("id"))
        if question is None:
            raise ApiError(404, "This question does not exist")
        fields = ctx.body.get("fields") or {}
        for key, _ in QUESTION_FIELDS:
            if key in fields:
                question[key] = str(fields[key])
    else:
        raise ApiError(400, "Unknown action")
    return {}


@action("admin_question", method="GET")
@_admin
def admin_question(ctx):
    question = ctx.store.question(ctx.int("id"))
    if question is None:
        raise ApiError(404, "This question does not exist")
    return {"fields": [{"key": k, "label": label, "value": question.get(k) or ""} for k, label in QUESTION_FIELDS]}


# ---- staff sections: coins, calibration, listings and schools, test accounts -----------

@action("admin_coins", method="GET")
@_admin
def admin_coins(ctx):
    return {"admins": [{"id": u["id"], "username": u["username"], "name": u.get("nickname"), "phone": "",
                        "balance": u.get("coins", 0)} for u in ctx.store.users.values() if u["is_admin"]]}


@action("admin_coins_set", method="POST")
@_admin
def admin_coins_set(ctx):
    user = other_user(ctx)
    if not user["is_admin"]:
        raise ApiError(403, "Only admin accounts can be changed")
    user["coins"] = max(0, ctx.int("balance"))
    return {}


@action("admin_calibration_status")
@action("admin_calibration", method="GET")
@_admin
def admin_calibration(ctx):
    store = ctx.store
    setting = store.table("calibration", dict)
    rows = [{"username": u["username"], "prev_points": c["prev_points"], "new_points": c.get("new_points", "")}
            for u in store.users.values() for c in [u.get("calibration")] if c]
    return {"ok": True, "fixed_day": setting.get("day", 0), "day": setting.get("day", 0),
            "active": sum(1 for r in rows if r["new_points"] == ""),
            "done": sum(1 for r in rows if r["new_points"] != ""), "list": rows}


@action("admin_calibration_set", method="POST")
@_admin
def admin_calibration_set(ctx):
    day = ctx.int("day")
    if not 0 <= day <= 28:
        raise ApiError(400, "Choose a day from 0 to 28")
    ctx.store.table("calibration", dict)["day"] = day
    return {"ok": True}


@action("admin_listings", method="GET")
@_admin
def admin_listings(ctx):
    # The panel's rows show "name"; a listing's is its title.
    return {"listings": [dict(listing, name=listing.get("title", "")) for listing in ctx.store.table("listings")]}


@action("admin_schools", method="GET")
@_admin
def admin_schools(ctx):
    return {"schools": [{k: v for k, v in school.items() if k != "password"} for school in ctx.store.table("schools")]}


@action("admin_delete", method="POST")
@_admin
def admin_delete(ctx):
    item_id = ctx.int("id")
    for name in ("listings", "schools"):
        ctx.store.table(name)[:] = [r for r in ctx.store.table(name) if r.get("id") != item_id]
    return {}


@action("admin_listing_set", method="POST")
@_admin
def admin_listing_set(ctx):
    item_id = ctx.int("id")
    for name in ("listings", "schools"):
        rows = ctx.store.table(name)
        for row in [r for r in rows if r.get("id") == item_id]:
            if ctx.body.get("delete"):
                rows.remove(row)
            else:
                row["status"] = "hidden" if row.get("status", "active") == "active" else "active"
    return {}


def _tests(store):
    return {"accounts": sorted(({"id": u["id"], "username": u["username"], "password": u.get("test_password", ""),
                                 "full_access": bool(u.get("full_access")), "is_test": True}
                                for u in store.users.values() if u.get("is_test")), key=lambda a: -a["id"])}


@action("admin_test_list", method="GET")
@_admin
def admin_test_list(ctx):
    return _tests(ctx.store)


@action("admin_test_create", method="POST")
@_admin
def admin_test_create(ctx):
    name = str(ctx.body.get("username") or "").strip()
    password = str(ctx.body.get("password") or "").strip() or secrets.token_urlsafe(8)
    check_new_account(ctx.store, name, password)
    user = ctx.store.create_user(name, password)
    user.update(is_test=True, test_password=password)
    _set_full_access(user, ctx.body.get("full_access"))
    tests = _tests(ctx.store)
    return dict(tests, account=tests["accounts"][0])


def _set_full_access(user, on):
    """Full access on a test account is the admin granting it access (for a year)."""
    user["full_access"] = bool(on)
    user["access"].update(until=now_text(365 * 86400) if on else None)


def _test_user(ctx):
    user = ctx.store.users.get(ctx.int("test_id", 0) or ctx.int("user_id"))
    if user is None or not user.get("is_test"):
        raise ApiError(404, "This test account does not exist")
    return user


@action("admin_test_update", method="POST")
@_admin
def admin_test_update(ctx):
    _set_full_access(_test_user(ctx), ctx.body.get("full_access"))
    return _tests(ctx.store)


@action("admin_test_set_password", method="POST")
@_admin
def admin_test_set_password(ctx):
    user, password = _test_user(ctx), str(ctx.body.get("new_password") or "")
    if len(password) < 6:
        raise ApiError(400, "Password must be at least 6 characters long")
    set_password(user, password)
    user["test_password"] = password
    return {}


@action("admin_test_delete", method="POST")
@_admin
def admin_test_delete(ctx):
    ctx.store.delete_user(_test_user(ctx)["id"])
    return _tests(ctx.store)


# ---- promo and news content (read by the launch ads and the home banners) --------------

@action("admin_content_list", method="GET")
@_admin
def admin_content_list(ctx):
    kind = ctx.query.get("kind")
    return {"items": sorted((c for c in ctx.store.table("content") if c["kind"] == kind), key=lambda c: c["position"])}


@action("admin_content_save", method="POST")
@_admin
def admin_content_save(ctx):
    body, kind = ctx.body, ctx.body.get("kind")
    if kind not in ("promo", "news"):
        raise ApiError(400, "Unknown kind")
    for key in ("media_url", "link_url"):
        url = str(body.get(key) or "")
        if url and not url.startswith(("http://", "https://", "/media/")):
            raise ApiError(400, "url")
    item = {k: str(body.get(k) or "") for k in CONTENT_FIELDS}
    if body.get("auto_tr"):
        for k in ("title", "body", "button"):
            item[k + "_ru"] = item[k + "_ru"] or item[k]
            item[k + "_en"] = item[k + "_en"] or item[k]
    item.update(kind=kind, position=ctx.int("position", 0), active=bool(body.get("active")))
    items, item_id = ctx.store.table("content"), ctx.int("id", 0)
    if item_id:
        old = next((c for c in items if c["id"] == item_id), None)
        if old is None:
            raise ApiError(404, "This item is gone")
        old.update(item)
    else:
        items.append(dict(item, id=ctx.store.next_id("content")))
    return {"message": "saved"}


def _content(ctx):
    item = next((c for c in ctx.store.table("content") if c["id"] == ctx.int("id")), None)
    if item is None:
        raise ApiError(404, "This item is gone")
    return item


@action("admin_content_toggle", method="POST")
@_admin
def admin_content_toggle(ctx):
    item = _content(ctx)
    item["active"] = not item["active"]
    return {}


@action("admin_content_delete", method="POST")
@_admin
def admin_content_delete(ctx):
    ctx.store.table("content").remove(_content(ctx))
    return {}
