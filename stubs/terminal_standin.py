#!/usr/bin/env python3
"""Stand-in for the canteen's chip/keypad terminals on the router's RS-485 line (a device we do
not have), to try the router (galrirex.Main) by hand. Python 3 standard library, plus socat.

socat makes a pseudo-terminal pair: the router's end linked as /dev/ttyS90 (--link), the other
opened raw here, playing the terminals at the given addresses (17 18 19, or 17-42). Frames to
them are printed decoded after a CRC-16/MODBUS check (low byte first); a bad one is marked BAD
and not answered. Lines on stdin queue what a terminal reads:
  17 chip 0A1B2C3D   chip reader 0x81 | 17 button 2   keypad 0x01, one byte 2
  17 strip 1234ABCD  strip reader 0x01 (type 1053) | 17 repeat   no data (repeat last answer)
The router's next call that ends the terminal's turn (U poll, ET clock, I answer, Er busy) gets
one queued frame back in one write, [server address, N, 0,0,0,0,0, reader, terminal address,
data..., crc lo, crc hi]; otherwise the terminal stays silent. Frame layouts: the router's
comm/Order.java (to the terminals) and MainPort.serialEvent (from them).
"""
import argparse, atexit, collections, datetime, os, select, shutil, signal
import subprocess, sys, tempfile, time, tty

CALLS = {"U", "ET", "I", "Er"}  # after these the router listens to the terminal
READERS = {"chip": 0x81, "button": 0x01, "strip": 0x01, "repeat": 0x81}
BEEPS = {0x82: "success", 0x88: "refusal"}
NAMES = {"Ek": "logout", "Ec": "clear", "Eh": "volume", "Er": "busy"}


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def say(*words):
    print(datetime.datetime.now().strftime("%H:%M:%S.%f")[:-3], *words, flush=True)


def text(data):
    """Windows-1250 text up to the 0x04 that ends it."""
    end = data.find(4)
    return data[:end if end >= 0 else len(data)].decode("cp1250", "replace")


def describe(cmd, data):
    if cmd == "U":
        return "U poll"
    if cmd == "E":
        return "E line %d: %r" % (data[0], text(data[1:])) if data else "E without data"
    if cmd in NAMES:
        return " ".join([cmd, NAMES[cmd]] + ([repr(text(data))] if text(data) else []))
    if cmd == "ET":
        t = text(data)
        try:
            d = datetime.datetime.strptime(t[:6] + t[8:], "%y%m%d%H%M%S")
        except ValueError:
            return "ET clock, unreadable: %r" % t
        note = "" if t[6:8] == "%02d" % d.isoweekday() else " (weekday should be %02d!)" % d.isoweekday()
        return "ET clock %s, weekday %s%s" % (d.strftime("%a %Y-%m-%d %H:%M:%S"), t[6:8], note)
    if cmd == "I":
        if len(data) < 4 or data[0] != 1 or data[2:4] != b"\x01\x05":
            return "I answer, unexpected header: " + data.hex(" ")
        pairs = [(data[i], data[i + 1]) for i in range(4, len(data) - 1, 2) if data[i] or data[i + 1]]
        kinds = ", ".join("0x%02X=%d %s" % (b, b - 256 * (b > 127), BEEPS.get(b, "?")) for b in sorted({b for b, _ in pairs}))
        odd = " (pairs not (length,1)!)" if any(one != 1 for _, one in pairs) else ""
        return "I answer: segment %d, %d beep(s) of length %s%s" % (data[1], len(pairs), kinds or "-", odd)
    if cmd == "i":
        return "i printer: " + "".join(chr(b) if 32 <= b < 127 else "<%02X>" % b for b in data)
    return "%s (unknown) data %s" % (cmd, data.hex(" "))


