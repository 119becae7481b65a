"""Chats area: direct messages, friends, rooms, news, the AI chat and the call signalling.

A message record in store.messages: {"id", "sender_id", "receiver_id", "body",
"image_urls": [url], "media": [{"kind": "voice", "url", "duration_ms"}], "parent_id",
"created_at", "seen": bool}. message_json(store, msg) gives the shape the app reads.

Tables: friends and requests are feed.py's (friend_request is there), "hidden_chats" {(uid, kind, id): last message id when hidden},
"rooms" [{..., "members": set, "read": {uid: message id}}], "room_messages", "news",
"ai_history" {uid: [{"role", "content"}]}. Calls: see core.call_poll for the record shape.
"""
import re
import time

from server import ApiError, action, new_user_hooks, now_text, store, store_data_url
from core import friends_of, public_user
from feed import are_friends, make_friends, other_user

MAX_BODY = 4000
MAX_IMAGES = 10
GENERAL_ROOM = {"id": 1, "name": "ПДД чат", "type": "group", "owner_id": 0, "avatar_url": None,
                "visibility": "public", "slug": "pdd", "members": set(), "read": {}}
store.table("rooms").append(GENERAL_ROOM)
# Every new account is a member of the general room (the app has no room discovery).
new_user_hooks.append(lambda user: GENERAL_ROOM["members"].add(user["id"]))


def media_url(value):
    """A data URL is stored and becomes /media/<name>; any other URL is kept as it is."""
    value = str(value or "")
    return store_data_url(value) if value.startswith("data:") else value


def message_json(store, msg):
    parent = next((m for m in store.messages if m["id"] == msg["parent_id"]), None)
    out = {k: v for k, v in msg.items() if k != "seen"}
    out["parent_body"] = parent["body"] if parent else None
    out["parent_sender_id"] = parent["sender_id"] if parent else None
    return out


# ---- friends ---------------------------------------------------------------------------

@action("contacts", method="GET")
def contacts(ctx):
    store, me = ctx.store, ctx.user["id"]
    requests = {a for a, b in store.table("friend_requests", set) if b == me}
    users = lambda ids: [public_user(store, store.users[i]) for i in sorted(ids) if i in store.users]
    return {"friends": users(friends_of(store, me)), "requests": users(requests)}


@action("respond_friend", method="POST")
def respond_friend(ctx):
    store, me, other = ctx.store, ctx.user["id"], other_user(ctx)["id"]
    requests = store.table("friend_requests", set)
    if (other, me) not in requests:
        raise ApiError(404, "This friend request is gone")
    if ctx.body.get("accept"):
        make_friends(store, me, other)
    else:
        requests.discard((other, me))
    store.table("notifications")[:] = [n for n in store.table("notifications") if not (
        n["type"] == "friend_request" and n["user_id"] == me and n["actor_id"] == other)]
    return {}


# ---- direct messages -------------------------------------------------------------------

def thread(store, a, b):
    return [m for m in store.messages if {m["sender_id"], m["receiver_id"]} == {a, b}]


@action("chat_list", method="GET")
def chat_list(ctx):
    store, me = ctx.store, ctx.user["id"]
    hidden = store.table("hidden_chats", dict)
    items = []
    peers = {m["receiver_id"] if m["sender_id"] == me else m["sender_id"]
             for m in store.messages if me in (m["sender_id"], m["receiver_id"])}
    for peer in peers:
        user, msgs = store.users.get(peer), thread(store, me, peer)
        # Incoming messages from a non-friend I never answered are message requests instead.
        if user is None or (not are_friends(store, me, peer)
                            and not any(m["sender_id"] == me for m in msgs)):
            continue
        if msgs[-1]["id"] <= hidden.get((me, "user", peer), 0):
            continue
        items.append({"kind": "user", "id": peer, "title": user.get("nickname") or user["username"],
                      "avatar_url": user.get("avatar_url"), "last_at": msgs[-1]["created_at"],
                      "unread_count": sum(1 for m in msgs if m["receiver_id"] == me and not m["seen"]),
                      "user": public_user(store, user), "room": None, "_order": msgs[-1]["id"]})
    for room in store.table("rooms"):
        msgs = [m for m in store.table("room_messages") if m["room_id"] == room["id"]]
        last = msgs[-1]["id"] if msgs else 0
        key = (me, "room", room["id"])
        if me not in room["members"] or (key in hidden and last <= hidden[key]):
            continue
        items.append({"kind": "room", "id": room["id"], "title": room["name"],
                      "avatar_url": room["avatar_url"],
                      "last_at": msgs[-1]["created_at"] if msgs else "",
                      "unread_count": sum(1 for m in msgs if m["id"] > room["read"].get(me, 0)),
                      "user": None, "room": room_json(room), "_order": last})
    items.sort(key=lambda i: (i["last_at"], i["_order"]), reverse=True)
    for i in items:
        del i["_order"]
    return {"items": items}


