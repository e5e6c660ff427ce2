#!/usr/bin/env python3
# Stand-in for the app's own backend server (the web API that Webservice/NetworkingManager, the
# sync tasks and the on-demand tasks call). The real backend can't be had; this small server keeps
# what the app uploads and serves it back, and computes the calls that need logic from its data.
# Start: python3 stubs/server/server.py --port 8765 --data <dir>   (prints "ready <port>")
# The protocol, the seed and the logins are written down in stubs/server/README.md.
import argparse
import json
import math
import os
import re
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the work tree
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import aes  # noqa: E402
import logic  # noqa: E402
import maps  # noqa: E402
from logic import ApiError  # noqa: E402

PAGE_SIZE = 200
DROPPED_ON_UPLOAD = ("inMemoryIdentifier", "isInserted", "isUpdated")
# Fields the server keeps (balances); an upload of the entity does not overwrite them.
SERVER_KEPT = {"customers": ("balance", "rewardPoints"),
               "locations": ("isLockedOut", "isInTrial", "isDemo", "isDeleted")}
# Upload and download names of one entity, after the "vN/" prefix is dropped (lower case).
ALIASES = {
    "pos/cashregister/get": "pos/cashregisters", "pos/pushpinpaddevices": "pos/pinpaddevices",
    "order/get": "orders", "orders/search": "orders", "orders/delivery": "orders",
    "orderitem/get": "orderitems", "payment/get": "payments", "tip/get": "tips",
    "orderdiscount/get": "orderdiscounts", "ordertax/get": "ordertaxes",
    "orderitem/modifiers/get": "orderitem/modifiers", "customer/get": "customers",
    "customer/search": "customers", "bookings/specific": "bookings",
    "catalog/restaurant/table/getroom": "catalog/restaurant/room",
    "catalog/restaurant/table/getsection": "catalog/restaurant/section",
    "catalog/restaurant/table/gettable": "catalog/restaurant/table",
    "location/walkin/customers/get": "location/walkin/customers",
    "customer/notes/family": "customer/notes", "customer/notes/latest": "customer/notes",
    "common/externalmappings/specific": "common/externalmappings", "pos/giftcards": "giftcards",
}
# "<x>MobileId" fields of uploaded rows: the collection that resolves them to "<x>Id".
PARENTS = {"order": "orders", "customer": "customers", "cashRegister": "pos/cashregisters",
           "payment": "payments", "orderItem": "orderitems", "employee": "employees",
           "timeClock": "employee/timeclocks", "booking": "bookings", "parentCustomer": "customers"}
# POST reads that answer with the entity page shape instead of a bare list.
PAGED_POST_READS = {"orderitem/modifiers/get"}
# GET reads that answer with a bare list (SpecialGetTask, EntitiesSearchTask, token list).
LIST_GETS = {"customer/search", "orders/search", "order/get", "customer/notes/family", "pos/tokens"}
NOT_FILTERS = {"page", "version", "includeEcommerceImages", "limitDays", "startDate", "endDate",
               "query", "filterType", "quantityPerCustomer", "isAlert", "includeShared"}
DATE_FIELDS = ("startDate", "startDateTime", "date", "timeIn", "clockIn", "createdOn",
               "createdDate", "openDateTime")


def norm(path):
    p = re.sub("/+", "/", path.strip("/")).lower()
    if p.startswith("api/"):
        p = p[4:]
    return re.sub(r"^v\d+/", "", p)


def collection(name):
    return ALIASES.get(name, name)


def public(obj):
    return {k: v for k, v in obj.items() if not k.startswith("_")}


def as_int(value, default=None):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


SCHEDULE_WEEKS = 4  # the current week and the next three


