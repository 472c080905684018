#!/bin/bash
# Brings the gateway stand-in (stubs/gateway/Gateway.java, modules in stubs/gateway/bus.conf) up
# or down. "up" makes network namespace hdlbus joined to this machine by a veth pair
# (hdl0 10.77.0.1/24 here <-> hdl1 10.77.0.2/24 in hdlbus) and starts the stand-in there on UDP
# port 6000, in the background; "down" stops it and removes the pair and the namespace. Both are
# idempotent. Needs root and iproute2. Log: $GATEWAY_LOG (default /tmp/hdl-gateway.log).
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
NS=hdlbus
LOG="${GATEWAY_LOG:-/tmp/hdl-gateway.log}"
PIDFILE=/tmp/hdl-gateway.pid

running() {
    [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

case "$1" in
up)
    ip netns list | grep -qw "$NS" || ip netns add "$NS"
    ip link show hdl0 >/dev/null 2>&1 || ip link add hdl0 type veth peer name hdl1 netns "$NS"
    ip addr show dev hdl0 | grep -q "10.77.0.1/24" || ip addr add 10.77.0.1/24 dev hdl0
    ip link set hdl0 up
    ip -n "$NS" addr show dev hdl1 | grep -q "10.77.0.2/24" || ip -n "$NS" addr add 10.77.0.2/24 dev hdl1
    ip -n "$NS" link set hdl1 up
    ip -n "$NS" link set lo up
    if running; then
        echo "gateway stand-in already running (pid $(cat "$PIDFILE"))"
        exit 0
    fi
    ip netns exec "$NS" java "$DIR/gateway/Gateway.java" "$DIR/gateway/bus.conf" >"$LOG" 2>&1 &
    echo $! >"$PIDFILE"
    for _ in $(seq 1 60); do
        grep -q "listening" "$LOG" 2>/dev/null && { echo "gateway stand-in up at 10.77.0.2:6000 (log $LOG)"; exit 0; }
        running || break
        sleep 0.5
    done
    echo "gateway stand-in failed to start, see $LOG" >&2
    cat "$LOG" >&2
    exit 1
    ;;
down)
    if running; then
        kill "$(cat "$PIDFILE")"
    fi
    rm -f "$PIDFILE"
    ip link show hdl0 >/dev/null 2>&1 && ip link del hdl0
    ip netns list | grep -qw "$NS" && ip netns del "$NS"
    echo "gateway stand-in down"
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
