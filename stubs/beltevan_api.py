#!/usr/bin/env python3
"""Stand-in for the Beltevan donations HTTP API, which cannot be had here.

Serves GET /donations?field=F&value=V: the JSON array of the donations in the data file whose
"fields" hold V under F (an empty array when none does). Any other path answers 404.
The data file is read on every request, so it can be edited while the stand-in runs.

Usage: python3 stubs/beltevan_api.py [--port 8089] [--data stubs/donations.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def make_handler(data_path):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            if url.path != "/donations":
                self.send_error(404)
                return
            query = parse_qs(url.query)
            field = query.get("field", [""])[0]
            value = query.get("value", [""])[0]
            with open(data_path, encoding="utf-8") as f:
                donations = json.load(f)
            found = [d for d in donations if (d.get("fields") or {}).get(field) == value]
            body = json.dumps(found).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "donations.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.data))
    print(f"Beltevan API stand-in on http://127.0.0.1:{args.port}, data {args.data}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