class Line:
    def __init__(self, fd, addresses, args):
        self.fd, self.args = fd, args
        self.queues = {a: collections.deque() for a in addresses}
        self.buf, self.bad = bytearray(), False

    def good(self, i):
        n = self.buf[i + 1] if i + 1 < len(self.buf) else 0
        return n >= 6 and i + n <= len(self.buf) and crc16(self.buf[i:i + n - 2]) == \
            self.buf[i + n - 2] | self.buf[i + n - 1] << 8

    def received(self, data):
        self.buf += data
        while len(self.buf) >= 2:
            n = self.buf[1]
            if self.good(0):
                frame = bytes(self.buf[:n])
                del self.buf[:n]
                self.frame(frame)
                continue
            if n >= 6 and len(self.buf) < n and not self.bad:
                return  # the rest of the frame is still to come
            if not self.bad and self.buf[0] in self.queues:
                say("-> %3d BAD frame (CRC or length wrong), not answered: %s"
                    % (self.buf[0], self.buf[:max(n, 2)].hex(" ").upper()))
            self.bad = True  # skip to the next good frame
            i = next((i for i in range(1, len(self.buf) - 1) if self.good(i)), None)
            if i is None:
                del self.buf[:-255]
                return
            del self.buf[:i]
            self.bad = False

    def frame(self, frame):
        address, n = frame[0], frame[1]
        k = 2
        while k < n - 2 and chr(frame[k]).isalpha() and frame[k] < 128:
            k += 1
        cmd = frame[2:k].decode("ascii")
        if address not in self.queues:
            return
        server, data = frame[k] if k < n - 2 else None, frame[k + 1:n - 2]
        if cmd != "U" or not self.args.no_polls:
            say("-> %3d %s%s" % (address, describe(cmd, data),
                                 "   [" + frame.hex(" ").upper() + "]" if self.args.hex else ""))
        if cmd in CALLS and self.queues[address] and server is not None:
            kind, payload = self.queues[address].popleft()
            answer = bytes([server, 11 + len(payload), 0, 0, 0, 0, 0, READERS[kind], address]) + payload
            crc = crc16(answer)
            answer += bytes([crc & 0xFF, crc >> 8])
            os.write(self.fd, answer)  # the whole frame in one write
            say("<- %3d %s %s   [%s]" % (address, kind, payload.hex().upper(), answer.hex(" ").upper()))

    def command(self, line):
        words = line.split() + [""]
        try:
            address, kind, value = int(words[0]), words[1], words[2]
            payload = bytes([int(value)]) if kind == "button" else bytes.fromhex(value) * (kind != "repeat")
            self.queues[address], READERS[kind]
        except (ValueError, KeyError, IndexError) as e:
            if words[0]:
                say("?? %r (%s): use '17 chip 0A1B2C3D', '17 button 2', '17 strip 1234ABCD' or '17 repeat'"
                    % (line.strip(), e))
            return
        self.queues[address].append((kind, payload))
        say("   %d: %s %s queued for the next call" % (address, kind, payload.hex().upper()))


def addresses(specs):  # "17" or "17-42"
    return [a for spec in specs for a in range(int(spec.split("-")[0]), int(spec.split("-")[-1]) + 1)]


def start_socat(link):
    if os.path.exists(link) and not os.path.islink(link):
        sys.exit(link + " is not a link: choose another --link")
    folder = tempfile.mkdtemp(prefix="standin")
    ours = os.path.join(folder, "terminals")
    socat = subprocess.Popen(["socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + ours])
    atexit.register(lambda: (socat.terminate(), socat.wait(5), shutil.rmtree(folder, True)))
    for _ in range(50):
        if os.path.exists(link) and os.path.exists(ours):
            return ours
        if socat.poll() is not None:
            break
        time.sleep(0.1)
    sys.exit("socat made no pseudo-terminals")


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    p.add_argument("address", nargs="+", help="terminal addresses to play: 17 18 or 17-42")
    p.add_argument("--link", default="/dev/ttyS90", help="the router's end (default /dev/ttyS90)")
    p.add_argument("--no-polls", action="store_true", help="do not print U polls")
    p.add_argument("--hex", action="store_true", help="print each frame's bytes too")
    args = p.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    fd = os.open(start_socat(args.link), os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    line = Line(fd, addresses(args.address), args)
    say("terminals %s on %s; type e.g. '17 chip 0A1B2C3D'" % (sorted(line.queues), args.link))
    inputs, pending = [fd, sys.stdin.fileno()], b""
    try:
        while True:
            for ready in select.select(inputs, [], [])[0]:
                data = os.read(ready, 4096)
                if ready == fd:
                    line.received(data)
                elif not data:
                    inputs.remove(ready)  # stdin ended: go on answering polls
                else:
                    *lines, pending = (pending + data).split(b"\n")
                    for text_line in lines:
                        line.command(text_line.decode(errors="replace"))
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
