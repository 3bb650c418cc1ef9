#!/bin/bash
# lan-pair.sh: a two-computer LAN on one host, for trying LAN sync between two running copies of kipass.
# It makes two network namespaces joined by a veth pair with site-local IPv4 addresses (multicast works on the
# link, so mDNS discovery does too), runs one command in each with its own home folder, waits for both, then
# removes the namespaces. Needs root and iproute2 (`apt-get install -y iproute2`).
#
# usage: stubs/lan-pair.sh CMD_A [CMD_B]      (CMD_B defaults to CMD_A; each runs as `sh -c CMD`)
# Each command sees: LAN_SIDE (a or b), LAN_ADDR (its address), LAN_HOME (its home folder, also HOME,
# -Duser.home through JAVA_TOOL_OPTIONS, and -Duser.home in JAVA_OPTS for ./kipass) and HOSTNAME=kipass-<side>.
# X clients reach the display through its socket file: DISPLAY=:N works in both namespaces, TCP displays do not.
# Settings (environment):
#   LAN_PAIR_DIR  folder holding a/home and b/home (default: a new temporary folder, kept afterwards)
#   LAN_PAIR_NET  first three numbers of the /24 subnet to use (default 10.213.7; must be a private range)
# example: stubs/lan-pair.sh 'cd /work/main && ./kipass "$LAN_HOME/base.kdbx"'
set -euo pipefail

[ $# -ge 1 ] && [ $# -le 2 ] || { sed -n '7,9p' "$0" >&2; exit 2; }
[ "$(id -u)" -eq 0 ] || { echo "lan-pair.sh: needs root (ip netns)" >&2; exit 1; }
command -v ip >/dev/null || { echo "lan-pair.sh: ip not found: apt-get install -y iproute2" >&2; exit 1; }

cmd_a=$1
cmd_b=${2:-$1}
net=${LAN_PAIR_NET:-10.213.7}
dir=${LAN_PAIR_DIR:-$(mktemp -d /tmp/lan-pair.XXXX)}
ns_a=kipass-a-$$
ns_b=kipass-b-$$

cleanup() {
    ip netns del "$ns_a" 2>/dev/null || true
    ip netns del "$ns_b" 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 130' INT TERM

ip netns add "$ns_a"
ip netns add "$ns_b"
# One veth pair, one end in each namespace, both named lan0 (deleting a namespace removes the pair).
ip link add lan0 netns "$ns_a" type veth peer name lan0 netns "$ns_b"
for side in a b; do
    ns=ns_$side
    addr=$net.$([ $side = a ] && echo 1 || echo 2)
    ip -n "${!ns}" addr add "$addr/24" dev lan0
    ip -n "${!ns}" link set lo up
    ip -n "${!ns}" link set lan0 up multicast on
    # mDNS goes to 224.0.0.251: route all multicast through the link.
    ip -n "${!ns}" route add 224.0.0.0/4 dev lan0
    mkdir -p "$dir/$side/home"
done
echo "lan-pair.sh: $ns_a $net.1 home $dir/a/home, $ns_b $net.2 home $dir/b/home" >&2

run() { # side namespace address command
    local home=$dir/$1/home
    ip netns exec "$2" env LAN_SIDE="$1" LAN_ADDR="$3" LAN_HOME="$home" HOME="$home" HOSTNAME="kipass-$1" \
        JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:+$JAVA_TOOL_OPTIONS }-Duser.home=$home" \
        JAVA_OPTS="${JAVA_OPTS:+$JAVA_OPTS }-Duser.home=$home" \
        sh -c "$4"
}
run a "$ns_a" "$net.1" "$cmd_a" & pid_a=$!
run b "$ns_b" "$net.2" "$cmd_b" & pid_b=$!
status=0
wait $pid_a || status=$?
wait $pid_b || status=$?
exit $status
