#!/bin/sh
# The start for proof of play, run from /work/main. The back end (a copy of backend/) answers 503
# for both proof-of-play routes at first. Once the first ad report has come in and failed, ad reports come
# back up (the waiting plays are then sent), then answer 422 for a while (dropped, not retried), then 200.
# Content reports come back up once the first content round (two minutes after playback starts) has failed.
# A mosquitto on port 18607 is the broker; -Dlisten prints what reaches the player's topic (MQTT lines).
# Extra Maven arguments (e.g. -Dbuild.dir=...) are passed on.
D=src/test/resources/demo/pop
BE=${BE:-/tmp/pop-demo-backend}
rm -rf "$BE" && cp -r $D/backend "$BE"
echo 503 > "$BE/player/ad-campaign-proof-of-play.status"
echo 503 > "$BE/player/content-proof-of-play.status"
/usr/sbin/mosquitto -p 18607 > /dev/null 2>&1 & BROKER=$!
(
  until grep -q ad-campaign-proof-of-play "$BE/requests.log" 2>/dev/null; do sleep 1; done
  sleep 14; echo "DEMO ad proof of play: back end up"; rm "$BE/player/ad-campaign-proof-of-play.status"
  sleep 14; echo "DEMO ad proof of play: back end answers 422"; echo 422 > "$BE/player/ad-campaign-proof-of-play.status"
  sleep 7; echo "DEMO ad proof of play: back end answers 200"; rm "$BE/player/ad-campaign-proof-of-play.status"
  until grep -q content-proof-of-play "$BE/requests.log"; do sleep 1; done
  sleep 3; echo "DEMO content proof of play: back end up"; rm "$BE/player/content-proof-of-play.status"
) & SCRIPT=$!
mvn -o -B test -Plaunch -Dlaunch.seconds=175 -Dbroker=tcp://127.0.0.1:18607 -Dbackend="$BE" -Dbackend.port=18606 \
  -Dsend=10:POP600:$D/campaign.json -Dlisten=POP600 "$@"
kill $SCRIPT $BROKER 2>/dev/null
