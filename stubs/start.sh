#!/usr/bin/env bash
# Installs (where missing) and starts what the tests and the app need on this machine, safe to repeat:
# PostgreSQL (Debian), the real parse-server from npm with our cloud code on port 1337, and the
# app-server stand-in on port 80. Logs go to target/stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
LOG=target/stubs

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res postgresql
fi

if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then pg_createcluster 15 main; fi
read -r PGVER PGCLUSTER _ <<<"$(pg_lsclusters -h | head -1)"
pg_ctlcluster "$PGVER" "$PGCLUSTER" start 2>/dev/null || true
for i in $(seq 30); do runuser -u postgres -- pg_isready -q && break; sleep 1; done
runuser -u postgres -- psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 \
  || runuser -u postgres -- psql -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
runuser -u postgres -- psql -qtAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
  || runuser -u postgres -- psql -qc "CREATE DATABASE parse OWNER parse"

[ -x stubs/parse/node_modules/.bin/parse-server ] || (cd stubs/parse && npm ci --no-audit --no-fund)

up() { curl -s -o /dev/null "$1"; }
if ! up http://localhost:1337/parse/health; then
  nohup stubs/parse/node_modules/.bin/parse-server --appId webviewer --masterKey stubMasterKey \
    --databaseURI postgres://parse:parse@localhost:5432/parse --cloud stubs/parse/cloud/main.js \
    --port 1337 --mountPath /parse --logsFolder target/stubs/logs --serverURL http://localhost:1337/parse >"$LOG/parse.log" 2>&1 &
fi
if ! up http://localhost:80/admin/clicks; then
  nohup node stubs/appserver/server.js >"$LOG/appserver.log" 2>&1 &
fi
for i in $(seq 60); do
  if up http://localhost:1337/parse/health && up http://localhost:80/admin/clicks; then
    # The app reads Question before it may have written one: create the class (the server refuses
    # that to clients). An existing class answers an error, which is fine.
    curl -s -o /dev/null -X POST http://localhost:1337/parse/schemas/Question -H 'X-Parse-Application-Id: webviewer' \
      -H 'X-Parse-Master-Key: stubMasterKey' -H 'Content-Type: application/json' -d '{"className":"Question"}'
    exit 0
  fi
  sleep 1
done
echo "services did not start; see $LOG" >&2
tail -20 "$LOG"/*.log >&2
exit 1
