#!/usr/bin/env python3
"""Stand-in for the upload server: takes the app's multipart POST (part "file"), saves the file
in the folder given (default /tmp/spedycja-uploads) and answers {"status": "OK"}.
Usage: server.py [PORT [FOLDER]]; the app's default upload URL is http://127.0.0.1:8088/upload."""
import os
import sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
FOLDER = sys.argv[2] if len(sys.argv) > 2 else "/tmp/spedycja-uploads"


class Upload(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers["Content-Length"]))
        message = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        saved = []
        for part in message.iter_parts():
            if part.get_param("name", header="content-disposition") == "file" and part.get_filename():
                name = os.path.basename(part.get_filename())
                with open(os.path.join(FOLDER, name), "wb") as out:
                    out.write(part.get_payload(decode=True))
                saved.append(name)
        print("saved", saved, flush=True)
        self.send_response(200 if saved else 400)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(b'{"status": "OK"}' if saved else b'{"status": "NO FILE"}')


os.makedirs(FOLDER, exist_ok=True)
HTTPServer(("127.0.0.1", PORT), Upload).serve_forever()
