#!/usr/bin/env python3
"""Stand-in for the shop system's basic, finance and gate services, for running and trying the
schedule service locally.

It answers, on one port, the calls that the schedule service makes to those services (the Feign
clients BasicClient and FinanceClient, and GateService), computing every answer from the data file
beside it (shop_data.json) and the request. The writes (suspend/recover an employee, finish a
technician's consumes, cancel room occupations) change the data held in memory only. Times in the
data file are relative to the start: a consume began `begin_minutes_ago`, a reminder ends in
`end_in_minutes`.

    python3 stubs/shop_services.py [--port 8090] [--data stubs/shop_data.json]
"""
import argparse
import copy
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlsplit

DATA = {}
LOCK = Lock()
BASIC = "/app.php/interior-api/"


class BadRequest(Exception):
    pass


# ---------------------------------------------------------------- request helpers

class Req:
    def __init__(self, params, headers):
        self.params = params
        self.headers = headers

    def text(self, name, default=None):
        values = self.params.get(name)
        return values[0] if values else default

    def long(self, name, default=None):
        value = self.text(name)
        if value is None or value == "":
            if default is None:
                raise BadRequest("参数 %s 不能为空" % name)
            return default
        try:
            return int(value)
        except ValueError:
            raise BadRequest("参数 %s 不合法: %s" % (name, value))

    def texts(self, name):
        """A list parameter: repeated (a=1&a=2) or comma separated; absent means empty."""
        out = []
        for value in self.params.get(name, []):
            out.extend(v for v in value.split(",") if v != "")
        return out

    def longs(self, name):
        try:
            return [int(v) for v in self.texts(name)]
        except ValueError:
            raise BadRequest("参数 %s 不合法" % name)

    def shop(self):
        """The shop: the user_id parameter, else the X-User-Id header."""
        value = self.text("user_id") or self.headers.get("X-User-Id")
        try:
            return int(value)
        except (TypeError, ValueError):
            raise BadRequest("缺少门店 user_id / X-User-Id")


def of_shop(table, shop):
    return [row for row in DATA[table] if row["user_id"] == shop]


def by_ids(table, shop, ids):
    """The shop's rows of a table with the given ids, in the order asked, each once."""
    rows = {row["id"]: row for row in of_shop(table, shop)}
    seen, out = set(), []
    for i in ids:
        if i in rows and i not in seen:
            seen.add(i)
            out.append(rows[i])
    return out


def pick(row, *keys):
    return {k: row[k] for k in keys}


def transfer(shop, kind, before, after, changed):
    return {"userId": shop, "type": kind,
            "data": json.dumps(after, ensure_ascii=False),
            "modifyData": json.dumps(changed, ensure_ascii=False),
            "conditionData": json.dumps(before, ensure_ascii=False)}


# ---------------------------------------------------------------- shapes

def shift_dto(shift):
    return pick(shift, "id", "name", "begin", "end")


def shift_of(emp):
    for shift in DATA["shifts"]:
        if shift["id"] == emp["shift"] and shift["user_id"] == emp["user_id"]:
            return shift
    return None


def dict_value(shop, dict_id, default=""):
    for d in of_shop("dictionaries", shop):
        if d["id"] == dict_id:
            return d["value"]
    return default


def employee_info(emp):
    dto = pick(emp, "number", "name", "sex", "type", "sell", "work_status", "shift", "star_level",
               "code", "id_card", "id_photo", "id_photo_url")
    dto["employee_id"] = emp["id"]
    dto["tag_ids"] = list(emp["tag_ids"])
    return dto


def employee_info_list(emp):
    dto = employee_info(emp)
    shift = shift_of(emp)
    dto["is_cleaning"] = emp["is_cleaning"]
    dto["shift"] = emp["shift"] or None
    dto["shift_info"] = shift_dto(shift) if shift else None
    dto["tag_ids_list"] = list(emp["tag_ids"])
    dto["employee_tag_dto_list"] = [{"id": t, "value": dict_value(emp["user_id"], t)} for t in emp["tag_ids"]]
    return dto


def technicians(shop):
    return [e for e in of_shop("employees", shop) if e["type"] == 20]


def consume_dto(c):
    return pick(c, "id", "employee_id", "room_id", "quantity", "service_time", "service_begin")