@action("hide_chat", method="POST")
def hide_chat(ctx):
    store, me = ctx.store, ctx.user["id"]
    kind, cid = ctx.body.get("kind"), ctx.int("id")
    if kind == "user":
        last = max([m["id"] for m in thread(store, me, cid)], default=0)
    elif kind == "room":
        last = max([m["id"] for m in store.table("room_messages") if m["room_id"] == cid], default=0)
    else:
        raise ApiError(400, "Unknown kind of chat")
    store.table("hidden_chats", dict)[(me, kind, cid)] = last
    return {}


@action("message_requests", method="GET")
def message_requests(ctx):
    store, me = ctx.store, ctx.user["id"]
    out = {}
    for m in store.messages:
        peer = m["sender_id"]
        if m["receiver_id"] == me and peer not in out and not are_friends(store, me, peer) \
                and not any(x["sender_id"] == me for x in thread(store, me, peer)):
            msgs = [x for x in thread(store, me, peer)]
            user = store.users.get(peer)
            if user:
                out[peer] = {"user": public_user(store, user), "body": msgs[-1]["body"],
                             "last_at": msgs[-1]["created_at"],
                             "unread_count": sum(1 for x in msgs if not x["seen"])}
    return {"requests": sorted(out.values(), key=lambda r: r["last_at"], reverse=True)}


@action("conversation", method="GET")
def conversation(ctx):
    store, me, other = ctx.store, ctx.user, other_user(ctx)
    msgs = thread(store, me["id"], other["id"])
    unread = [m for m in msgs if m["receiver_id"] == me["id"] and not m["seen"]]
    for m in unread:
        m["seen"] = True
    me["unseen_chats"] = max(0, me["unseen_chats"] - len(unread))
    return {"messages": [message_json(store, m) for m in msgs],
            "is_friend": are_friends(store, me["id"], other["id"]),
            "other_online": public_user(store, other)["online"]}


@action("send_message", method="POST")
def send_message(ctx):
    store, me = ctx.store, ctx.user
    to = other_user(ctx)
    if to["id"] == me["id"]:
        raise ApiError(400, "You cannot send a message to yourself")
    body = str(ctx.body.get("body") or "").strip()
    images = [u for u in (ctx.body.get("images") or []) if u]
    voice = ctx.body.get("voice")
    if not body and not images and not voice:
        raise ApiError(400, "The message is empty")
    if len(body) > MAX_BODY:
        raise ApiError(400, "The message is too long")
    if len(images) > MAX_IMAGES:
        raise ApiError(400, "Too many pictures in one message")
    parent_id = ctx.int("parent_id", 0) or None
    if parent_id:
        parent = next((m for m in store.messages if m["id"] == parent_id), None)
        if parent is None or {parent["sender_id"], parent["receiver_id"]} != {me["id"], to["id"]}:
            raise ApiError(404, "The message you reply to is gone")
    media = []
    if voice:
        media.append({"kind": "voice", "url": media_url(voice),
                      "duration_ms": ctx.int("voice_duration_ms", 0)})
    msg = {
        "id": store.next_id("message"), "sender_id": me["id"], "receiver_id": to["id"],
        "body": body, "image_urls": [media_url(u) for u in images], "media": media,
        "parent_id": parent_id, "created_at": now_text(), "seen": False,
    }
    store.messages.append(msg)
    to["unseen_chats"] += 1
    return {"message": message_json(store, msg)}


