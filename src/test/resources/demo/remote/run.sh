#!/bin/sh
# The start for remote control and screen capture, run from /work/main. Two runs of the player REM010
# against the back end in backend/, with a mosquitto on port 18610; watch.py prints what the player publishes
# (FRAME / BROKER lines) and the su stand-in's log shows the shell commands that reached the device (SU lines).
# The screen is 960x540 (-Dqualifiers). -Dcapture=allow: the person at the player allows screen capture when it asks (standin.ProjectedScreen); a
# consent serves one capture, so run 1 shows input, remote view and recovery, run 2 a proof screenshot.
# BUILD names the build dir (default target); extra Maven arguments are passed on.
D=src/test/resources/demo/remote
C=$D/commands
BUILD=${BUILD:-target}
SU="$BUILD/su.log"
BE=${BE:-/tmp/remote-demo-backend}
/usr/sbin/mosquitto -p 18610 > /dev/null 2>&1 & BROKER=$!
python3 $D/watch.py 18610 REM010 & WATCH=$!
for run in 1 2; do
  rm -rf "$BE" && cp -r $D/backend "$BE"
  mark=$(cat "$SU" 2>/dev/null | wc -l)
  echo "DEMO run $run"
  if [ $run = 1 ]; then
    SEND=12:REM010/remote/v2/command:$C/press_back.json,12:REM010/remote/v2/command:$C/press_home.json,13:REM010/remote/v2/command:$C/click.json,13:REM010/remote/v2/command:$C/scroll.json,14:REM010/remote/v2/command:$C/send_text.json,14:REM010/remote/v2/command:$C/screen_rotate.json,15:REM010/remote/v2/command:$C/action_reboot.json,17:REM010/remote/v2/command:$C/start_remote_view.json,20:REM010/remote/v2/command:$C/high_res.json,23:REM010/remote/v2/command:$C/stop_remote_view.json,26:REM010/remote/v2/command:$C/restart_player.json,26:REM010/remote/v2/command:$C/resume_player.json,26:REM010/remote/v2/command:$C/reboot_device.json
  else
    SEND=12:REM010:$C/capture_proof_screenshot.json
  fi
  mvn -o -B test -Plaunch -Dlaunch.seconds=30 -Dbroker=tcp://127.0.0.1:18610 -Dbackend="$BE" -Dcapture=allow \
    -Dqualifiers=w960dp-h540dp -Dbuild.dir="$BUILD" -Dsend=$SEND "$@"
  tail -n +$((mark + 1)) "$SU" | cut -f2- | sed 's/^/SU /'
done
kill $WATCH $BROKER 2>/dev/null
