"""Feed area: posts, likes, saves, comments, reports, search, public profiles, friends, blocks
and notifications.

Tables other areas may read or write (store.table(name, factory)):
  "posts"          [{id, author_id, body, image_urls, created_at}]
  "comments"       [{id, post_id, author_id, parent_id, body, created_at}]
  "likes" / "saves" / "comment_likes"   set of (user_id, post_or_comment_id)
  "friends"        set of frozenset({uid_a, uid_b})        -> are_friends(), friends_of()
  "friend_requests" set of (from_uid, to_uid) still pending
  "blocks"         set of (blocker_uid, blocked_uid)        -> blocked_between()
  "notifications"  [{id, user_id, type, actor_id, post_id, text, title, created_at}] -> notify()
  "reports"        (written by quiz.py's report_content) [{id, reporter_id, target_type, target_id, reason, status, admin_reply, created_at}]
"""

from core import friends_of, premium_plan, public_user, rank_of
from server import ApiError, action, now_text, store_data_url

MAX_BODY = 4000
MAX_IMAGES = 10


# ---- helpers shared with other areas ---------------------------------------------------

def are_friends(store, a, b):
    return frozenset((a, b)) in store.table("friends", set)


def blocked_between(store, a, b):
    blocks = store.table("blocks", set)
    return (a, b) in blocks or (b, a) in blocks


def notify(store, user_id, type_, actor, post_id=None, text=None, title=None):
    """Add a notification for user_id (not for one's own acts) and count it as unseen."""
    target = store.users.get(user_id)
    if target is None or actor["id"] == user_id:
        return
    store.table("notifications").append({
        "id": store.next_id("notification"), "user_id": user_id, "type": type_,
        "actor_id": actor["id"], "post_id": post_id, "text": text, "title": title,
        "created_at": now_text()})
    target["unseen_notifications"] += 1


def make_friends(store, a, b):
    store.table("friends", set).add(frozenset((a, b)))
    store.table("friend_requests", set).difference_update({(a, b), (b, a)})


# ---- JSON shapes ------------------------------------------------------------------------

def find(rows, row_id):
    return next((r for r in rows if r["id"] == row_id), None)


def comment_json(store, c, me):
    likes = store.table("comment_likes", set)
    return {"id": c["id"], "body": c["body"], "created_at": c["created_at"],
            "author": public_user(store, store.users[c["author_id"]]), "parent_id": c["parent_id"],
            "likes_count": sum(1 for _, cid in likes if cid == c["id"]),
            "liked": (me["id"], c["id"]) in likes}


def post_json(store, p, me):
    likes, comments = store.table("likes", set), store.table("comments")
    own = [c for c in comments if c["post_id"] == p["id"] and c["author_id"] in store.users]
    return {"id": p["id"], "body": p["body"], "image_urls": p["image_urls"],
            "created_at": p["created_at"], "author": public_user(store, store.users[p["author_id"]]),
            "likes_count": sum(1 for _, pid in likes if pid == p["id"]),
            "comments_count": len(own), "liked": (me["id"], p["id"]) in likes,
            "saved": (me["id"], p["id"]) in store.table("saves", set),
            "top_comment": comment_json(store, own[-1], me) if own else None}


def visible_posts(ctx, keep=lambda p: True):
    store, me = ctx.store, ctx.user
    rows = [p for p in store.table("posts") if p["author_id"] in store.users
            and not blocked_between(store, me["id"], p["author_id"]) and keep(p)]
    return {"posts": [post_json(store, p, me) for p in reversed(rows)]}


def post_of(ctx, name="post_id"):
    post = find(ctx.store.table("posts"), ctx.int(name))
    if post is None or post["author_id"] not in ctx.store.users:
        raise ApiError(404, "This post was deleted")
    return post


def other_user(ctx):
    user = ctx.store.users.get(ctx.int("user_id"))
    if user is None:
        raise ApiError(404, "This user does not exist")
    return user


# ---- posts ------------------------------------------------------------------------------

@action("feed", method="GET")
def feed(ctx):
    if ctx.query.get("filter") == "friends":
        friends = friends_of(ctx.store, ctx.user["id"])
        return visible_posts(ctx, lambda p: p["author_id"] in friends)
    return visible_posts(ctx)


@action("saved_posts", method="GET")
def saved_posts(ctx):
    saves = ctx.store.table("saves", set)
    return visible_posts(ctx, lambda p: (ctx.user["id"], p["id"]) in saves)


@action("user_posts", method="GET")
def user_posts(ctx):
    uid = other_user(ctx)["id"]
    return visible_posts(ctx, lambda p: p["author_id"] == uid)


@action("get_post", method="GET")
def get_post(ctx):
    return {"post": post_json(ctx.store, post_of(ctx), ctx.user)}


