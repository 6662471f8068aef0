#!/bin/sh
# Local stand-in for the app's backend: stops the Parse server and the PostgreSQL cluster that
# start.sh started. Harmless when they are not running.
DIR=$(cd "$(dirname "$0")" && pwd)
PGBIN=${PGBIN:-/usr/lib/postgresql/15/bin}
PGDATA="$DIR/.pgdata"
RUN="$DIR/.run"

if [ -f "$RUN/server.pid" ]; then
	PID=$(cat "$RUN/server.pid")
	if kill "$PID" 2>/dev/null; then
		i=0
		while kill -0 "$PID" 2>/dev/null && [ $i -lt 20 ]; do i=$((i + 1)); sleep 0.25; done
	fi
	rm -f "$RUN/server.pid"
fi

if [ -f "$PGDATA/postmaster.pid" ]; then
	AS=""
	[ "$(id -u)" = 0 ] && AS="runuser -u postgres --"
	$AS "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop
fi
echo "Parse server stand-in stopped"
