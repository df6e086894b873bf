#!/usr/bin/env python3
"""Stand-in for the network electrocardiograph that the driver's bionet source talks to.

It listens on a TCP port. On the command 0 0 0 from a connection it sends 82-byte UDP datagrams
to that connection's host at the given UDP port: 2 leading bytes, then five 16-byte frames of
eight big-endian 16-bit samples, leads I, II and V1 to V6, 306 to a millivolt, 100 frames a
second of a synthetic waveform. On 0 1 0, or when that connection closes, it stops. Each
connection is served on its own, so one that opens and closes at once stops nothing.

Usage: stubs/bionet-device.py TCP_PORT UDP_PORT
"""
import math
import socket
import struct
import sys
import threading
import time

GAINS = (1.0, 1.5, -0.4, 0.3, 0.9, 1.3, 1.1, 0.8)


def frame(n):
    # One beat a second: a P wave, a QRS spike and a T wave, in millivolts.
    t = n % 100 / 100
    beat = sum(a * math.exp(-((t - m) / s) ** 2 / 2)
               for a, m, s in ((0.15, 0.2, 0.025), (1.0, 0.4, 0.012), (0.3, 0.65, 0.04)))
    return struct.pack('>8h', *(round(g * beat * 306) for g in GAINS))


def serve(conn, udp_port):
    host = conn.getpeername()[0]
    sending, pending, n, due = False, b'', 0, time.monotonic()
    with conn, socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as udp:
        while True:
            conn.settimeout(max(0.0, due - time.monotonic()) if sending else None)
            try:
                data = conn.recv(64)
                if not data:
                    return
                pending += data
                while len(pending) >= 3:
                    command, pending = pending[:3], pending[3:]
                    if command == b'\0\0\0':
                        sending, due = True, time.monotonic()
                    elif command == b'\0\1\0':
                        sending = False
            except socket.timeout:
                pass
            except OSError:
                return
            if sending and time.monotonic() >= due:
                udp.sendto(b'\0\0' + b''.join(frame(n + i) for i in range(5)), (host, udp_port))
                n, due = n + 5, due + 0.05


def main():
    tcp_port, udp_port = int(sys.argv[1]), int(sys.argv[2])
    with socket.create_server(('', tcp_port), reuse_port=True) as server:
        while True:
            conn, _ = server.accept()
            threading.Thread(target=serve, args=(conn, udp_port), daemon=True).start()


if __name__ == '__main__':
    main()
