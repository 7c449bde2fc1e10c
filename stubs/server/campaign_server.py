#!/usr/bin/env python3
"""Small working replacement of the campaign server and of the SMS gateway the app talks to.

Loads enumerators and voters (DPT) from a JSON data file (seed.json beside this file by default),
keeps every later update in memory and answers the app's form posts:
  /auth, /bio, /updatebio, /dpt, /updatedpt  (campaign server)
  /api/sendms/                               (SMS gateway)
Messages are not sent to a phone network: the gateway and the OTP "SMS" are written to stdout.

    python3 stubs/server/campaign_server.py [--port 9012] [--data seed.json]
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

AREA = ("coll_provinsi", "coll_kota", "coll_kecamatan", "coll_kelurahan")
AREA_FIELDS = ("provinsi", "kota", "kecamatan", "kelurahan")


def log(message):
    print(message, flush=True)


class Store:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.enumerators = data["enumerators"]
        self.voters = data["voters"]
        self.lock = threading.Lock()

    def enumerator(self, pin, phone):
        for e in self.enumerators:
            if str(e["coll_pin"]) == pin and e["coll_phone"] == phone:
                return e
        return None

    def voter(self, voter_id):
        return next((v for v in self.voters if v["_id"] == voter_id), None)


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        route = getattr(self, "route_" + self.path.strip("/").replace("/", "_"), None)
        if route is None:
            return self.answer(404, {"sts": "not found"})
        with self.store.lock:
            route(form)

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route_auth(self, form):
        e = self.store.enumerator(form.get("pin", ""), form.get("phone", ""))
        if e is None:
            return self.answer(200, {"sts": "failed", "msg": "PIN atau nomor HP tidak terdaftar"})
        log("SMS to %s: Kode OTP Anda %s" % (e["coll_phone"], form.get("code", "")))
        body = {"sts": "success", "coll_pin": str(e["coll_pin"]), "coll_phone": e["coll_phone"]}
        body.update({k: e[k] for k in AREA})
        self.answer(200, body)

    def route_bio(self, form):
        e = self.store.enumerator(form.get("pin", ""), form.get("phone", ""))
        if e is None or any(e[k] != form.get(f) for k, f in zip(AREA, AREA_FIELDS)):
            return self.answer(404, {"sts": "unknown enumerator"})
        self.answer(200, {"enumerator": e})

    def route_updatebio(self, form):
        e = self.store.enumerator(form.get("pin", ""), form.get("phone", ""))
        if e is None:
            return self.answer(404, {"sts": "unknown enumerator"})
        for key in ("nama", "nik", "jenis_kelamin", "alamat", "photo"):
            e["coll_" + key] = form.get(key, "")
        log("bio of %s updated" % e["_id"])
        self.answer(200, {"sts": "success"})

    def route_dpt(self, form):
        self.answer(200, [v for v in self.store.voters
                          if all(v[k] == form.get(f) for k, f in zip(AREA, AREA_FIELDS))])

    def route_updatedpt(self, form):
        v = self.store.voter(form.get("_id", ""))
        if v is None:
            return self.answer(404, {"sts": "unknown voter"})
        for key in ("dukungan", "keterangan", "nik", "telpon", "alamat", "photo", "latitude", "longitude"):
            v["coll_" + key] = form.get(key, "")
        v["coll_enumerator"] = form.get("user_id", "")
        v["is_completed"] = 1
        v["is_sync"] = 1
        log("voter %s updated by %s" % (v["_id"], v["coll_enumerator"]))
        self.answer(200, {"sts": "success"})

    def route_api_sendms(self, form):
        fields = ("userkey", "passkey", "nohp", "pesan")
        if not all(form.get(k) for k in fields):
            return self.answer(400, {"status": "rejected", "text": "userkey, passkey, nohp and pesan are required"})
        log("SMS to %s (userkey %s): %s" % (form["nohp"], form["userkey"], form["pesan"]))
        self.answer(200, {"status": "sent", "to": form["nohp"]})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=9012)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log("listening on %d" % server.server_address[1])
    server.serve_forever()


if __name__ == "__main__":
    main()
