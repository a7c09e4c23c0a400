#!/usr/bin/env python3
"""Stand-in for the news site's REST API (WordPress REST API v1 posts endpoints), which can't be
reached here. It serves the posts of a data file on 127.0.0.1:

  GET .../posts/?category=SLUG&number=N&page=P[&search=WORDS]  -> {"found": TOTAL, "posts": [...]}
  GET .../posts/ID                                             -> one post, 404 when unknown
  GET /images/NAME                                             -> a placeholder image

Usage: python3 stubs/api_server.py [PORT [DATA_FILE]]  (defaults 8089 and stubs/posts.json).
"{images}" in the data stands for this server's /images URL.
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    posts = []

    def send(self, status, body, content_type='application/json'):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def with_images(self, value):
        base = 'http://%s/images' % self.headers.get('Host', self.server.server_address[0])
        return json.loads(json.dumps(value).replace('{images}', base))

    def do_GET(self):
        url = urlparse(self.path)
        image = re.fullmatch(r'/images/([\w.-]+)', url.path)
        listing = re.search(r'/posts/?$', url.path)
        single = re.search(r'/posts/(\d+)/?$', url.path)
        post = single and next((p for p in self.posts if p['ID'] == int(single.group(1))), None)
        if image and os.path.isfile(os.path.join(HERE, 'images', image.group(1))):
            with open(os.path.join(HERE, 'images', image.group(1)), 'rb') as f:
                self.send(200, f.read(), 'image/png')
        elif listing:
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            found = [p for p in self.posts if p['category'] == query.get('category')]
            for word in query.get('search', '').lower().split():
                found = [p for p in found if word in (p['title'] + ' ' + p['content']).lower()]
            found.sort(key=lambda p: p['date'], reverse=True)
            number, page = int(query.get('number', 20)), int(query.get('page', 1))
            page_posts = found[(page - 1) * number:page * number]
            self.send(200, json.dumps({'found': len(found), 'posts': self.with_images(page_posts)}).encode())
        elif post:
            self.send(200, json.dumps(self.with_images(post)).encode())
        else:
            self.send(404, b'{"error": "unknown_post", "message": "Unknown post"}')

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    data = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'posts.json')
    with open(data, encoding='utf-8') as f:
        Handler.posts = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('serving on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
