#!/usr/bin/env bash
# Starts the program with its stand-ins: the proxy server stand-in (HTTP on port 80, socket on
# 1080, both as the program's server list names them), the small web server of the test site
# (site.example, 127.0.0.2 port 80, so an address needs no port), then the MIDlet Browser in
# MicroEmulator's window. The server host named in the program, the test site's host and the hosts
# of the built-in search engines and bookmarks (www.example.com, www.example.org: the test site
# too) are pointed at this machine through a hosts file (jdk.net.hosts.file). The proxy's news
# page (feed:start, the start page's "News") is the test site's news.html.
# Usage: bash stubs/start.sh [JAD]   (default src/main/jad/Browser.jad; build first: mvn -B -q package -DskipTests)
# ENCRYPTION=yes bash stubs/start.sh runs the JAD with Operette-Encryption: yes, and
# CONNECTION=socket (or http) with that Operette-Connection.
set -eu
cd "$(dirname "$0")/.."
jad=${1:-src/main/jad/Browser.jad}
work=$(mktemp -d)
if [ -n "${ENCRYPTION:-}${CONNECTION:-}" ]; then
    { cat "$jad"; [ -z "${ENCRYPTION:-}" ] || echo "Operette-Encryption: $ENCRYPTION"
      [ -z "${CONNECTION:-}" ] || echo "Operette-Connection: $CONNECTION"; } > "$work/browser.jad"
    jad=$work/browser.jad
fi
printf '127.0.0.1 localhost proxy.example\n127.0.0.2 site.example www.example.com www.example.org\n' > "$work/hosts"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$work/cp" >/dev/null
cp="target/classes:$(cat "$work/cp")"
java -cp "$cp" proxy.ProxyServer --www src/test/resources/www --www-port 80 --bind 127.0.0.2 &
site=$!
java -Djdk.net.hosts.file="$work/hosts" -cp "$cp" proxy.ProxyServer --http 80 --socket 1080 \
    --photo-page http://site.example/echo-photo --key-out "$work/key" --brand stubs/brand \
    --engines stubs/engines --feed start=http://site.example/news.html &
proxy=$!
trap 'kill $proxy $site 2>/dev/null; rm -rf "$work"' EXIT
for i in $(seq 50); do [ -s "$work/key" ] && break; sleep 0.2; done
run="java -Djdk.net.hosts.file=$work/hosts -Dkey=$(cat "$work/key") -cp $cp org.microemu.app.Main Browser --propertiesjad $jad"
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a $run; else $run; fi