@action("delete_message", method="POST")
def delete_message(ctx):
    msg = next((m for m in ctx.store.messages if m["id"] == ctx.int("message_id")), None)
    if msg is None:
        raise ApiError(404, "This message is already gone")
    if msg["sender_id"] != ctx.user["id"]:
        raise ApiError(403, "You can delete only your own messages")
    ctx.store.messages.remove(msg)
    return {}


# ---- rooms and news --------------------------------------------------------------------

def room_json(room):
    out = {k: v for k, v in room.items() if k not in ("members", "read")}
    out["members_count"] = len(room["members"])
    return out


def post_json(store, post):
    author = store.users.get(post["author_id"])
    return {"id": post["id"], "body": post["body"], "image_urls": post["image_urls"],
            "media": post["media"], "created_at": post["created_at"],
            "author": public_user(store, author) if author else {"id": 0, "username": "—"}}


def find_room(ctx):
    room = next((r for r in ctx.store.table("rooms") if r["id"] == ctx.int("room_id")), None)
    if room is None:
        raise ApiError(404, "This room does not exist")
    return room


def can_post(room, uid):
    return room["owner_id"] == uid or (uid in room["members"] and room["type"] == "group")


@action("room_messages", method="GET")
def room_messages(ctx):
    room, me = find_room(ctx), ctx.user["id"]
    msgs = [m for m in ctx.store.table("room_messages") if m["room_id"] == room["id"]]
    if msgs and me in room["members"]:
        room["read"][me] = msgs[-1]["id"]
    return {"messages": [post_json(ctx.store, m) for m in msgs], "can_post": can_post(room, me)}


@action("send_room_message", method="POST")
def send_room_message(ctx):
    room, me = find_room(ctx), ctx.user["id"]
    body = str(ctx.body.get("body") or "").strip()
    if not can_post(room, me):
        raise ApiError(403, "Only members can write in this room")
    if not body:
        raise ApiError(400, "The message is empty")
    ctx.store.table("room_messages").append({
        "id": ctx.store.next_id("room_message"), "room_id": room["id"], "author_id": me,
        "body": body[:MAX_BODY], "image_urls": [], "media": [], "created_at": now_text()})
    return {}


@action("join_room", method="POST")
def join_room(ctx):
    find_room(ctx)["members"].add(ctx.user["id"])
    return {}


def is_staff(user):
    return user["is_admin"] or user["is_support"]


@action("news", method="GET")
def news(ctx):
    return {"messages": [post_json(ctx.store, p) for p in ctx.store.table("news")],
            "can_post": is_staff(ctx.user)}


@action("send_news", method="POST")
def send_news(ctx):
    if not is_staff(ctx.user):
        raise ApiError(403, "Only the team can post news")
    body = str(ctx.body.get("body") or "").strip()
    images = [media_url(u) for u in (ctx.body.get("images") or []) if u]
    media = []
    if ctx.body.get("video"):
        media.append({"kind": "video", "url": media_url(ctx.body["video"])})
    if ctx.body.get("file"):
        media.append({"kind": "file", "url": media_url(ctx.body["file"]),
                      "name": ctx.body.get("file_name") or "file"})
    if not body and not images and not media:
        raise ApiError(400, "The post is empty")
    ctx.store.table("news").append({
        "id": ctx.store.next_id("news"), "author_id": ctx.user["id"], "body": body[:MAX_BODY],
        "image_urls": images, "media": media, "created_at": now_text()})
    return {}


# ---- AI chat ---------------------------------------------------------------------------
# The assistant answers from the seeded question bank: the question named by question_id, or
# the bank question sharing most words with what was asked, in the language it was asked in.

def language_of(text):
    if re.search("[әіңғүұқөһӘІҢҒҮҰҚӨҺ]", text):
        return "kz"
    return "ru" if re.search("[а-яА-ЯёЁ]", text) else "en"


