"""Quiz area: tests, mistakes, categories, history, question reports, payments, password.

store.table("quiz_sessions", dict): user id -> the open test {"questions": [question ids],
"index", "answers": {"<index>": {"position", "correct"}}, "real"}.
store.table("quiz_results"): {"id", "user_id", "score", "total", "passed", "created_at",
"questions": [ids], "answers": {"<index>": {"position"}}}.
store.table("reports"): {"id", "reporter_id", "target_type", "target_id", "reason",
"status": "pending", "admin_reply": "", "created_at"}.
"""
from server import ApiError, action, check_password, now_text, set_password
from core import FULL_COUNT, MIN_PASSWORD, PRICES, access_of, add_points, clear_progress_hooks, dashboard, record_result

PASS_MISTAKES = 4          # a test passes with at most this many wrong answers (or 80%)
REAL_POINTS, PRACTICE_POINTS = 10, 2   # PP per right answer; a failed real test costs REAL_POINTS


def setup(store, settings):
    # Seed videos: a question may name /media/<file>; the stub serves a small file there.
    for q in store.questions:
        for key in ("media_question_url", "media_explanation_url"):
            name = (q.get(key) or "").rpartition("/media/")[2]
            if name and name not in store.media:
                store.media[name] = ("video/mp4", b"\0\0\0\x18ftypmp42" + bytes(16))


def question_json(q):
    return {k: v for k, v in q.items() if k != "category"}


def questions_json(store, ids):
    return [question_json(store.question(i)) for i in ids if store.question(i)]


def is_right(store, question_id, position):
    q = store.question(question_id)
    return bool(q) and any(a["position"] == position and a["is_correct"] for a in q["answers"])


# ---- the test --------------------------------------------------------------------------

@action("quiz", method="GET")
def quiz(ctx):
    store, user = ctx.store, ctx.user
    sessions = store.table("quiz_sessions", dict)
    session = sessions.get(user["id"])
    if ctx.query.get("restart") == "1" or session is None:
        access = access_of(user)
        real = ctx.query.get("real") == "1"
        if real and access["real_locked"]:
            raise ApiError(403, "The real test opens with full access")
        count = FULL_COUNT if real else access["practice_count"]
        # The seed's order, so that a run can be followed step by step.
        ids = [q["question_id"] for q in store.questions][:count]
        session = {"questions": ids, "index": 0, "answers": {}, "real": real}
        sessions[user["id"]] = session
    return {"questions": questions_json(store, session["questions"]), "index": session["index"],
            "answers": session["answers"], "real": session["real"]}


def open_session(ctx):
    session = ctx.store.table("quiz_sessions", dict).get(ctx.user["id"])
    if session is None:
        raise ApiError(409, "There is no open test. Start a new one")
    return session


@action("answer", method="POST")
def answer(ctx):
    store, user = ctx.store, ctx.user
    qid, position = ctx.int("question_id"), ctx.int("position")
    if store.question(qid) is None:
        raise ApiError(404, "This question is gone")
    correct = is_right(store, qid, position)
    if ctx.body.get("mode") == "mistakes":
        if correct:
            user["mistakes"].discard(qid)
        return {"correct": correct, "mistake_count": len(user["mistakes"])}
    session = open_session(ctx)
    index = ctx.int("index")
    if not 0 <= index < len(session["questions"]) or session["questions"][index] != qid:
        raise ApiError(400, "This question is not part of your test")
    session["answers"][str(index)] = {"position": position, "correct": correct}
    if not correct:
        user["mistakes"].add(qid)
    return {"correct": correct}


@action("progress", method="POST")
def progress(ctx):
    session = open_session(ctx)
    session["index"] = max(0, min(ctx.int("index"), len(session["questions"]) - 1))
    return {}


@action("finish", method="POST")
def finish(ctx):
    store, user = ctx.store, ctx.user
    session = open_session(ctx)
    answers = {k: {"position": v["position"]} for k, v in session["answers"].items()}
    for item in ctx.body.get("answers") or []:
        index = int(item.get("index", -1))
        if 0 <= index < len(session["questions"]):
            answers.setdefault(str(index), {"position": int(item.get("position", 0))})
    ids = session["questions"]
    score = sum(1 for k, v in answers.items() if is_right(store, ids[int(k)], v["position"]))
    total = len(ids)
    passed = total > 0 and (score >= total - PASS_MISTAKES or score >= 0.8 * total)
    store.table("quiz_results").append({
        "id": store.next_id("quiz_result"), "user_id": user["id"], "score": score, "total": total,
        "passed": passed, "created_at": now_text(), "questions": ids, "answers": answers})
    record_result(user, score, total, passed)
    if session["real"]:
        add_points(user, score * REAL_POINTS if passed else -REAL_POINTS)
    else:
        add_points(user, score * PRACTICE_POINTS)
    del store.table("quiz_sessions", dict)[user["id"]]
    return {"score": score, "total": total, "passed": passed}


