#!/bin/sh
# Stand-in for a serial electrocardiograph (ek12t, btl, axion, fastecg, fastecg_amp, pe1201a,
# miniecg, ucard), and with a udp: target for the sapa device: it writes a file's bytes over and
# over at a steady pace and answers nothing.
# A serial target is a pseudo-terminal that socat links at the given path, by default
# /dev/ttyUSB0, which the driver lists as "PTY Device"; udp:HOST:PORT sends each chunk as a
# datagram instead.
# Usage: stubs/serial-device.sh FILE BYTES_PER_SECOND [PATH | udp:HOST:PORT]
file=$1
rate=$2
target=${3:-/dev/ttyUSB0}
case $target in
    udp:*) out="UDP-SENDTO:${target#udp:}" ;;
    *) out="PTY,link=$target,raw,echo=0" ;;
esac
while :; do cat "$file"; done | pv -q -L "$rate" | socat -u STDIN "$out"