def open_consumes(shop, employee_id):
    return [c for c in of_shop("consumes", shop) if c["employee_id"] == employee_id and not c["ended"]]


# ---------------------------------------------------------------- basic

def user_find_ids(req):
    return sorted({e["user_id"] for e in DATA["employees"]})


def dictionary_find_by_id(req):
    found = by_ids("dictionaries", req.shop(), [req.long("id")])
    return pick(found[0], "id", "type_id", "value", "status") if found else None


def dictionary_find_by_type_id(req):
    shop, type_id = req.shop(), req.long("type_id")
    for s in of_shop("settings", shop):
        if s["type_id"] == type_id:
            return s["value"]
    raise BadRequest("门店 %d 没有配置类型 %d" % (shop, type_id))


def dictionary_values(req, normal_only):
    rows = by_ids("dictionaries", req.shop(), req.longs("ids"))
    return {str(d["id"]): d["value"] for d in rows if d["status"] == 10 or not normal_only}


def employee_find_list_by_ids(req):
    return [pick(e, "id", "username", "name") for e in by_ids("employees", req.shop(), req.longs("employee_ids"))]


def employee_mobile(req):
    found = by_ids("employees", req.shop(), [req.long("employee_id")])
    return found[0]["mobile"] if found else ""


def employee_list(req):
    shop = req.shop()
    out = []
    for e in technicians(shop):
        out.append({"employee_id": e["id"], "number": e["number"], "name": e["name"], "sex": e["sex"],
                    "sex_string": {1: "男", 2: "女"}.get(e["sex"], ""),
                    "star_level_string": dict_value(shop, e["star_level"]),
                    "id_photo_url": e["id_photo_url"]})
    return out


def employee_pad_tag(req):
    return [pick(d, "id", "value") for d in of_shop("dictionaries", req.shop())
            if d["type_id"] == DATA["tag_type_id"] and d["status"] == 10]


def employee_for_assign(req):
    shop = req.shop()
    wanted = set(req.longs("employee_ids"))
    tag_id, sex, now_shift = req.long("tag_id", 0), req.long("sex", 0), req.long("now_shift", 0)
    shift_ids = set(req.longs("shift_ids"))
    out = []
    for e in technicians(shop):
        if e["id"] not in wanted or e["work_status"] != 10:
            continue
        if tag_id > 0 and tag_id not in e["tag_ids"]:
            continue
        if sex in (1, 2) and e["sex"] != sex:
            continue
        if now_shift == 20 and e["shift"] not in shift_ids:
            continue
        out.append({"user_id": shop, "employee_id": e["id"], "employee_number": e["number"]})
    return out


def employee_info_by_ids(req):
    return [employee_info(e) for e in by_ids("employees", req.shop(), req.longs("employee_ids"))]


def employee_info_by_user(req):
    return [employee_info(e) for e in of_shop("employees", req.shop())]


def employee_info_list_by_user(req):
    return [employee_info_list(e) for e in technicians(req.shop())]


def employee_info_by_number(req):
    number = (req.text("number") or "").lstrip("0")
    for e in of_shop("employees", req.shop()):
        if e["number"].lstrip("0") == number:
            return employee_info(e)
    return None


def employee_info_with_shift(req):
    found = by_ids("employees", req.shop(), [req.long("employee_id")])
    if not found:
        return None
    shift = shift_of(found[0])
    if shift is None:
        return {"employee_id": found[0]["id"], "shift": 0, "begin": 0, "end": 0}
    return {"employee_id": found[0]["id"], "shift": shift["id"], "begin": shift["begin"], "end": shift["end"]}


def set_work_status(req, status):
    shop = req.shop()
    found = by_ids("employees", shop, [req.long("employee_id")])
    if not found:
        raise BadRequest("员工不存在")
    emp = found[0]
    if emp["work_status"] == status:
        return {}
    before = copy.deepcopy(emp)
    emp["work_status"] = status
    emp["updated_at"] = req.long("time", int(time.time()))
    changed = {"work_status": status, "updated_at": emp["updated_at"]}
    return transfer(shop, "employee_info:update", before, emp, changed)


