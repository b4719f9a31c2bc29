#!/usr/bin/env python3
"""Prints what the player publishes on CODE/# at the MQTT broker 127.0.0.1:PORT (MQTT 3.1.1, QoS 0):
remote-view frames as 'FRAME <topic> seq=.. <width>x<height> (<bytes> B JPEG) player_foreground=..', every other
message as 'BROKER <topic> <payload>'.   usage: watch.py PORT CODE"""
import base64, json, socket, struct, sys, time

def packet(kind, body):
    n, size = len(body), b""
    while True:
        b, n = n % 128, n // 128
        size += bytes([b | (0x80 if n else 0)])
        if not n: return bytes([kind]) + size + body

def utf(s): return struct.pack(">H", len(s)) + s.encode()

def read(sock, n):
    out = b""
    while len(out) < n:
        chunk = sock.recv(n - len(out))
        if not chunk: raise EOFError
        out += chunk
    return out

def jpeg_size(data):
    """Width and height from the JPEG's start-of-frame marker."""
    i = 2
    while i < len(data):
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if marker in (0xC0, 0xC1, 0xC2):
            h, w = struct.unpack(">HH", data[i + 5:i + 9])
            return w, h
        i += 2 + length
    return None

port, code = int(sys.argv[1]), sys.argv[2]
while True:
    try:
        s = socket.create_connection(("127.0.0.1", port)); break
    except OSError:
        time.sleep(0.5)
s.sendall(packet(0x10, utf("MQTT") + bytes([4, 2]) + struct.pack(">H", 600) + utf("remote-demo-watch")))
s.sendall(packet(0x82, struct.pack(">H", 1) + utf(code + "/#") + b"\x00"))
while True:
    try:
        head = read(s, 1)[0]
        mult, size = 1, 0
        while True:
            b = read(s, 1)[0]; size += (b & 127) * mult; mult *= 128
            if not b & 128: break
        body = read(s, size)
    except EOFError:
        break
    if head >> 4 != 3: continue
    n = struct.unpack(">H", body[:2])[0]
    topic, payload = body[2:2 + n].decode(), body[2 + n:]
    if head & 6: payload = payload[2:]  # packet id (QoS > 0)
    text = payload.decode(errors="replace")
    if topic.endswith("/remote/v2/frame"):
        try:
            f = json.loads(text)
            jpeg = base64.b64decode(f["data"])
            w, h = jpeg_size(jpeg)
            print(f"FRAME {topic} seq={f.get('seq')} {w}x{h} ({len(jpeg)} B JPEG) player_foreground={f.get('player_foreground')}", flush=True)
        except Exception as e:
            print(f"FRAME {topic} (not readable: {e}) {text[:120]}", flush=True)
    elif '"player_details"' in text or '"player_state"' in text or '"resource_usage"' in text:
        continue
    else:
        print(f"BROKER {topic} {text[:300]}", flush=True)
