#!/usr/bin/env python3
"""Stand-in for the outside web services the device calls: the cloud file store (G-code links,
the upgrade script, the device info upload), the camera stream's snapshot and the AI relayer.

    stubs/cloud_http.py [port, default 8090] [folder, default stubs/cloud_files]

GET serves the files of the folder (sample.gcode, upgrade.sh, snapshot.jpg: a blank placeholder
picture). Every POST is answered 200 and recorded: its path, query, and the names and sizes of
its multipart fields (text fields with their values), or its body. Each record is printed and
written as a JSON file to $STUBS_POSTS (default run/stubs/posts).
"""
import json
import os
import sys
import threading
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TYPES = {".gcode": "text/plain", ".sh": "text/x-shellscript", ".jpg": "image/jpeg", ".json": "application/json"}


class Handler(BaseHTTPRequestHandler):
    folder = "stubs/cloud_files"
    records = "run/stubs/posts"
    count = 0
    lock = threading.Lock()

    def answer(self, status, body, content_type="text/plain"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = os.path.normpath(urlsplit(self.path).path.lstrip("/"))
        path = os.path.join(self.folder, name)
        if name.startswith("..") or not os.path.isfile(path):
            self.answer(404, b"not found")
            return
        with open(path, "rb") as f:
            self.answer(200, f.read(), TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        record = {"time": time.strftime("%H:%M:%S"), "path": url.path,
                  "query": {k: v[0] for k, v in parse_qs(url.query).items()}}
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/form-data"):
            message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
            record["fields"] = []
            for part in message.iter_parts():
                payload = part.get_payload(decode=True) or b""
                field = {"name": part.get_param("name", header="content-disposition"), "size": len(payload)}
                if part.get_filename():
                    field["filename"] = part.get_filename()
                    field["type"] = part.get_content_type()
                else:
                    field["value"] = payload.decode(errors="replace")
                record["fields"].append(field)
        else:
            record["body"] = body.decode(errors="replace")
        with Handler.lock:
            Handler.count += 1
            name = os.path.join(self.records, "%04d" % Handler.count)
        os.makedirs(self.records, exist_ok=True)
        with open(name + ".tmp", "w") as f:
            json.dump(record, f, indent=2)
        os.replace(name + ".tmp", name + ".json")  # a reader sees whole records only
        print("POST " + json.dumps(record), flush=True)
        self.answer(200, b"ok")

    def log_message(self, format, *args):
        if self.command == "GET":
            print("GET %s %s" % (self.path, args[1] if len(args) > 1 else ""), flush=True)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    Handler.folder = sys.argv[2] if len(sys.argv) > 2 else Handler.folder
    Handler.records = os.environ.get("STUBS_POSTS", Handler.records)
    print("Web services stand-in on port %d serving %s, posts recorded in %s" % (port, Handler.folder, Handler.records), flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