def words(text):
    return {w for w in re.findall(r"\w+", text.lower()) if len(w) > 2}


def bank_text(q):
    return " ".join(q["question_" + l] + " " + q["explanation_" + l] + " " + " ".join(
        a["answer_" + l] for a in q["answers"]) for l in ("kz", "ru", "en"))


LABELS = {"kz": ("Дұрыс жауап", "Неге", "Сұрақ банкінде бұл туралы сұрақ таппадым"),
          "ru": ("Правильный ответ", "Почему", "В базе вопросов нет вопроса об этом"),
          "en": ("Correct answer", "Why", "I found no question in the bank about this")}


def ai_reply(store, question, question_id):
    lang = language_of(question)
    q = store.question(question_id) if question_id else None
    if q is None:
        asked = words(question)
        score, q = max(((len(asked & words(bank_text(c))), c) for c in store.questions),
                       key=lambda p: p[0], default=(0, None))
        if not score:
            return "%s: «%s»." % (LABELS[lang][2], question)
    right = next((a["answer_" + lang] for a in q["answers"] if a["is_correct"]), "")
    return "**%s**\n\n**%s:** %s\n\n**%s?** %s" % (
        q["question_" + lang], LABELS[lang][0], right, LABELS[lang][1], q["explanation_" + lang])


@action("ai_history", method="GET")
def ai_history(ctx):
    return {"messages": ctx.store.table("ai_history", dict).get(ctx.user["id"], [])}


@action("ai_send", method="POST")
def ai_send(ctx):
    question = str(ctx.body.get("question") or "").strip()
    if not question:
        raise ApiError(400, "Write a question first")
    reply = ai_reply(ctx.store, question, ctx.int("question_id", 0))
    ctx.store.table("ai_history", dict).setdefault(ctx.user["id"], []).extend(
        [{"role": "user", "content": question}, {"role": "assistant", "content": reply}])
    return {"reply": reply}


@action("ai_clear", method="POST")
def ai_clear(ctx):
    ctx.store.table("ai_history", dict).pop(ctx.user["id"], None)
    return {}


# ---- calls (polling is core.call_poll) -------------------------------------------------

def my_call(ctx):
    call = next((c for c in ctx.store.calls if c["id"] == ctx.int("call_id")), None)
    if call is None or ctx.user["id"] not in (call["caller"], call["callee"]):
        raise ApiError(404, "This call is over")
    return call


def in_call(store, uid):
    return any(c["status"] in ("ringing", "active") and uid in (c["caller"], c["callee"])
               for c in store.calls)


@action("call_start", method="POST")
def call_start(ctx):
    store, me, to = ctx.store, ctx.user["id"], other_user(ctx)["id"]
    if to == me:
        raise ApiError(400, "You cannot call yourself")
    if in_call(store, to) or in_call(store, me):
        raise ApiError(409, "The line is busy")
    call = {"id": store.next_id("call"), "caller": me, "callee": to, "status": "ringing",
            "reason": None, "started": time.time(), "signals": []}
    store.calls.append(call)
    return {"call_id": call["id"], "ice_servers": []}


@action("call_answer", method="POST")
def call_answer(ctx):
    call = my_call(ctx)
    if call["callee"] != ctx.user["id"] or call["status"] != "ringing":
        raise ApiError(409, "This call is over")
    call["status"] = "active"
    return {"ice_servers": []}


@action("call_signal", method="POST")
def call_signal(ctx):
    call = my_call(ctx)
    if call["status"] not in ("ringing", "active"):
        raise ApiError(409, "This call is over")
    call["signals"].append({"id": ctx.store.next_id("signal"), "from": ctx.user["id"],
                            "kind": str(ctx.body.get("kind")), "payload": str(ctx.body.get("payload"))})
    return {}


@action("call_end", method="POST")
def call_end(ctx):
    call, me = my_call(ctx), ctx.user["id"]
    if call["status"] == "ringing":
        call["status"], call["reason"] = (("missed", "cancelled") if me == call["caller"]
                                          else ("declined", "declined"))
    elif call["status"] == "active":
        call["status"] = "ended"
    return {}