@action("create_post", method="POST")
def create_post(ctx):
    body = str(ctx.body.get("body") or "").strip()
    images = [u for u in (ctx.body.get("images") or []) if u]
    if not body and not images:
        raise ApiError(400, "Write something or add a photo")
    if len(body) > MAX_BODY:
        raise ApiError(400, "The post is too long")
    if len(images) > MAX_IMAGES:
        raise ApiError(400, "Too many photos in one post")
    post = {"id": ctx.store.next_id("post"), "author_id": ctx.user["id"], "body": body,
            "image_urls": [store_data_url(u) for u in images], "created_at": now_text()}
    ctx.store.table("posts").append(post)
    return {"post": post_json(ctx.store, post, ctx.user)}


@action("delete_post", method="POST")
def delete_post(ctx):
    store, post = ctx.store, post_of(ctx)
    if post["author_id"] != ctx.user["id"] and not ctx.user["is_admin"]:
        raise ApiError(403, "Only the author can delete this post")
    store.table("posts").remove(post)
    gone = {c["id"] for c in store.table("comments") if c["post_id"] == post["id"]}
    store.table("comments")[:] = [c for c in store.table("comments") if c["id"] not in gone]
    for name, ids in (("likes", {post["id"]}), ("saves", {post["id"]}), ("comment_likes", gone)):
        store.table(name, set).difference_update({k for k in store.table(name, set) if k[1] in ids})
    return {}


@action("toggle_like", method="POST")
def toggle_like(ctx):
    store, me, post = ctx.store, ctx.user, post_of(ctx)
    likes, key = store.table("likes", set), (ctx.user["id"], post["id"])
    if key in likes:
        likes.discard(key)
    else:
        likes.add(key)
        # One like notification a post: the newest liker, with the number of the others.
        rows = store.table("notifications")
        rows[:] = [n for n in rows if not (n["type"] == "post_like" and n["post_id"] == post["id"])]
        others = sum(1 for uid, pid in likes if pid == post["id"] and uid not in (me["id"], post["author_id"]))
        notify(store, post["author_id"], "post_like", me, post["id"], str(others))
    data = post_json(store, post, me)
    return {"liked": data["liked"], "likes_count": data["likes_count"]}


@action("toggle_save", method="POST")
def toggle_save(ctx):
    saves, key = ctx.store.table("saves", set), (ctx.user["id"], post_of(ctx)["id"])
    saves.symmetric_difference_update({key})
    return {"saved": key in saves}


# ---- comments ---------------------------------------------------------------------------

@action("comments", method="GET")
def comments(ctx):
    store, post = ctx.store, post_of(ctx)
    rows = [c for c in store.table("comments") if c["post_id"] == post["id"] and c["author_id"] in store.users]
    return {"comments": [comment_json(store, c, ctx.user) for c in rows]}


@action("add_comment", method="POST")
def add_comment(ctx):
    store, me, post = ctx.store, ctx.user, post_of(ctx)
    body = str(ctx.body.get("body") or "").strip()
    if not body:
        raise ApiError(400, "Write a comment first")
    if len(body) > MAX_BODY:
        raise ApiError(400, "The comment is too long")
    parent = None
    if ctx.body.get("parent_id") is not None:
        parent = find(store.table("comments"), ctx.int("parent_id"))
        if parent is None or parent["post_id"] != post["id"]:
            raise ApiError(404, "The comment you reply to was deleted")
    comment = {"id": store.next_id("comment"), "post_id": post["id"], "author_id": me["id"],
               "parent_id": parent["id"] if parent else None, "body": body, "created_at": now_text()}
    store.table("comments").append(comment)
    if parent:
        notify(store, parent["author_id"], "comment_reply", me, post["id"])
    if not parent or parent["author_id"] != post["author_id"]:
        notify(store, post["author_id"], "comment", me, post["id"])
    return {"comment": comment_json(store, comment, me)}


@action("toggle_comment_like", method="POST")
def toggle_comment_like(ctx):
    comment = find(ctx.store.table("comments"), ctx.int("comment_id"))
    if comment is None:
        raise ApiError(404, "This comment was deleted")
    likes, key = ctx.store.table("comment_likes", set), (ctx.user["id"], comment["id"])
    likes.symmetric_difference_update({key})
    return {"liked": key in likes, "likes_count": sum(1 for _, cid in likes if cid == comment["id"])}


