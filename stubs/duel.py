"""Duels ("Test together"): invites, a random opponent, the duel itself, its voice signalling and
the bot quiz (contacts is chats.py's, friend_request feed.py's).

A room in store.table("duel_rooms", dict) (id -> room): {"id", "host", "guest" (None while a
random search waits), "random": bool, "status": "waiting"|"active"|"finished"|"declined"|
"cancelled"|"expired", "questions": [question ids], "picks": {uid: {index: {position, correct}}},
"left_by", "created": time.time(), "created_at", "signals": [{"id", "from", "kind", "payload"}]}.
"""
import random
import time

from core import FULL_COUNT, access_of, public_user
from server import ApiError, action, now_text

INVITE_SECONDS = 10
ICE_SERVERS = [{"urls": ["stun:stun.l.google.com:19302"]}]


# ---- friends ---------------------------------------------------------------------------
# store.table("friends", set): frozenset({a, b}) per pair of friends;
# store.table("friend_requests", set): (from_id, to_id) per pending request.

def friendship(store, a, b):
    if frozenset((a, b)) in store.table("friends", set):
        return "friends"
    requests = store.table("friend_requests", set)
    return "pending" if (a, b) in requests or (b, a) in requests else "none"


# ---- rooms -----------------------------------------------------------------------------

def rooms(store):
    return store.table("duel_rooms", dict)


def expire(room):
    if (room["status"] == "waiting" and not room["random"]
            and time.time() - room["created"] > INVITE_SECONDS):
        room["status"] = "expired"
    return room


def new_room(store, host, guest, is_random):
    count = min(FULL_COUNT, len(store.questions))
    room = {"id": store.next_id("duel_room"), "host": host, "guest": guest, "random": is_random,
            "status": "waiting", "questions": [q["question_id"] for q in random.sample(store.questions, count)],
            "picks": {host: {}}, "left_by": None, "created": time.time(), "created_at": now_text(),
            "signals": []}
    if guest:
        room["picks"][guest] = {}
    rooms(store)[room["id"]] = room
    return room


def my_room(ctx):
    room = rooms(ctx.store).get(ctx.int("room_id"))
    if room is None or ctx.user["id"] not in (room["host"], room["guest"]):
        raise ApiError(404, "This duel is over")
    return expire(room)


def question_json(q):
    return {k: v for k, v in q.items() if k != "category"}


def state(store, room, me, full=False):
    other = room["guest"] if me == room["host"] else room["host"]
    picks = lambda uid: {str(i): p for i, p in room["picks"].get(uid, {}).items()}
    out = {"room_id": room["id"], "status": room["status"], "total": len(room["questions"]),
           "left_by": room["left_by"], "host_id": room["host"],
           "opponent": public_user(store, store.users[other]) if other in store.users else None,
           "mine": picks(me), "theirs": picks(other)}
    if other in store.users:
        out["friendship"] = friendship(store, me, other)
    if full:
        out["questions"] = [question_json(store.question(i)) for i in room["questions"]]
    return out


def need_access(user):
    if not access_of(user)["active"]:
        raise ApiError(402, "Test together is open with a subscription")


# ---- duel actions ----------------------------------------------------------------------

@action("duel_invite", method="POST")
def duel_invite(ctx):
    store, me = ctx.store, ctx.user["id"]
    other = ctx.int("user_id")
    if friendship(store, me, other) != "friends":
        raise ApiError(403, "You can invite only your friends")
    need_access(ctx.user)
    return state(store, new_room(store, me, other, False), me)


@action("duel_invites", method="GET")
def duel_invites(ctx):
    store, me = ctx.store, ctx.user["id"]
    out = []
    for room in rooms(store).values():
        if room["guest"] == me and not room["random"] and expire(room)["status"] == "waiting":
            left = INVITE_SECONDS - int(time.time() - room["created"])
            out.append({"room_id": room["id"], "created_at": room["created_at"],
                        "host": public_user(store, store.users[room["host"]]), "expires_in": left})
    return {"invites": out}


@action("duel_accept", method="POST")
def duel_accept(ctx):
    room = my_room(ctx)
    if room["guest"] != ctx.user["id"] or room["status"] != "waiting":
        raise ApiError(410, "This invite is no longer open")
    need_access(ctx.user)
    room["status"] = "active"
    return state(ctx.store, room, ctx.user["id"], full=True)


@action("duel_decline", method="POST")
def duel_decline(ctx):
    room = my_room(ctx)
    if room["guest"] == ctx.user["id"] and room["status"] == "waiting":
        room["status"] = "declined"
    return {}


@action("duel_random", method="POST")
def duel_random(ctx):
    """Joins another player's waiting random search, or opens one for the caller."""
    store, me = ctx.store, ctx.user["id"]
    need_access(ctx.user)
    for room in rooms(store).values():
        if room["random"] and room["status"] == "waiting" and room["host"] != me:
            room["guest"], room["status"] = me, "active"
            room["picks"][me] = {}
            return state(store, room, me, full=True)
    return state(store, new_room(store, me, None, True), me)


@action("duel_state", method="GET")
def duel_state(ctx):
    return state(ctx.store, my_room(ctx), ctx.user["id"], full=ctx.query.get("full") == "1")


@action("duel_answer", method="POST")
def duel_answer(ctx):
    store, me = ctx.store, ctx.user["id"]
    room = my_room(ctx)
    index, position = ctx.int("q_index"), ctx.int("position")
    if room["status"] != "active":
        raise ApiError(409, "This duel is over")
    if not 0 <= index < len(room["questions"]):
        raise ApiError(400, "There is no such question")
    mine = room["picks"][me]
    if index not in mine:
        answers = store.question(room["questions"][index])["answers"]
        correct = any(a["position"] == position and a["is_correct"] for a in answers)
        mine[index] = {"position": position, "correct": correct}
    if all(len(p) == len(room["questions"]) for p in room["picks"].values()):
        room["status"] = "finished"
    return state(store, room, me)


@action("duel_leave", method="POST")
def duel_leave(ctx):
    room = my_room(ctx)
    if room["status"] in ("waiting", "active"):
        room["left_by"] = ctx.user["id"]
        room["status"] = "cancelled" if room["status"] == "waiting" else "finished"
    return {}


# ---- voice signalling ------------------------------------------------------------------

@action("duel_ice", method="GET")
def duel_ice(ctx):
    return {"ice_servers": ICE_SERVERS}


@action("duel_signal", method="POST")
def duel_signal(ctx):
    room = my_room(ctx)
    room["signals"].append({"id": ctx.store.next_id("duel_signal"), "from": ctx.user["id"],
                            "kind": str(ctx.body.get("kind") or ""),
                            "payload": str(ctx.body.get("payload") or "{}")})
    return {}


@action("duel_signals", method="GET")
def duel_signals(ctx):
    room, after = my_room(ctx), ctx.int("after", 0)
    return {"signals": [{"id": s["id"], "kind": s["kind"], "payload": s["payload"]}
                        for s in room["signals"] if s["id"] > after and s["from"] != ctx.user["id"]]}


# ---- bot duel --------------------------------------------------------------------------

@action("bot_quiz", method="GET")
def bot_quiz(ctx):
    count = max(0, min(ctx.int("count", 10), len(ctx.store.questions)))
    return {"questions": [question_json(q) for q in random.sample(ctx.store.questions, count)]}