def project_list(req, normal_only):
    rows = by_ids("projects", req.shop(), req.longs("project_ids"))
    return [pick(p, "id", "number", "name", "service_time", "round", "is_normal_goods", "total_person")
            for p in rows if p["status"] == 10 or not normal_only]


def project_clock(req):
    for p in by_ids("projects", req.shop(), req.longs("project_ids")):
        if p["clock_type"]:
            return p["clock_type"]
    return 0


def project_employee(req):
    found = by_ids("employees", req.shop(), [req.long("employee_id")])
    return list(found[0]["project_ids"]) if found else []


def room_list(req, normal_only):
    rows = by_ids("rooms", req.shop(), req.longs("room_ids"))
    return [pick(r, "id", "number", "name", "status") for r in rows if r["status"] == 10 or not normal_only]


def room_one_normal(req):
    found = by_ids("rooms", req.shop(), [req.long("room_id")])
    if found and found[0]["status"] == 10:
        return pick(found[0], "id", "number", "name", "status")
    return None


def shift_list(req):
    return [shift_dto(s) for s in by_ids("shifts", req.shop(), req.longs("shift_ids"))]


def shift_by_time(req):
    t = req.long("time")
    return [shift_dto(s) for s in of_shop("shifts", req.shop())
            if s["status"] == 10 and s["begin"] <= t <= s["end"]]


# ---------------------------------------------------------------- finance

def consume_list_by_ids(req):
    shop, ids = req.shop(), req.texts("ids")
    rows = {c["id"]: c for c in of_shop("consumes", shop)}
    return [consume_dto(rows[i]) for i in dict.fromkeys(ids) if i in rows]


def consume_no_end(req):
    return [consume_dto(c) for c in open_consumes(req.shop(), req.long("employee_id"))]


def consume_no_end_started(req):
    now = int(time.time())
    return [consume_dto(c) for c in open_consumes(req.shop(), req.long("employee_id")) if c["service_begin"] <= now]


def consume_no_end_detail(req):
    shop = req.shop()
    out = []
    for c in open_consumes(shop, req.long("employee_id")):
        room = by_ids("rooms", shop, [c["room_id"]])
        project = by_ids("projects", shop, [c["project_id"]])
        dto = consume_dto(c)
        del dto["employee_id"]
        dto.update({"room_number": room[0]["number"] if room else "", "project_id": c["project_id"],
                    "project_name": project[0]["name"] if project else ""})
        out.append(dto)
    return out


def consume_no_end_by_ids(req):
    shop = req.shop()
    return {str(i): bool(open_consumes(shop, i)) for i in req.longs("employee_ids")}


def consume_no_finish(req):
    return bool(open_consumes(req.shop(), req.long("employee_id")))


def consume_finish(req):
    shop, now = req.shop(), int(time.time())
    out = []
    for c in open_consumes(shop, req.long("employee_id")):
        before = copy.deepcopy(c)
        c["ended"] = True
        c["service_end"] = now
        out.append(transfer(shop, "consume:update", before, c, {"ended": True, "service_end": now}))
    return out


def remind_not_finished(req):
    return [pick(r, "employee_id", "end_time") for r in of_shop("employee_reminds", req.shop()) if not r["finished"]]


def room_occupy_cancel(req):
    shop, rooms, now = req.shop(), set(req.longs("room_ids")), int(time.time())
    out = []
    for o in of_shop("room_occupies", shop):
        if o["room_id"] in rooms and o["status"] == 10:
            before = copy.deepcopy(o)
            o["status"] = 20
            o["updated_at"] = now
            out.append(transfer(shop, "room_occupy:update", before, o, {"status": 20, "updated_at": now}))
    return out


# ---------------------------------------------------------------- gate

def task_check(req):
    employee_id, task_id = req.long("employee_id"), req.long("task_id")
    return any(p["employee_id"] == employee_id and task_id in p["task_ids"] for p in DATA["permissions"])


# ---------------------------------------------------------------- routes

