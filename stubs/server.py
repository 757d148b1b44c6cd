#!/usr/bin/env python3
"""Stand-in for the outside services of the CYBER3 / VPNZONE desktop program.

It is NOT the real service: one small HTTP server on 127.0.0.1, Python 3 standard library only,
state in memory (lost on exit), seed data read from the plain files next to it. Point the program
at it with -Dc3.server=http://127.0.0.1:PORT.

    python3 stubs/server.py PORT [-v]        (-v: log every request on stderr)

It serves what the program calls: the VPN control plane, the account API, the threat edge
(manifest / sealed bundle / prefix lookup, breach, explain, report, upload probe), the SOC edge and
local sensor, the update feed, the speed-test file and the password range API. Answers are
computed from the request and the seed data.

Stand-in parts:
  * Sign-in by email code: no mail is sent; the code is printed on this console (stdout) as
        [stub] emailed code for <email> (<purpose>): <6 digits>
  * Billing: checkout gives a page that takes no payment; every plan stays unpaid (free tier,
    300 MiB/day). Only the test-only control path POST /test/paid may mark a user or email paid.
  * /v1/explain composes its text from the tags it gets (stand-in for the AI).
  * Node addresses are loopback (127.0.0.x); nothing here reaches outside this machine.
Test-only control paths (a test's own calls; the program never calls them): POST /test/paid,
POST /test/usage, POST /test/tamper-bundle, POST /test/soc/command, GET /test/soc/events,
GET /test/reports.

Threat bundle: nonce(16) | ciphertext | tag(32); tag = HMAC-SHA256(key, "mac" | nonce | ciphertext);
ciphertext = text XOR HMAC-SHA256(key, "enc" | nonce | block index, 4 bytes big-endian) per 32-byte
block; key = base64 `bundle_key` of the manifest. Text: lines TYPE<TAB>value (stubs/indicators.txt
without its lookup-only lines). Lookup: SHA-256 hex of "TYPE:value"; /v1/lookup?p=<4 hex> lists the
full hashes with that prefix, lookup-only lines included.
"""
import base64
import contextlib
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
VERBOSE = "-v" in sys.argv[2:]