def weekly_schedules(rows):
    """The seed keeps employee/schedules as a weekly pattern (dayOfWeek 0 Sunday .. 6 Saturday,
    startTime, endTime, optional startLunchTime/endLunchTime, "HH:mm:ss"); each pattern row becomes
    one DBEmployeeSchedule row a week (start, end, startLunch, endLunch as "yyyy-MM-dd HH:mm:ss")
    from this week's Monday on, with a new id."""
    import datetime
    monday = datetime.date.today() - datetime.timedelta(days=datetime.date.today().weekday())
    pattern = ("dayOfWeek", "startTime", "endTime", "startLunchTime", "endLunchTime")
    out = [row for row in rows if "dayOfWeek" not in row]  # rows already dated stay as they are
    for week in range(SCHEDULE_WEEKS):
        for row in (r for r in rows if "dayOfWeek" in r):
            day = monday + datetime.timedelta(days=7 * week + (row["dayOfWeek"] - 1) % 7)
            dated = {k: v for k, v in row.items() if k not in pattern and k != "id"}
            for field, key in (("start", "startTime"), ("end", "endTime"),
                               ("startLunch", "startLunchTime"), ("endLunch", "endLunchTime")):
                if row.get(key):
                    dated[field] = "%s %s" % (day.isoformat(), row[key])
            out.append(dated)
    return out


class Store:
    """All data in one JSON file in the data dir; every stored object carries hidden
    _v (version of its last change), _c (version it was created at) and _company."""

    def __init__(self, data_dir, seed_dir):
        self.lock = threading.RLock()
        self.path = os.path.join(data_dir, "state.json")
        os.makedirs(data_dir, exist_ok=True)
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.state = json.load(f)
            return
        self.state = {"version": 1, "nextId": 1, "collections": {}}
        for name in sorted(os.listdir(seed_dir)):
            if name.endswith(".json"):
                with open(os.path.join(seed_dir, name)) as f:
                    seed = json.load(f)
                for coll, objs in seed.items():
                    coll = collection(norm(coll))
                    if coll == "employee/schedules":
                        objs = weekly_schedules(objs)
                    for obj in objs if not coll.startswith("_") else []:
                        self.put(coll, dict(obj), obj.get("_company", seed.get("_company")))
        self.save()

    @property
    def version(self):
        return self.state["version"]

    def coll(self, name):
        return self.state["collections"].setdefault(name, [])

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.state, f)
        os.replace(tmp, self.path)

    def new_id(self):
        self.state["nextId"] += 1
        return self.state["nextId"] - 1

    def put(self, coll, obj, company):
        """Adds a new object (its id kept when given and free) and returns it."""
        items = self.coll(coll)
        oid = as_int(obj.get("id"))
        if oid is None or any(o.get("id") == oid for o in items):
            oid = self.new_id()
        self.state["nextId"] = max(self.state["nextId"], oid + 1)
        self.state["version"] += 1
        obj.update(id=oid, _v=self.version, _c=self.version)
        obj.setdefault("isDeleted", False)
        if company is not None:
            obj["_company"] = company
        items.append(obj)
        return obj

    def touch(self, obj, **changes):
        self.state["version"] += 1
        obj.update(changes)
        obj["_v"] = self.version
        return obj

    @staticmethod
    def visible(obj, company):
        owner = obj.get("_company")
        if owner is None or company is None:
            return True
        return company in owner if isinstance(owner, list) else owner == company

    def find(self, coll, company=None, **where):
        return [o for o in self.coll(coll) if self.visible(o, company)
                and all(o.get(k) == v for k, v in where.items())]

    def one(self, coll, company=None, **where):
        found = self.find(coll, company, **where)
        return found[0] if found else None

    def upload(self, coll, body, company):
        mapping = []
        for kind in ("inserted", "updated"):
            for m in body.get(kind) or []:
                if coll == "orders" and m.get("isOnHold"):
                    continue  # a held order stays the device's own, with no id, until it is finalized (DBOrder.isFinalized)
                m = {k: v for k, v in m.items() if k not in DROPPED_ON_UPLOAD and not k.startswith("_")}
                existing = None
                if m.get("id") is not None:
                    existing = self.one(coll, company, id=as_int(m["id"]))
                if existing is None and m.get("mobileId") is not None:
                    existing = self.one(coll, company, mobileId=m["mobileId"])
                if existing is not None:
                    for key in SERVER_KEPT.get(coll, ()):
                        m.pop(key, None)
                    m["id"] = existing["id"]
                    self.touch(existing, **m)
                    obj = existing
                else:
                    obj = self.put(coll, m, company)
                self.link(obj, company)
                if m.get("mobileId") is not None:
                    mapping.append({"key": m["mobileId"], "value": obj["id"]})
        return {"map": mapping}

    def link(self, obj, company):
        """Fills <x>Id from <x>MobileId once the parent row is known here."""
        for prefix, coll in PARENTS.items():
            mid = obj.get(prefix + "MobileId")
            if mid is not None and obj.get(prefix + "Id") is None:
                parent = self.one(coll, company, mobileId=mid)
                if parent is not None:
                    obj[prefix + "Id"] = parent["id"]

    def page(self, objs, params, as_list=False):
        """The entity GET reply for objs (already filtered to what the caller may see)."""
        version = params.get("version")
        since = None if version in (None, "", "null") else as_int(version, None)
        if since is None:
            changed = [o for o in objs if not o.get("isDeleted")]
        else:
            changed = [o for o in objs if o["_v"] > since]
        changed.sort(key=lambda o: (o["_v"], o.get("id") or 0))
        if as_list:
            return [public(o) for o in changed]
        pages = max(1, math.ceil(len(changed) / PAGE_SIZE))
        page = as_int(params.get("page"), 0) or 0
        part = changed[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]
        return {"page": page, "numberOfPages": pages, "version": self.version,
                "inserted": [public(o) for o in part if since is None or o["_c"] > since],
                "updated": [public(o) for o in part if since is not None and o["_c"] <= since]}