ROUTES = {
    ("GET", "user/find-ids"): user_find_ids,
    ("GET", "dictionary/find-by-id"): dictionary_find_by_id,
    ("GET", "dictionary/find-by-type-id-and-user-id"): dictionary_find_by_type_id,
    ("GET", "dictionary/find-normal-values-by-ids"): lambda req: dictionary_values(req, True),
    ("GET", "dictionary/find-values-by-ids"): lambda req: dictionary_values(req, False),
    ("GET", "employee/find-list-by-ids"): employee_find_list_by_ids,
    ("GET", "employee/get-mobile-by-employee-id"): employee_mobile,
    ("GET", "employee/list"): employee_list,
    ("GET", "employee/pad-tag"): employee_pad_tag,
    ("GET", "employee/find-with-tag-clock"): employee_for_assign,
    ("GET", "employee/find-with-no-tag-clock"): employee_for_assign,
    ("GET", "employee-info/find-list-by-employee-ids-and-user-id"): employee_info_by_ids,
    ("GET", "employee-info/find-list-by-user-id"): employee_info_by_user,
    ("GET", "employee-info/find-employee-list-by-user-id"): employee_info_list_by_user,
    ("GET", "employee-info/find-one-by-number"): employee_info_by_number,
    ("GET", "employee-info/find-with-shift-by-employee-id"): employee_info_with_shift,
    ("GET", "employee-info/find-with-tag-list-by-employee-ids"): employee_info_by_ids,
    ("POST", "employee-info/suspend-by-id"): lambda req: set_work_status(req, 30),
    ("POST", "employee-info/recover-by-id"): lambda req: set_work_status(req, 10),
    ("GET", "project/find-list-by-ids"): lambda req: project_list(req, False),
    ("GET", "project/find-normal-list-by-ids-and-user-id"): lambda req: project_list(req, True),
    ("GET", "project/clock-for-project-ids"): project_clock,
    ("GET", "project-employee/find-by-employee-id"): project_employee,
    ("GET", "room/find-list-by-ids"): lambda req: room_list(req, False),
    ("GET", "room/find-normal-list-by-ids-and-user-id"): lambda req: room_list(req, True),
    ("GET", "room/find-one-normal-by-id"): room_one_normal,
    ("GET", "shift/find-list-by-ids"): shift_list,
    ("GET", "shift/find-normal-list-by-time"): shift_by_time,
    ("GET", "consume/find-list-by-ids"): consume_list_by_ids,
    ("GET", "consume/list-no-end-by-employee-id"): consume_no_end,
    ("GET", "consume/list-no-end-by-employee-id-and-time"): consume_no_end_started,
    ("GET", "consume/list-no-end-consume-by-employee-id"): consume_no_end_detail,
    ("GET", "consume/list-no-end-consume-by-employee-ids"): consume_no_end_by_ids,
    ("GET", "consume/no-finish-by-employee-id"): consume_no_finish,
    ("POST", "consume/finish-by-employee-id"): consume_finish,
    ("GET", "employee-remind/find-not-finish-list-by-user-id"): remind_not_finished,
    ("POST", "room-occupy/cancel-by-room-ids"): room_occupy_cancel,
    ("GET", "task/check"): task_check,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, success, message, data):
        body = json.dumps({"success": success, "message": message, "data": data}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        url = urlsplit(self.path)
        params = parse_qs(url.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode() if length else ""
        if body and "application/x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            for key, values in parse_qs(body, keep_blank_values=True).items():
                params.setdefault(key, []).extend(values)
        path = url.path.rstrip("/")
        handler = ROUTES.get((method, path[len(BASIC):])) if path.startswith(BASIC) else None
        if handler is None:
            self.answer(404, False, "not found: %s %s" % (method, url.path), None)
            return
        try:
            with LOCK:
                data = handler(Req(params, self.headers))
        except BadRequest as e:
            self.answer(200, False, str(e), None)
            return
        self.answer(200, True, "", data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    now = int(time.time())
    for c in data["consumes"]:
        c["service_begin"] = c.pop("service_begin", None) or now - 60 * c.pop("begin_minutes_ago", 0)
    for r in data["employee_reminds"]:
        r["end_time"] = r.pop("end_time", None) or now + 60 * r.pop("end_in_minutes", 0)
    return data


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the shop's basic, finance and gate services")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=os.path.join(here, "shop_data.json"))
    args = parser.parse_args()
    DATA.update(load(args.data))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("shop stand-in (basic, finance, gate) on http://127.0.0.1:%d, data %s" % (args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