@action("delete_comment", method="POST")
def delete_comment(ctx):
    store, me = ctx.store, ctx.user
    rows = store.table("comments")
    comment = find(rows, ctx.int("comment_id"))
    if comment is None:
        raise ApiError(404, "This comment was deleted")
    post = find(store.table("posts"), comment["post_id"])
    if me["id"] not in (comment["author_id"], post and post["author_id"]) and not me["is_admin"]:
        raise ApiError(403, "Only the author can delete this comment")
    gone, grew = {comment["id"]}, True
    while grew:   # the replies go with it, and theirs
        more = {c["id"] for c in rows if c["parent_id"] in gone} - gone
        gone, grew = gone | more, bool(more)
    rows[:] = [c for c in rows if c["id"] not in gone]
    likes = store.table("comment_likes", set)
    likes.difference_update({k for k in likes if k[1] in gone})
    return {}


# ---- people -----------------------------------------------------------------------------

@action("search_social", method="GET")
def search_social(ctx):
    q = str(ctx.query.get("query") or "").strip().lower()
    if not q:
        return {"users": []}
    found = [u for u in ctx.store.users.values() if u["id"] != ctx.user["id"]
             and not blocked_between(ctx.store, ctx.user["id"], u["id"])
             and (q in u["username"].lower() or q in (u.get("nickname") or "").lower())]
    return {"users": [public_user(ctx.store, u) for u in found[:50]]}


@action("public_profile", method="GET")
def public_profile(ctx):
    store, me, user = ctx.store, ctx.user, other_user(ctx)
    s, pub = user["stats"], public_user(store, user)
    posts = [p["id"] for p in store.table("posts") if p["author_id"] == user["id"]]
    pub.update({
        "bio": user.get("bio") or "", "friends_count": len(friends_of(store, user["id"])),
        "likes_count": sum(1 for _, pid in store.table("likes", set) if pid in posts),
        "attempts": s["attempts"], "last_pp_delta": s["last_pp_delta"], "rank": rank_of(store, user),
        "is_friend": None if user["id"] == me["id"] else are_friends(store, me["id"], user["id"]),
        "premium_plan": premium_plan(user), "rating_hidden": bool(user.get("rating_hidden"))})
    return {"profile": pub}


@action("friend_request", method="POST")
def friend_request(ctx):
    store, me, user = ctx.store, ctx.user, other_user(ctx)
    if user["id"] == me["id"]:
        raise ApiError(400, "You cannot add yourself")
    if blocked_between(store, me["id"], user["id"]):
        raise ApiError(403, "You cannot add this user")
    requests = store.table("friend_requests", set)
    if are_friends(store, me["id"], user["id"]):
        return {"status": "friends"}
    if (user["id"], me["id"]) in requests:
        make_friends(store, me["id"], user["id"])
        store.table("notifications")[:] = [
            n for n in store.table("notifications") if not (n["type"] == "friend_request"
            and n["user_id"] == me["id"] and n["actor_id"] == user["id"])]
        return {"status": "friends"}
    if (me["id"], user["id"]) in requests:
        raise ApiError(409, "Запрос уже отправлен")   # the app then tries to accept theirs
    requests.add((me["id"], user["id"]))
    notify(store, user["id"], "friend_request", me)
    return {"status": "pending"}


@action("block_user", method="POST")
def block_user(ctx):
    me, user = ctx.user, other_user(ctx)
    if user["id"] == me["id"]:
        raise ApiError(400, "You cannot block yourself")
    ctx.store.table("blocks", set).add((me["id"], user["id"]))
    ctx.store.table("friends", set).discard(frozenset((me["id"], user["id"])))
    ctx.store.table("friend_requests", set).difference_update({(me["id"], user["id"]), (user["id"], me["id"])})
    return {}


@action("unblock_user", method="POST")
def unblock_user(ctx):
    ctx.store.table("blocks", set).discard((ctx.user["id"], ctx.int("user_id")))
    return {}


# ---- notifications ----------------------------------------------------------------------

@action("notifications", method="GET")
def notifications(ctx):
    store, me = ctx.store, ctx.user
    rows = [n for n in store.table("notifications") if n["user_id"] == me["id"] and n["actor_id"] in store.users]
    return {"notifications": [
        {"id": str(n["id"]), "type": n["type"], "post_id": n["post_id"], "created_at": n["created_at"],
         "actor": public_user(store, store.users[n["actor_id"]]), "text": n["text"], "title": n["title"]}
        for n in reversed(rows)]}


@action("delete_notification", method="POST")
def delete_notification(ctx):
    nid, me = str(ctx.param("id") or ""), ctx.user["id"]
    rows = ctx.store.table("notifications")
    rows[:] = [n for n in rows if not (n["user_id"] == me and str(n["id"]) == nid)]
    return {}


@action("clear_notifications", method="POST")
def clear_notifications(ctx):
    rows = ctx.store.table("notifications")
    rows[:] = [n for n in rows if n["user_id"] != ctx.user["id"]]
    ctx.user["unseen_notifications"] = 0
    return {}