def matches(obj, params):
    """The extra GET params filter: equal fields, and startDate/endDate on the object's date."""
    for key, value in params.items():
        if key in NOT_FILTERS or key not in obj or isinstance(value, (list, dict)) or value in (None, "null", ""):
            continue
        if str(obj[key]).lower() != str(value).lower():
            return False
    date = next((obj[f] for f in DATE_FIELDS if isinstance(obj.get(f), str)), None)
    if date:
        if params.get("startDate") not in (None, "null") and date[:10] < str(params["startDate"])[:10]:
            return False
        if params.get("endDate") not in (None, "null") and date[:10] > str(params["endDate"])[:10]:
            return False
    return True


def id_lists(body):
    """Lists of ids in a POST read: {"orders":[..]} -> orderId, {"ids":[..]} -> id, [..] -> id."""
    if isinstance(body, list):
        return [("id", body)]
    out = []
    for key, value in body.items():
        if isinstance(value, list) and all(isinstance(v, int) for v in value):
            field = "id" if key in ("ids", "id") else (key[:-1] if key.endswith("s") else key) + "Id"
            out.append((field, value))
    return out


class Server:
    def __init__(self, store):
        self.store = store

    # --- sessions -------------------------------------------------------------------------
    def session(self, headers, required=True):
        key = headers.get("SessionKey")
        sess = self.store.one("_sessions", key=key, isOpen=True) if key else None
        clear = aes.decrypt_from_base64(key, logic.SESSION_KEY_KEY) if key and sess is None else None
        if clear:
            # FileUploadTask sends the key as the login handed it out (encoded)
            sess = self.store.one("_sessions", key=clear, isOpen=True)
        if sess is None and required:
            raise ApiError(10, "Your session has expired.")
        if sess is not None and headers.get("CompanyId"):
            cid = as_int(headers.get("CompanyId"))
            if cid != sess["companyId"] and cid in logic.accessible_company_ids(self.store, sess["employeeId"]):
                self.store.touch(sess, companyId=cid)
        return sess

    # --- dispatch -------------------------------------------------------------------------
    def handle(self, method, path, params, body, headers):
        name = norm(path)
        if name.startswith("backoffice") or name == "":
            return None
        if name.startswith("_"):
            raise ApiError(30, "Not found")
        handler = logic.HANDLERS.get((method, name)) or logic.HANDLERS.get(("POST", name) if method == "PUT" else None)
        if handler is not None:
            sess = self.session(headers, required=name not in logic.PUBLIC)
            return handler(self.store, sess, params, body, headers)
        sess = self.session(headers)
        company = sess["companyId"]
        coll = collection(name)
        if method in ("POST", "PUT") and isinstance(body, dict) and ("inserted" in body or "updated" in body):
            result = self.store.upload(coll, body, company)
            logic.after_upload(self.store, sess, coll)
            return result
        objs = [o for o in self.store.find(coll, company) if matches(o, params)]
        objs = logic.restrict(self.store, sess, coll, objs)
        if method == "POST" and name not in PAGED_POST_READS and (
                name.endswith("/get") or name.endswith("/specific") or name.endswith("/latest")
                or isinstance(body, list) or id_lists(body)):
            for field, ids in id_lists(body):
                parent = PARENTS.get(field[:-2])
                mids = {p.get("mobileId") for p in self.store.find(parent, company) if p["id"] in ids} if parent else set()
                mids.discard(None)
                objs = [o for o in objs if o.get(field) in ids or o.get(field[:-2] + "MobileId") in mids]
            return self.store.page(objs, {}, as_list=True)
        return self.store.page(objs, params, as_list=name in LIST_GETS)


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInBackend/1"
    api = None

    def log_message(self, fmt, *args):
        if os.environ.get("SERVER_LOG"):
            sys.stderr.write("%s\n" % (fmt % args))

    def reply(self, status, payload, ctype="application/json"):
        data = payload.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        parts = urlsplit(self.path)
        params = dict(parse_qsl(parts.query, keep_blank_values=True))
        if parts.path.startswith("/maps/api/"):
            return self.reply(200, json.dumps(maps.answer(parts.path, params)))
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = {}
        ctype = self.headers.get("Content-Type") or ""
        if raw and "multipart/form-data" in ctype:
            body = {"_file": raw}
        elif raw:
            try:
                body = json.loads(raw.decode("utf-8"))
            except ValueError:
                return self.reply(200, json.dumps({"isSuccess": False, "statusCode": 20,
                                                   "message": "The request body is not JSON.", "data": []}))
        if isinstance(body, dict):
            for key, value in body.items():
                params.setdefault(key, value)
        try:
            with self.api.store.lock:
                before = self.api.store.version
                result = self.api.handle(method, parts.path, params, body, self.headers)
                if self.api.store.version != before:
                    self.api.store.save()
            if result is None:
                return self.reply(200, "<html><body><h1>Back office (stand-in)</h1></body></html>", "text/html")
            out = {"isSuccess": True, "data": result}
        except ApiError as e:
            out = {"isSuccess": False, "statusCode": e.code, "message": e.message, "data": e.data}
        self.reply(200, json.dumps(out))

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_PUT(self):
        self.serve("PUT")

    def do_DELETE(self):
        self.serve("POST")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", required=True, help="writable dir; filled from the seed on first start")
    ap.add_argument("--seed", default=os.path.join(here, "seed"))
    ap.add_argument("--stop-with-parent", action="store_true",
                    help="exit once the process that started it has ended (a test JVM that did not stop it)")
    args = ap.parse_args()
    Handler.api = Server(Store(args.data, args.seed))
    maps.load(args.seed)
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True

    def stop(*_):
        threading.Thread(target=httpd.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    if args.stop_with_parent:
        parent = os.getppid()

        def watch():
            while os.getppid() == parent:
                time.sleep(1)
            stop()

        threading.Thread(target=watch, daemon=True).start()
    print("ready %d" % httpd.server_address[1], flush=True)
    httpd.serve_forever()
    httpd.server_close()


if __name__ == "__main__":
    main()
