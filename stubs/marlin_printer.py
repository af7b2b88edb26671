#!/usr/bin/env python3
"""Stand-in for a Marlin 3D printer on USB serial: there is no printer here.

    stubs/marlin_printer.py [device path, default /dev/ttyACM0] [--move-delay SECONDS]

It opens a pseudo-terminal, links it at the device path (removed again when it ends) and answers
each line as Marlin does: "ok" after each command, temperature reports for M105 and while M109 or
M190 wait, the position for M114, and 'echo:Unknown command' for a command it does not know.
Heaters approach their targets over time; --move-delay holds the answer to each move, so that a
print lasts long enough to pause. Every line received is printed with its time.
"""
import argparse
import os
import pty
import signal
import sys
import time
import tty

AMBIENT = 25.0
HEAT_RATE = 40.0  # degrees a second, up or down
KNOWN = {"G4", "G21", "G29", "M17", "M18", "M84", "M106", "M107", "M110", "M115", "M117",
         "M201", "M203", "M204", "M205", "M220", "M221", "M300", "M400", "M500", "M501"}


class Heater:
    def __init__(self):
        self.current, self.target, self.at = AMBIENT, 0.0, time.monotonic()

    def update(self):
        now = time.monotonic()
        step, self.at = HEAT_RATE * (now - self.at), now
        goal = max(self.target, AMBIENT)
        if self.current < goal:
            self.current = min(goal, self.current + step)
        else:
            self.current = max(goal, self.current - step)
        return self


class Printer:
    def __init__(self, move_delay):
        self.move_delay = move_delay
        self.hotend, self.bed = Heater(), Heater()
        self.pos = {"X": 0.0, "Y": 0.0, "Z": 0.0, "E": 0.0}
        self.relative, self.relative_e = False, False

    def report(self):
        h, b = self.hotend.update(), self.bed.update()
        return "T:%.2f /%.2f B:%.2f /%.2f @:0 B@:0" % (h.current, h.target, b.current, b.target)

    def handle(self, line, send):
        words = line.split(";")[0].split()
        if not words:
            return
        cmd, args = words[0].upper(), {w[0].upper(): w[1:] for w in words[1:] if w}
        if cmd in ("G0", "G1"):
            for axis in "XYZE":
                if axis in args:
                    rel = self.relative_e if axis == "E" else self.relative
                    value = float(args[axis])
                    self.pos[axis] = self.pos[axis] + value if rel else value
            time.sleep(self.move_delay)
        elif cmd == "G28":
            for axis in [a for a in "XYZ" if a in args] or "XYZ":
                self.pos[axis] = 0.0
        elif cmd in ("G90", "G91"):
            self.relative = self.relative_e = cmd == "G91"
        elif cmd in ("M82", "M83"):
            self.relative_e = cmd == "M83"
        elif cmd == "G92":
            for axis in [a for a in "XYZE" if a in args] or "XYZE":
                self.pos[axis] = float(args.get(axis) or 0)
        elif cmd == "M105":
            send("ok " + self.report())
            return
        elif cmd in ("M104", "M140", "M109", "M190"):
            heater = self.hotend if cmd in ("M104", "M109") else self.bed
            heater.update().target = float(args.get("S", args.get("R", 0)))
            if cmd in ("M109", "M190"):
                while abs(heater.update().current - max(heater.target, AMBIENT)) > 0.5:
                    send(" " + self.report())
                    time.sleep(0.25)
        elif cmd == "M114":
            p = self.pos
            send("X:%.2f Y:%.2f Z:%.2f E:%.2f Count X:%d Y:%d Z:%d"
                 % (p["X"], p["Y"], p["Z"], p["E"], p["X"] * 80, p["Y"] * 80, p["Z"] * 400))
        elif cmd == "G4":
            time.sleep(float(args.get("P", 0)) / 1000 + float(args.get("S", 0)))
        elif cmd not in KNOWN:
            send('echo:Unknown command: "%s"' % line.strip())
        send("ok")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for a Marlin printer on a pseudo-terminal")
    parser.add_argument("device", nargs="?", default="/dev/ttyACM0")
    parser.add_argument("--move-delay", type=float, default=0.0, help="seconds before a move answers")
    options = parser.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(options.device):
        os.remove(options.device)
    os.symlink(os.ttyname(slave), options.device)

    def stop(*_):
        if os.path.islink(options.device):
            os.remove(options.device)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("Marlin printer stand-in on %s (%s)" % (options.device, os.ttyname(slave)), flush=True)

    printer = Printer(options.move_delay)

    def send(text):
        os.write(master, (text + "\n").encode())

    pending = b""
    try:
        while True:
            pending += os.read(master, 4096)
            while b"\n" in pending:
                raw, pending = pending.split(b"\n", 1)
                line = raw.decode(errors="replace").strip()
                if line:
                    print("%s %s" % (time.strftime("%H:%M:%S"), line), flush=True)
                    printer.handle(line, send)
    except OSError:
        pass
    finally:
        stop()


if __name__ == "__main__":
    main()
