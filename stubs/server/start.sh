#!/bin/sh
# Local stand-in for the app's backend: starts it from nothing on this machine.
# A fresh PostgreSQL cluster each time (all data of the previous run is wiped: database, files,
# outbox), npm ci when node_modules is missing, the Parse server in the background, then the seed.
# The server: http://127.0.0.1:1337/parse (app id "dranonex", client key "dranonex-client-key").
# PostgreSQL: 127.0.0.1:${PGPORT:-5433}. Logs and pid files: stubs/server/.run/. Stop: stop.sh.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
PGBIN=${PGBIN:-/usr/lib/postgresql/15/bin}
PGPORT=${PGPORT:-5433}
PORT=${PORT:-1337}
export PGPORT PORT
PGDATA="$DIR/.pgdata"
RUN="$DIR/.run"

"$DIR/stop.sh" >/dev/null 2>&1 || true
rm -rf "$PGDATA" "$DIR/.data" "$DIR/outbox" "$RUN"
mkdir -p "$PGDATA" "$RUN"

# initdb and postgres refuse to run as root: as root, the cluster belongs to the user postgres.
AS=""
if [ "$(id -u)" = 0 ]; then
	chown postgres "$PGDATA"
	AS="runuser -u postgres --"
fi
$AS "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C >"$RUN/initdb.log" 2>&1
$AS "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w \
	-o "-p $PGPORT -k $PGDATA -c listen_addresses=127.0.0.1" start >"$RUN/pg_ctl.log" 2>&1
"$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres dranonex

cd "$DIR"
if [ ! -d node_modules ]; then
	npm ci --no-audit --no-fund >"$RUN/npm.log" 2>&1
fi

if curl -s "http://127.0.0.1:$PORT/" >/dev/null 2>&1; then
	echo "Port $PORT is taken by another program (another stand-in still running?)" >&2
	exit 1
fi
nohup node index.js >"$RUN/server.log" 2>&1 &
echo $! >"$RUN/server.pid"

i=0
until curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null 2>&1; do
	i=$((i + 1))
	if [ $i -gt 120 ] || ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
		echo "The server did not start; see $RUN/server.log" >&2
		tail -20 "$RUN/server.log" >&2
		exit 1
	fi
	sleep 0.5
done

node seed.js
echo "Parse server stand-in: http://127.0.0.1:$PORT/parse (mails in $DIR/outbox)"
