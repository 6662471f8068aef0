#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework resources, unzip, PostgreSQL, Apertium),
# starts the server stand-in (which runs npm ci itself), builds the app and runs all tests, then stops
# the stand-in.
set -euo pipefail
cd "$(dirname "$0")"

export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq aapt android-framework-res unzip postgresql curl \
	apertium apertium-eng-spa apertium-eng-cat apertium-spa-cat apertium-es-pt apertium-por-cat >/dev/null

stubs/server/start.sh
trap 'stubs/server/stop.sh' EXIT
mvn -B test
