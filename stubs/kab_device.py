#!/usr/bin/env python3
"""Stand-in for the Dayton Audio KAB DSP amplifier, a USB serial device these machines lack.

It is not the device's firmware: it opens a pseudo-terminal, prints the slave's path on its
first line, and answers on it as KABX expects the device to, from a state of its own:
- the application protocol, frames a5 5a CMD LEN payload... 16 (see Serial.checkData and
  DataModel.changeAppData): handshake, read a block, write a slot or a DRC group, save;
- the bootloader, frames 55 LEN CMD a3 a2 a1 a0 data... SUM (see UpgradeService):
  read version, read/erase/write flash, read/write EEPROM, restart.
Every write it applies is printed as "CMD INDEX VALUE" (hex value), a save as "saved".
Usage: python3 stubs/kab_device.py [DUMP_FILE [--stuck-mark]]; on exit it writes its flash
(64 KiB) and EEPROM (1 KiB) to DUMP_FILE. Ending it closes the pty, which is how the device is
lost. With --stuck-mark the EEPROM's boot mark (0x3ff) keeps 0x00 whatever is written to it.
"""
import os
import pty
import signal
import sys
import tty

VERSION_FRAME = bytes.fromhex("a5 5a 00 07 03 02 18 07 01 24 00 16")
BOOT_VERSION = bytes([2, 0, 1, 8, 0, 1])


def eq_set(bands):
    """Slots of an EQ set: three header slots, then enable, type, frequency, Q, gain per band."""
    slots = [0, 0, 0]
    for enable, kind, freq, gain in bands:
        slots += [enable, kind, freq, 724, gain]
    return slots


def gain(lo, hi):
    """An EQ gain as the device keeps it: a fraction byte and a signed byte."""
    return lo | (hi & 0xff) << 8


def word(value):
    return value & 0xffff


state = {
    0x09: [0, 0, 0, 8191, 8191, 0, 0, 1, 0, 0, 0, 0, 0, 0],  # unmuted, volume, L/R swap on
    0x0a: [0, 0, 0, 8191, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0],
    0x81: [1, word(-6000), 5, 10, 300],                     # noise suppressor
    0x83: [1, 120, 40, 0],                                  # virtual bass
    0x84: [1, 70],                                          # 3D
    0x97: eq_set([(1, 0, 31, gain(0x80, 3)), (1, 0, 62, 0), (1, 0, 125, gain(0x7f, -5)),
                  (1, 0, 250, 0), (1, 0, 500, 0), (0, 0, 1000, 0), (1, 0, 2000, 0),
                  (1, 3, 4000, 0), (1, 0, 8000, 0), (1, 0, 16000, gain(0, 6))]),
    0x98: [1, 300, 0, 724, 724, 0, 0, word(-2000), 100, 100, 200, 1, 1, 10, 1000, 1000, 500, 4096, 4096],
    0x99: [1, 1],                                           # sub phase
    0x9a: eq_set([(0, 0, 200, 0), (0, 0, 200, 0), (1, 3, 220, 0), (1, 3, 220, 0), (1, 0, 300, gain(0, -2)),
                  (0, 0, 200, 0), (0, 0, 200, 0), (0, 0, 200, 0), (0, 0, 200, 0), (0, 0, 200, 0)]),
    0x9b: [0, 300, 0, 724, 724, 0, 0, word(-1000), 100, 100, 300, 1, 1, 5, 1000, 1000, 800, 4096, 4096],
}
saved = {cmd: list(slots) for cmd, slots in state.items()}
flash = bytearray(b"\xff" * 0x10000)
eeprom = bytearray(b"\xff" * 0x400)
eeprom[0x3ff] = 0x00  # boot mark set
STUCK_MARK = "--stuck-mark" in sys.argv[2:]


def log(text):
    print(text, flush=True)


def app_frame(frame):
    """Answers one application frame a5 5a CMD LEN payload 16."""
    cmd, length, payload = frame[2], frame[3], frame[4:-1]
    if cmd == 0x00 and length == 0:
        return VERSION_FRAME
    if cmd == 0xfd:
        for key, slots in state.items():
            saved[key] = list(slots)
        log("saved")
        return bytes([cmd])
    if cmd not in state:
        return b""
    slots = state[cmd]
    if length == 0:
        body = bytes([0]) + b"".join(v.to_bytes(2, "little") for v in slots)
        return bytes([0xa5, 0x5a, cmd, len(body)]) + body + b"\x16"
    if length == 3:
        first, values = payload[0], [payload[1:3]]
    elif length == 7 and cmd in (0x98, 0x9b):
        first, values = 5 + 3 * (payload[0] - 4), [payload[1:3], payload[3:5], payload[5:7]]
    else:
        return b""
    for offset, raw in enumerate(values):
        slots[first + offset] = int.from_bytes(raw, "little")
        log("%02x %d %04x" % (cmd, first + offset, slots[first + offset]))
    return bytes([cmd])


def boot_answer(cmd, address, data=b""):
    frame = bytes([0x55, len(data) + 6, cmd]) + address.to_bytes(4, "big") + data
    return frame + bytes([sum(frame) & 0xff])


def boot_frame(frame):
    """Answers one bootloader frame 55 LEN CMD a3 a2 a1 a0 data SUM."""
    if sum(frame[:-1]) & 0xff != frame[-1]:
        return boot_answer(0xee, 0x04000000)
    cmd, address, data = frame[2], int.from_bytes(frame[3:7], "big"), frame[7:-1]
    if cmd == 0x00:
        return boot_answer(cmd, address, BOOT_VERSION)
    if cmd in (0x01, 0x04):
        memory = flash if cmd == 0x01 else eeprom
        return boot_answer(cmd, address, bytes(memory[address:address + data[0]]))
    if cmd == 0x02:
        flash[address:] = b"\xff" * (len(flash) - address)
    elif cmd in (0x03, 0x05):
        memory = flash if cmd == 0x03 else eeprom
        memory[address:address + len(data)] = data
        if STUCK_MARK:
            eeprom[0x3ff] = 0x00
    elif cmd == 0x09:
        log("restart")
    else:
        return boot_answer(0xee, 0x05000000)
    return boot_answer(cmd, address)


def take_frame(buffer):
    """Splits the first whole frame off the buffer: (frame, rest), frame None while incomplete."""
    while buffer and buffer[0] not in (0xa5, 0x55):
        buffer = buffer[1:]
    if len(buffer) < 4:
        return None, buffer
    size = buffer[3] + 5 if buffer[0] == 0xa5 else buffer[1] + 2
    if len(buffer) < size:
        return None, buffer
    return buffer[:size], buffer[size:]


def main():
    master, slave = pty.openpty()
    tty.setraw(slave)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    log(os.ttyname(slave))
    buffer = b""
    try:
        while True:
            buffer += os.read(master, 4096)
            frame, buffer = take_frame(buffer)
            while frame:
                answer = app_frame(frame) if frame[0] == 0xa5 else boot_frame(frame)
                if answer:
                    os.write(master, answer)
                frame, buffer = take_frame(buffer)
    finally:
        os.close(master)
        os.close(slave)
        if len(sys.argv) > 1:
            with open(sys.argv[1], "wb") as dump:
                dump.write(flash + eeprom)


if __name__ == "__main__":
    main()
