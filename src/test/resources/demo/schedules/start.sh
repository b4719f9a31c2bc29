#!/bin/sh
# The start for the schedules issue: writes the back end's folder from the templates here, with the
# switch, working-hours and reboot times set from now, then runs the README start command on it.
# BUILD_DIR (default target) is Maven's build dir; the output goes to stdout.
set -e
cd "$(dirname "$0")/../../../../.."
D=src/test/resources/demo/schedules
BUILD=${BUILD_DIR:-target}; case "$BUILD" in /*) ;; *) BUILD=$PWD/$BUILD;; esac
# Compile first, so the times below are counted from about when the app starts.
mvn -o -q -B test-compile -Dbuild.dir="$BUILD"
now=$(date +%s)
# Keep the whole run on one date.
left=$(( 86400 - $(date +%s -d "@$now") + $(date +%s -d "$(date +%F -d "@$now")") ))
if [ "$left" -lt 900 ]; then sleep $((left + 5)); now=$(date +%s); fi
hm() { date +%H:%M -d "@$1"; }
switch=$(( (now + 180 + 59) / 60 * 60 ))      # c-now's band closes, c-next's opens
close=$((switch + 60)); open=$((close + 60))   # working hours close for one minute
reboot=$((open + 180))                         # the device has been up more than 5 min by then
B=$(mktemp -d /tmp/schedules-backend.XXXXXX)
mkdir -p "$B/player" && cp -r $D/backend/media "$B/"
today=$(date +%w -d "@$now")
days() { # $1: which weekdays (0 = Sunday) are off
  out=""; for i in 0 1 2 3 4 5 6; do v=true; for o in $1; do [ "$i" = "$o" ] && v=false; done
    n=$(echo sunday monday tuesday wednesday thursday friday saturday | cut -d' ' -f$((i + 1)))
    out="$out${out:+,}\"$n\":$v"; done; echo "{$out}"; }
sed -e "s/__CLOSE__/$(hm $close)/" -e "s/__OPEN__/$(hm $open)/" -e "s/__REBOOT__/$(hm $reboot)/" \
    $D/connection.template.json > "$B/player/connection.json"
sed -e "s/__SWITCH__/$(hm $switch)/g" -e "s/__ALL_DAYS__/$(days '')/g" \
    -e "s/__OTHER_DAYS__/$(days "$today $(( (today + 1) % 7 ))")/" $D/campaigns.template.json > "$B/campaigns.json"
echo "now $(hm $now): switch $(hm $switch), working hours close $(hm $close) open $(hm $open), reboot $(hm $reboot); back end $B"
before=$(stat -c %s "$BUILD/su.log" 2>/dev/null || echo 0)
mvn -o -B test -Plaunch -Dbuild.dir="$BUILD" -Dlaunch.seconds=$((reboot - now + 30)) -Dbackend="$B" -Dbackend.port=18451 \
    -Dsend=10:SCHED-DEMO:"$B/campaigns.json"
echo "SU LOG (new lines of $BUILD/su.log):"; tail -c +$((before + 1)) "$BUILD/su.log"
