"""Stand-in for the app's API server (api.esports.example and www.esportsmag.example; one process
serves both, so they share one user store). Run as root: python3 stubs/server/server.py
(listens on 127.0.0.1:80; stubs/hosts points both host names there).

Replies come from data.json beside this file plus state kept in memory only (a restart starts
from data.json again). In data.json a string starting with "/" is a path on this server and gets
"base" put in front; "event", "videos" and "saishi_forcast" written as JSON are sent as JSON
strings; each category lists its items under "items" (left out of get_tab).

POST (any path), form field "a" names the action:
  get_tab; get_content_list, get_video_list, get_saishi_list, get_huabian_list (code, page; 12
  items a page); get_league_content (code); comment_insert (uid, target_code, content);
  user_reg (email, password, nickname); user_login (account, password); user_logout (uid);
  give_back_insert (content); hit_count (data).
GET: /img/<name>.png the PNG files beside this file; /page/<code>.html a news or sidelights
  item's page (any other name gives a plain page); /comments/<target_code>.html its comments;
  any path ending _<bytes>.mp4 or _<bytes>.apk a body of that many bytes.
"""
import html
import json
import os
import re
import threading
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

DIR = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 12
AS_STRING = ("event", "videos", "saishi_forcast")
LISTS = {"get_content_list": "zixun", "get_video_list": "video", "get_saishi_list": "saishi",
         "get_huabian_list": "huabian"}

with open(os.path.join(DIR, "data.json"), encoding="utf-8") as data_file:
    raw = json.load(data_file)
BASE = raw["base"]


def expand(value):
    if isinstance(value, dict):
        value = {key: expand(item) for key, item in value.items()}
        return {key: json.dumps(item, ensure_ascii=False) if key in AS_STRING and not isinstance(item, str) else item
                for key, item in value.items()}
    if isinstance(value, list):
        return [expand(item) for item in value]
    return BASE + value if isinstance(value, str) and value.startswith("/") else value


DATA = expand(raw)
ARTICLES = {}  # str(target_code) -> news or sidelights item
for kind in ("zixun", "huabian"):
    for category in DATA[kind]:
        for item in category["items"]:
            item.setdefault("target_code", item["code"])
            item["url"] = "%s/page/%s.html" % (BASE, item["code"])
            item["comment_url"] = "%s/comments/%s.html" % (BASE, item["target_code"])
            ARTICLES[str(item["target_code"])] = item
for category in DATA["video"]:
    for item in category["items"]:
        item.setdefault("video_code", item["code"])

COMMENTS = {}  # str(target_code) -> [(uid, content)]
USERS = []
FEEDBACK = []
HITS = Counter()  # (type, code) -> count
LOCK = threading.Lock()


def get_tab(form):
    reply = {kind: {"data": [{key: value for key, value in category.items() if key != "items"}
                             for category in DATA[kind]]} for kind in LISTS.values()}
    reply["tuijian_data"] = reply["guanyu_data"] = DATA["games"]
    return reply


def get_list(form):
    code, page = int(form["code"]), int(form["page"])
    items = next((category["items"] for category in DATA[LISTS[form["a"]]] if category["code"] == code), [])
    return {"code": code, "page": page, "page_all": max(1, -(-len(items) // PAGE_SIZE)),
            "data": items[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]}


def get_league_content(form):
    return DATA["leagues"].get(form["code"], {"ad": "", "data": []})


def comment_insert(form):
    if not form.get("content", "").strip():
        return {"return_num": 1, "message": "评论内容不能为空"}
    COMMENTS.setdefault(form["target_code"], []).append((form.get("uid", ""), form["content"]))
    if form["target_code"] in ARTICLES:
        ARTICLES[form["target_code"]]["comments_count"] += 1
    return {"return_num": 0, "message": "评论成功"}


def user_reg(form):
    if any(user["nickname"] == form["nickname"] or user["email"] == form["email"] for user in USERS):
        return {"return_num": 1, "message": "昵称或邮箱已被注册"}
    USERS.append({key: form[key] for key in ("email", "password", "nickname")})
    return {"return_num": 0, "message": "注册成功"}


def user_login(form):
    ok = any(form["account"] in (user["nickname"], user["email"]) and form["password"] == user["password"]
             for user in USERS)
    return {"return_num": 0 if ok else 1, "message": "登录成功" if ok else "账号或密码错误"}


def user_logout(form):
    return {"return_num": 0, "message": "已注销"}


def give_back_insert(form):
    FEEDBACK.append(form["content"])
    return {"return_num": 0}


def hit_count(form):
    for hit in json.loads(form["data"]):
        HITS[(int(hit["type"]), str(hit["code"]))] += int(hit["count"])
    return {"return_num": 0}


ACTIONS = {action.__name__: action for action in (get_tab, get_league_content, comment_insert, user_reg,
                                                  user_login, user_logout, give_back_insert, hit_count)}
ACTIONS.update(dict.fromkeys(LISTS, get_list))


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_page(self, title, body):
        page = "<html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
        self.send(200, (page % (html.escape(title), html.escape(title), body)).encode("utf-8"), "text/html; charset=utf-8")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = dict(parse_qsl(body, keep_blank_values=True))
        if form.get("a") not in ACTIONS:
            return self.send(404, b"", "text/plain")
        with LOCK:
            reply = json.dumps(ACTIONS[form["a"]](form), ensure_ascii=False).encode("utf-8")
        self.send(200, reply, "application/json; charset=utf-8")

    def do_GET(self):
        path = self.path.split("?")[0]
        name = os.path.basename(path)
        sized = re.search(r"_(\d+)\.(mp4|apk)$", path)
        if sized:
            content_type = "video/mp4" if sized.group(2) == "mp4" else "application/vnd.android.package-archive"
            return self.send(200, bytes(int(sized.group(1))), content_type)
        if path.startswith("/img/") and os.path.isfile(os.path.join(DIR, name)):
            with open(os.path.join(DIR, name), "rb") as image:
                return self.send(200, image.read(), "image/png")
        if path.startswith("/comments/"):
            comments = list(COMMENTS.get(name[:-len(".html")], []))
            return self.send_page("评论", "".join("<p><b>%s</b>: %s</p>" % (html.escape(uid), html.escape(content))
                                                for uid, content in comments) or "<p>暂无评论</p>")
        if path.startswith("/page/"):
            item = ARTICLES.get(name[:-len(".html")], {"title": name, "sub_title": ""})
            return self.send_page(item["title"], "<p>%s</p>" % html.escape(item["sub_title"]))
        self.send(404, b"", "text/plain")

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