@action("mistakes", method="GET")
def mistakes(ctx):
    return {"questions": questions_json(ctx.store, sorted(ctx.user["mistakes"]))}


# ---- categories ------------------------------------------------------------------------

@action("categories", method="GET")
def categories(ctx):
    out = []
    for c in ctx.store.categories:
        count = sum(1 for q in ctx.store.questions if q.get("category") == c["slug"])
        out.append({"slug": c["slug"], "count": count, "mandatory_tier": count,
                    "tiers": [t for t in (5, 10, 20) if t < count] + [count]})
    return {"categories": out}


@action("category_quiz", method="GET")
def category_quiz(ctx):
    slug, count = ctx.query.get("category"), ctx.int("count")
    pool = [q for q in ctx.store.questions if q.get("category") == slug]
    if not pool:
        raise ApiError(404, "This category has no questions yet")
    return {"questions": [question_json(q) for q in pool[:max(count, 1)]]}


# ---- history ---------------------------------------------------------------------------

def my_results(ctx):
    return [r for r in ctx.store.table("quiz_results") if r["user_id"] == ctx.user["id"]]


@action("quiz_history", method="GET")
def quiz_history(ctx):
    rows = sorted(my_results(ctx), key=lambda r: r["id"], reverse=True)
    return {"results": [{k: r[k] for k in ("id", "score", "total", "passed", "created_at")}
                        for r in rows]}


@action("quiz_result_detail", method="GET")
def quiz_result_detail(ctx):
    r = next((r for r in my_results(ctx) if r["id"] == ctx.int("id")), None)
    if r is None:
        raise ApiError(404, "This result is gone")
    return {"score": r["score"], "total": r["total"],
            "questions": questions_json(ctx.store, r["questions"]), "answers": r["answers"]}


@action("delete_quiz_results", method="POST")
def delete_quiz_results(ctx):
    ids = {int(i) for i in ctx.body.get("ids") or []}
    everything = ctx.body.get("all") is True
    results = ctx.store.table("quiz_results")
    results[:] = [r for r in results if r["user_id"] != ctx.user["id"]
                  or not (everything or r["id"] in ids)]
    return {}


def wipe_quiz_progress(store, user):
    """The user's results and open test go (core.py's clear_progress resets the stats and mistakes)."""
    results = store.table("quiz_results")
    results[:] = [r for r in results if r["user_id"] != user["id"]]
    store.table("quiz_sessions", dict).pop(user["id"], None)


# ---- reports, payment, password --------------------------------------------------------

@action("report_content", method="POST")
def report_content(ctx):
    kind, target = ctx.body.get("target_type"), ctx.int("target_id")
    if kind == "question" and ctx.store.question(target) is None:
        raise ApiError(404, "This question is gone")
    ctx.store.table("reports").append({
        "id": ctx.store.next_id("report"), "reporter_id": ctx.user["id"], "target_type": kind,
        "target_id": target, "reason": str(ctx.body.get("reason") or "").strip()[:500],
        "status": "pending", "admin_reply": "", "created_at": now_text()})
    return {}


@action("payment_submit", method="POST")
def payment_submit(ctx):
    plan = ctx.body.get("plan")
    payer = str(ctx.body.get("payer_name") or "").strip()
    if plan not in PRICES:
        raise ApiError(400, "Choose a weekly or monthly plan")
    if not 2 <= len(payer) <= 80:
        raise ApiError(400, "Enter the sender's name as it shows in Kaspi")
    # Only pending: the admin's grant opens the access after checking the transfer.
    ctx.user["access"]["pending"] = {"plan": plan, "amount": PRICES[plan], "payer_name": payer,
                                     "created_at": now_text()}
    return {"dashboard": dashboard(ctx.store, ctx.user)}


@action("change_password", method="POST")
def change_password(ctx):
    old = str(ctx.body.get("old_password") or "")
    new = str(ctx.body.get("new_password") or "")
    if not check_password(ctx.user, old):
        raise ApiError(400, "wrong_password")
    if len(new) < MIN_PASSWORD:
        raise ApiError(400, "password_length")
    if new == old:
        raise ApiError(400, "password_same")
    if new != str(ctx.body.get("new_password2") or ""):
        raise ApiError(400, "password_mismatch")
    set_password(ctx.user, new)
    return {}


clear_progress_hooks.append(wipe_quiz_progress)
