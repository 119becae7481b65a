"""Chats area. For now only send_message (direct messages between users).

A message record in store.messages: {"id", "sender_id", "receiver_id", "body",
"image_urls": [url], "media": [{"kind": "voice", "url", "duration_ms"}], "parent_id",
"created_at", "seen": bool}. message_json(store, msg) gives the shape the app reads.
"""
from server import ApiError, action, now_text, store_data_url

MAX_BODY = 4000
MAX_IMAGES = 10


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


@action("send_message", method="POST")
def send_message(ctx):
    store, me = ctx.store, ctx.user
    to = store.users.get(ctx.int("user_id"))
    if to is None:
        raise ApiError(404, "This user does not exist")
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