def seed_json(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def seed_lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [l.rstrip("\r\n") for l in f if l.strip() and not l.startswith("#")]


def sha256_hex(b):
    return hashlib.sha256(b).hexdigest()


def say(msg):
    print("[stub] " + msg, flush=True)


EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$")
SEV_ORDER = ["HIGH", "MEDIUM", "LOW", "INFO"]
FREE_CAP = 300 * 1024 * 1024
SPEED_FILE_SIZE = 100 * 1024 * 1024


# ── Threat edge data ───────────────────────────────────────────────────────────
def seal(key, plain):
    nonce = secrets.token_bytes(16)
    stream = b"".join(hmac.new(key, b"enc" + nonce + i.to_bytes(4, "big"), "sha256").digest()
                      for i in range((len(plain) + 31) // 32))
    ct = bytes(a ^ b for a, b in zip(plain, stream))
    return nonce + ct + hmac.new(key, b"mac" + nonce + ct, "sha256").digest()


INDICATORS = [l.split("\t") for l in seed_lines("indicators.txt")]
BUNDLED = [(r[0], r[1]) for r in INDICATORS if len(r) < 3 or r[2] != "lookup-only"]
PLAIN = "".join("%s\t%s\n" % r for r in BUNDLED).encode("utf-8")
BUNDLE_KEY = secrets.token_bytes(32)
BUNDLE = seal(BUNDLE_KEY, PLAIN)
MANIFEST = {"version": time.strftime("%Y.%m.%d", time.gmtime()) + "-" + sha256_hex(PLAIN)[:8],
            "count": len(BUNDLED), "bundle_sha256": sha256_hex(BUNDLE),
            "bundle_key": base64.b64encode(BUNDLE_KEY).decode()}
LOOKUP = sorted(sha256_hex(("%s:%s" % (r[0], r[1])).encode("utf-8")) for r in INDICATORS)

BREACHES = seed_json("breaches.json")["breaches"]
PASSWORDS = {}
for line in seed_lines("passwords.txt"):
    pw, _, n = line.partition("\t")
    PASSWORDS[hashlib.sha1(pw.encode("utf-8")).hexdigest().upper()] = int(n or 1)
NODES = seed_json("nodes.json")["nodes"]
SOC_ORGS = {o["code"].upper(): o["org"] for o in seed_json("soc_orgs.json")["orgs"]}
RELEASES = seed_json("releases.json")["releases"]

EXPLAIN = {
    "ro": {"intro": "Am analizat „{i}”.",
           "known_threat": "Apare în baza de amenințări: a fost raportat pentru fraudă sau malware.",
           "urgency": "Mesajul te grăbește ca să nu ai timp să verifici — semn tipic de înșelătorie.",
           "payment_request": "Cere bani sau date de plată; o instituție reală nu cere asta printr-un mesaj.",
           "risky_tld": "Extensia „.{x}” apare des în campanii de phishing.",
           "other": "Semn suspect: {x}.",
           "none": "Nu am găsit semne de risc.",
           "advice": "Nu da click, nu trimite date și nu suna înapoi; șterge mesajul."},
    "en": {"intro": "I looked at \"{i}\".",
           "known_threat": "It is in the threat database: it was reported for fraud or malware.",
           "urgency": "The message rushes you so you have no time to check — a typical scam sign.",
           "payment_request": "It asks for money or payment details; a real institution does not ask that in a message.",
           "risky_tld": "The \".{x}\" ending is common in phishing campaigns.",
           "other": "Suspicious sign: {x}.",
           "none": "I found no sign of risk.",
           "advice": "Don't click, don't send data and don't call back; delete the message."},
}

# ── In-memory state ────────────────────────────────────────────────────────────
S = {
    "tamper": False,
    "codes": {},        # (purpose, email) -> {"code", "exp", "tries"}
    "requests": {},     # email -> [times of /v1/auth/request]
    "accounts": {},     # email -> {"id", "sync", "devices": {uid: {...}}, "scans": [...]}
    "keys": {},         # c3k_ key -> email
    "vpn_link": {},     # VPN user_id -> email (c3key or subscription sign-in)
    "paid_uid": {},     # user_id -> tier   (set only by /test/paid)
    "paid_email": {},   # email -> tier     (set only by /test/paid)
    "usage": {},        # (user_id, UTC day) -> bytes
    "tunnels": {},      # user_id -> node name
    "client_ips": {},   # user_id -> tunnel address index
    "checkouts": {},    # session -> {user_id, tier, period}
    "reports": [],
    "soc_tokens": {},   # token -> {"device_id", "org", "os"}
    "soc_queue": {},    # device_id -> [cmd]
    "soc_events": [],
}


class Bad(Exception):
    def __init__(self, code, obj):
        super().__init__(obj)
        self.code, self.obj = code, obj


def need(cond, code=400, error="bad_request"):
    if not cond:
        raise Bad(code, {"error": error})


def account(email):
    return S["accounts"].setdefault(email, {"id": "acc_" + sha256_hex(email.encode())[:12],
                                            "sync": {}, "devices": {}, "scans": []})


def new_code(purpose, email):
    code = "%06d" % secrets.randbelow(1000000)
    S["codes"][(purpose, email)] = {"code": code, "exp": time.time() + 600, "tries": 0}
    say("emailed code for %s (%s): %s" % (email, purpose, code))


def take_code(purpose, email, code):
    """None when the code is right (and spends it), else the error key."""
    c = S["codes"].get((purpose, email))
    if c is None or c["exp"] < time.time():
        S["codes"].pop((purpose, email), None)
        return "expired"
    if not hmac.compare_digest(c["code"], code):
        c["tries"] += 1
        if c["tries"] >= 5:
            del S["codes"][(purpose, email)]
        return "bad_code"
    del S["codes"][(purpose, email)]
    return None


TIERS = ("faster", "maximus")  # the paid plans: VPN Nelimitat, Protecție maximă


def tier_of(uid):
    return S["paid_uid"].get(uid) or S["paid_email"].get(S["vpn_link"].get(uid, ""))


def used_today(uid):
    return S["usage"].get((uid, time.strftime("%Y-%m-%d", time.gmtime())), 0)


def merge(old, new):
    """Sync merge: an entry carrying `ts` replaces the stored one only when newer; objects without
    `ts` merge per key."""
    out = dict(old)
    for k, v in new.items():
        cur = out.get(k)
        if isinstance(v, dict) and "ts" in v:
            if not (isinstance(cur, dict) and cur.get("ts", 0) >= v.get("ts", 0)):
                out[k] = v
        elif isinstance(v, dict) and isinstance(cur, dict):
            out[k] = merge(cur, v)
        else:
            out[k] = v
    return out


def version_key(v):
    return [int("".join(ch for ch in p if ch.isdigit()) or 0) for p in v.split(".")]


def cell(s):
    return str(s).replace("|", "\\|").replace("\n", " ")


def scan_markdown(s):
    issues = sorted(s["issues"], key=lambda i: SEV_ORDER.index(i["sev"]))
    md = ["# Network scan — %s" % s["target"], "",
          "_%s UTC_" % time.strftime("%Y-%m-%d %H:%M", time.gmtime(s["ts"] / 1000)), "",
          "**Hosts found:** %d of %d scanned" % (s["hosts_found"], s["hosts_scanned"]), "",
          "**Subnets:** " + (", ".join("`%s`" % n for n in s["subnets"]) or "—"), "",
          "## Summary", "", s["summary"] or "—", "",
          "## Issues (%d)" % len(issues), ""]
    if issues:
        md += ["| Severity | Issue | Detail |", "|---|---|---|"]
        md += ["| %s | %s | %s |" % (i["sev"], cell(i["title"]), cell(i["detail"])) for i in issues]
        counts = ", ".join("%d %s" % (sum(i["sev"] == v for i in issues), v) for v in SEV_ORDER
                           if any(i["sev"] == v for i in issues))
        md += ["", "- " + counts]
    else:
        md.append("No issues found.")
    return "\n".join(md) + "\n"


# ── Routes ─────────────────────────────────────────────────────────────────────
ROUTES = {}


def route(method, path):
    def deco(fn):
        ROUTES[(method, path)] = fn
        return fn
    return deco


def account_of(h):
    email = S["keys"].get(h.bearer())
    need(email is not None, 401, "unauthorized")
    return email


# VPN control plane (Vpn.kt, ReadHealthyNodes.kt)
@route("GET", "/me")
def me(h):
    uid = h.q.get("user_id", "")
    need(uid)
    tier = tier_of(uid)
    used = used_today(uid)
    cap = 0 if tier else FREE_CAP
    return {"user_id": uid, "premium": bool(tier), "tier": tier or "free", "linked": uid in S["vpn_link"],
            "usage": {"used": used, "cap": cap, "capped": bool(cap) and used >= cap,
                      "reset_at": (int(time.time()) // 86400 + 1) * 86400}}


@route("POST", "/auth/c3key")
def auth_c3key(h):
    b = h.json()
    need(b.get("user_id") and b.get("key"))
    email = S["keys"].get(b["key"])
    need(email is not None, 401, "bad_key")
    S["vpn_link"][b["user_id"]] = email
    return {"ok": True, "linked": True}


@route("POST", "/auth/logout")
def auth_logout(h):
    uid = h.json().get("user_id", "")
    need(uid)
    return {"ok": True, "unlinked": S["vpn_link"].pop(uid, None) is not None}


@route("POST", "/auth/request-code")
def auth_request_code(h):
    email = str(h.json().get("email", "")).strip().lower()
    if not EMAIL_RE.match(email):
        return {"sent": False, "error": "bad_email"}
    if email not in S["paid_email"]:
        return {"sent": False, "error": "no_subscription"}
    new_code("subscription", email)
    return {"sent": True}


@route("POST", "/auth/verify")
def auth_verify(h):
    b = h.json()
    email, uid = str(b.get("email", "")).strip().lower(), b.get("user_id", "")
    need(email and uid)
    err = take_code("subscription", email, str(b.get("code", "")).strip())
    need(err is None, 401, err)
    S["vpn_link"][uid] = email
    return {"ok": True, "premium": True, "tier": S["paid_email"][email]}


@route("GET", "/billing/checkout")
def billing_checkout(h):
    tier, period, uid = h.q.get("tier", ""), h.q.get("period", ""), h.q.get("user_id", "")
    need(tier in TIERS and period in ("monthly", "annual") and uid)
    sid = secrets.token_hex(8)
    S["checkouts"][sid] = {"user_id": uid, "tier": tier, "period": period}
    return {"url": "http://%s/billing/pay?session=%s" % (h.headers.get("Host", "127.0.0.1"), sid)}


@route("GET", "/billing/pay")
def billing_pay(h):
    c = S["checkouts"].get(h.q.get("session", ""))
    need(c is not None, 404, "unknown_session")
    page = ("<!doctype html><meta charset=utf-8><title>Checkout (stand-in)</title>"
            "<h1>Checkout — stand-in</h1><p>Plan <b>%s</b>, %s, for <code>%s</code>.</p>"
            "<p>This stand-in takes no payment: the plan stays unpaid.</p>"
            % (c["tier"], c["period"], c["user_id"]))
    h.reply(200, page.encode("utf-8"), "text/html; charset=utf-8")


@route("GET", "/nodes")
def nodes(h):
    up = [n for n in NODES if not n.get("down")]
    return {"nodes": [{k: n[k] for k in ("name", "lat", "lon", "city", "country", "ip")} for n in up],
            "registered": [n["name"] for n in NODES]}


@route("POST", "/connect")
def connect(h):
    b = h.json()
    uid = b.get("user_id", "")
    need(uid and b.get("client_pubkey"))
    tier = tier_of(uid)
    if not tier and used_today(uid) >= FREE_CAP:
        raise Bad(402, {"error": "cap_reached"})
    owner = S["vpn_link"].get(uid, uid)
    others = [u for u in S["tunnels"] if u != uid and S["vpn_link"].get(u, u) == owner]
    if len(others) >= (5 if tier else 1):
        raise Bad(409, {"error": "tunnel_limit"})
    up = [n for n in NODES if not n.get("down")]
    if tier and b.get("node"):
        node = next((n for n in up if n["name"] == b["node"]), None)
        need(node is not None, 400, "unknown_node")
    else:  # free plan: the first healthy node of the free pool, whatever was asked
        node = next((n for n in up if tier or n.get("free")), None)
        need(node is not None, 503, "no_node")
    S["tunnels"][uid] = node["name"]
    n = S["client_ips"].setdefault(uid, len(S["client_ips"]) + 2)
    return {"client_ip": "10.77.%d.%d/32" % (n // 256, n % 256), "dns": "10.77.0.1",
            "server_pubkey": base64.b64encode(hashlib.sha256(node["name"].encode()).digest()).decode(),
            "allowed_ips": "0.0.0.0/0, ::/0", "endpoint": node["ip"] + ":51820", "keepalive": 25,
            "tier": tier or "free", "node": node["name"]}


@route("POST", "/disconnect")
def disconnect(h):
    uid = h.json().get("user_id", "")
    need(uid)
    return {"ok": True, "was_up": S["tunnels"].pop(uid, None) is not None}


# Account (Account.kt)
@route("POST", "/v1/auth/request")
def account_request(h):
    email = str(h.json().get("email", "")).strip().lower()
    need(EMAIL_RE.match(email), 400, "bad_email")
    now = time.time()
    recent = [t for t in S["requests"].get(email, []) if now - t < 3600]
    need(len(recent) < 5, 429, "rate_limited")
    S["requests"][email] = recent + [now]
    new_code("account sign-in", email)
    return {"ok": True}


@route("POST", "/v1/auth/verify")
def account_verify(h):
    b = h.json()
    email = str(b.get("email", "")).strip().lower()
    need(EMAIL_RE.match(email), 400, "bad_email")
    err = take_code("account sign-in", email, str(b.get("code", "")).strip())
    need(err is None, 401, err)
    key = "c3k_" + secrets.token_hex(20)
    S["keys"][key] = email
    return {"api_key": key, "email": email, "account_id": account(email)["id"]}


@route("PUT", "/v1/account/sync")
def account_sync(h):
    a = account(account_of(h))
    data = h.json().get("data")
    need(isinstance(data, dict))
    a["sync"] = merge(a["sync"], data)
    return {"data": a["sync"]}


@route("POST", "/v1/account/device")
def account_device(h):
    a = account(account_of(h))
    b = h.json()
    need(b.get("uid"))
    d = a["devices"].setdefault(b["uid"], {"id": "dev_" + sha256_hex((a["id"] + b["uid"]).encode())[:10]})
    d.update({k: str(b.get(k, "")) for k in ("platform", "app", "name", "version")})
    d.update({"last_seen": int(time.time() * 1000), "key": h.bearer()})
    return {"ok": True, "id": d["id"]}


@route("GET", "/v1/account/devices")
def account_devices(h):
    a = account(account_of(h))
    ds = sorted(a["devices"].values(), key=lambda d: -d["last_seen"])
    return {"devices": [dict({k: v for k, v in d.items() if k != "key"}, current=d["key"] == h.bearer())
                        for d in ds]}


@route("POST", "/v1/account/devices/revoke")
def account_revoke(h):
    a = account(account_of(h))
    did = h.json().get("id", "")
    uid = next((u for u, d in a["devices"].items() if d["id"] == did), None)
    need(uid is not None, 404, "unknown_device")
    S["keys"].pop(a["devices"].pop(uid)["key"], None)  # that device's session ends: its next call gets 401
    return {"ok": True}


@route("POST", "/v1/scan/upload")
def scan_upload(h):
    a = account(account_of(h))
    b = h.json()
    types = {"target": str, "subnets": list, "hosts_found": int, "hosts_scanned": int, "issues": list, "summary": str}
    for k, t in types.items():
        need(isinstance(b.get(k), t) and not isinstance(b.get(k), bool), 400, "bad_scan:" + k)
    need(all(isinstance(n, str) for n in b["subnets"]), 400, "bad_scan:subnets")
    need(all(isinstance(i, dict) and i.get("sev") in SEV_ORDER and isinstance(i.get("title"), str)
             and isinstance(i.get("detail"), str) for i in b["issues"]), 400, "bad_scan:issues")
    scan = {k: b[k] for k in types}
    scan.update({"id": "scan_" + secrets.token_hex(6), "ts": int(time.time() * 1000)})
    a["scans"].append(scan)
    return {"id": scan["id"]}


@route("GET", "/v1/scans")
def scans(h):
    a = account(account_of(h))
    return {"scans": [{"id": s["id"], "ts": s["ts"], "target": s["target"], "status": "done"}
                      for s in reversed(a["scans"])]}


@route("GET", "/v1/scan/report")
def scan_report(h):
    a = account(account_of(h))
    s = next((s for s in a["scans"] if s["id"] == h.q.get("id")), None)
    need(s is not None, 404, "unknown_scan")
    return {"report": scan_markdown(s)}


# Threat edge (JvmEdgeApi and its callers)
@route("GET", "/v1/manifest")
def manifest(h):
    return MANIFEST


@route("GET", "/v1/bundle")
def bundle(h):
    body = BUNDLE[:-1] + bytes([BUNDLE[-1] ^ 1]) if S["tamper"] else BUNDLE
    h.reply(200, body, "application/octet-stream")


@route("GET", "/v1/lookup")
def lookup(h):
    p = h.q.get("p", "").lower()
    need(re.fullmatch(r"[0-9a-f]{4}", p), 400, "bad_prefix")
    return {"hashes": [x for x in LOOKUP if x.startswith(p)]}


@route("GET", "/v1/breach")
def breach(h):
    email = h.q.get("email", "").strip().lower()
    need(EMAIL_RE.match(email), 400, "bad_email")
    hits = [{"name": b["name"], "date": b["date"]} for b in BREACHES if email in b["emails"]]
    return {"found": bool(hits), "count": len(hits), "breaches": hits}


@route("POST", "/v1/explain")
def explain(h):
    b = h.json()
    ind, tags = str(b.get("indicator", "")), b.get("tags") or []
    need(isinstance(tags, list))
    lang = str(b.get("lang", "en"))[:2]
    lang = lang if lang in EXPLAIN else "en"
    tx = EXPLAIN[lang]
    parts = [tx["intro"].format(i=ind)] if ind else []
    for t in map(str, tags):
        name, _, arg = t.partition(":")
        parts.append(tx[name].format(x=arg) if name in tx and name not in ("intro", "none", "advice", "other")
                     else tx["other"].format(x=t))
    parts.append(tx["advice"] if tags else tx["none"])
    return {"explanation": " ".join(parts), "lang": lang}


@route("POST", "/v1/report")
def report(h):
    b = h.json()
    ok = b.get("type") in ("domain", "url", "ip", "hash", "phone") and str(b.get("value", "")).strip()
    if not ok:
        raise Bad(400, {"queued": False, "error": "bad_report"})
    S["reports"].append({"type": b["type"], "value": str(b["value"]).strip(), "note": b.get("note", ""),
                         "ts": int(time.time() * 1000)})
    return {"queued": True, "id": "rep_%d" % len(S["reports"])}


@route("POST", "/v1/net/up")
def net_up(h):
    t0, n = time.time(), h.drain()
    return {"received": n, "ms": int((time.time() - t0) * 1000)}


# SOC edge + local sensor (SocAgent.kt)
@route("POST", "/v1/soc/enroll")
def soc_enroll(h):
    b = h.json()
    org, dev = SOC_ORGS.get(str(b.get("code", "")).strip().upper()), b.get("device_id", "")
    if org is None or not dev:
        raise Bad(403, {"ok": False, "error": "bad_code" if dev else "no_device"})
    for t in [t for t, d in S["soc_tokens"].items() if d["device_id"] == dev]:
        del S["soc_tokens"][t]
    tok = "soc_" + secrets.token_hex(16)
    S["soc_tokens"][tok] = {"device_id": dev, "org": org, "os": str(b.get("os", ""))}
    return {"ok": True, "token": tok, "org": org}


@route("POST", "/v1/soc/event")
def soc_event(h):
    b = h.json()
    d = S["soc_tokens"].get(h.bearer())
    need(d is not None or b.get("device_id"), 401, "unauthorized")  # the sensor takes any device on its LAN
    need(b.get("type"))
    S["soc_events"] = S["soc_events"][-999:] + [{
        "ts": int(time.time() * 1000), "source": "sensor" if "device_id" in b else "cloud",
        "device_id": b.get("device_id") or d["device_id"], "org": d["org"] if d else None,
        "type": b["type"], "data": b.get("data"), "mirror": bool(b.get("mirror"))}]
    return {"ok": True}


@route("GET", "/v1/soc/commands")
def soc_commands(h):
    d = S["soc_tokens"].get(h.bearer())
    need(d is not None, 401, "unauthorized")
    return {"commands": [{"cmd": c} for c in S["soc_queue"].pop(d["device_id"], [])]}


# Updates (Updater.kt, Vpn.kt)
@route("GET", "/v1/desktop/wireguard.msi")
def wireguard_msi(h):
    head = b"C3 stand-in: not a WireGuard installer.\n"
    h.reply(200, head + bytes(200000 - len(head)), "application/octet-stream")


def desktop_latest(h, channel):
    rs = [r for r in RELEASES if r["channel"] == channel]
    need(rs, 404, "unknown_channel")
    r = max(rs, key=lambda r: version_key(r["version"]))
    return {"version": r["version"], "notes": r["notes"]}


# Speed hosts (GlobeProbe)
@route("GET", "/100MB.bin")
def speed_file(h):
    start, end = 0, SPEED_FILE_SIZE - 1
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", h.headers.get("Range", "").strip())
    if m and (m.group(1) or m.group(2)):
        if m.group(1):
            start, end = int(m.group(1)), min(int(m.group(2) or end), end)
        else:
            start = max(0, SPEED_FILE_SIZE - int(m.group(2)))
        if start > end:
            raise Bad(416, {"error": "bad_range"})
    h.send_response(206 if m else 200)
    h.send_header("Content-Type", "application/octet-stream")
    h.send_header("Content-Length", str(end - start + 1))
    h.send_header("Accept-Ranges", "bytes")
    if m:
        h.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, SPEED_FILE_SIZE))
    h.end_headers()
    left, chunk = end - start + 1, bytes(65536)
    while left > 0:
        h.wfile.write(chunk[:min(left, len(chunk))])
        left -= min(left, len(chunk))


# Password range API (k-anonymity): GET /range/<5 hex>
def password_range(h, prefix):
    p = prefix.upper()
    body = "".join("%s:%d\n" % (k[5:], n) for k, n in sorted(PASSWORDS.items()) if k.startswith(p))
    h.reply(200, body.encode(), "text/plain")


# Test-only controls (never called by the program)
@route("POST", "/test/paid")
def test_paid(h):
    b = h.json()
    tier = str(b.get("tier") or "faster")
    need(tier in TIERS and (b.get("user_id") or b.get("email")))
    if b.get("user_id"):
        S["paid_uid"][b["user_id"]] = tier
    if b.get("email"):
        S["paid_email"][str(b["email"]).strip().lower()] = tier
    return {"ok": True, "tier": tier}


@route("POST", "/test/usage")
def test_usage(h):
    b = h.json()
    need(b.get("user_id") and isinstance(b.get("bytes"), int))
    k = (b["user_id"], time.strftime("%Y-%m-%d", time.gmtime()))
    S["usage"][k] = S["usage"].get(k, 0) + b["bytes"]
    return {"used": S["usage"][k]}


@route("POST", "/test/tamper-bundle")
def test_tamper(h):
    S["tamper"] = bool(h.json().get("on", True))
    return {"tamper": S["tamper"]}


@route("POST", "/test/soc/command")
def test_soc_command(h):
    b = h.json()
    need(b.get("cmd"))
    devs = [b["device_id"]] if b.get("device_id") else sorted({d["device_id"] for d in S["soc_tokens"].values()})
    for dev in devs:
        S["soc_queue"].setdefault(dev, []).append(b["cmd"])
    return {"queued": len(devs)}


@route("GET", "/test/soc/events")
def test_soc_events(h):
    return {"events": S["soc_events"]}


@route("GET", "/test/reports")
def test_reports(h):
    return {"reports": S["reports"]}


# ── HTTP plumbing ──────────────────────────────────────────────────────────────
class Handler(BaseHTTPRequestHandler):
    server_version = "c3-stub"

    def bearer(self):
        a = self.headers.get("Authorization", "")
        return a[7:].strip() if a[:7].lower() == "bearer " else ""

    def drain(self):
        n = left = int(self.headers.get("Content-Length") or 0)
        while left > 0:
            got = len(self.rfile.read(min(left, 65536)) or b"")
            if not got:
                break
            left -= got
        return n - left

    def json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            b = json.loads(raw or b"{}")
        except ValueError:
            raise Bad(400, {"error": "bad_json"})
        need(isinstance(b, dict), 400, "bad_json")
        return b

    def reply(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        u = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query).items()}
        fn = ROUTES.get((method, u.path))
        m_desk = re.fullmatch(r"/v1/desktop/(latest[a-z-]*)", u.path)
        m_range = re.fullmatch(r"/range/([0-9A-Fa-f]{5})", u.path)
        try:
            with LOCK if fn not in (speed_file, net_up) else contextlib.nullcontext():
                if fn is not None:
                    out = fn(self)
                elif method == "GET" and m_desk:
                    out = desktop_latest(self, m_desk.group(1))
                elif method == "GET" and m_range:
                    out = password_range(self, m_range.group(1))
                else:
                    raise Bad(404, {"error": "not_found"})
            if out is not None:
                self.reply(200, json.dumps(out, ensure_ascii=False).encode("utf-8"))
        except Bad as e:
            self.reply(e.code, json.dumps(e.obj).encode("utf-8"))
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # a bug or odd input: answer 500 instead of dropping the connection
            self.reply(500, json.dumps({"error": "internal", "detail": repr(e)}).encode("utf-8"))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("[stub] " + (fmt % args) + "\n")


def main():
    if len(sys.argv) < 2 or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/server.py PORT [-v]")
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    srv.daemon_threads = True
    say("stand-in services on http://127.0.0.1:%d (%d indicators in the bundle, %d nodes)"
        % (srv.server_port, MANIFEST["count"], len(NODES)))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
