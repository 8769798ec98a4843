#!/usr/bin/env bash
# Builds both modules and runs every test. Brings up what the tests need on loopback: PostgreSQL
# and MariaDB from Debian's packages (installed when absent), each in a throwaway data folder.
set -euo pipefail
cd "$(dirname "$0")/.."

need=()
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || need+=(postgresql)
command -v mariadbd >/dev/null 2>&1 || need+=(mariadb-server)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

run=$(mktemp -d /tmp/lte-test.XXXXXX)
chmod 755 "$run"
pg_bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
export PG_PORT=55432 MARIADB_PORT=53306
cleanup() {
	su postgres -c "$pg_bin/pg_ctl -D $run/pg -m immediate stop" >/dev/null 2>&1 || true
	[ -f "$run/mariadb/mariadb.pid" ] && kill "$(cat "$run/mariadb/mariadb.pid")" 2>/dev/null || true
	sleep 1; rm -rf "$run"
}
trap cleanup EXIT

# PostgreSQL: database lte, user lte (password lte)
mkdir -p "$run/pg" && chown postgres "$run/pg"
su postgres -c "$pg_bin/initdb -D $run/pg -A trust -U postgres" >/dev/null
su postgres -c "$pg_bin/pg_ctl -D $run/pg -w -l $run/pg/server.log -o '-p $PG_PORT -k $run/pg -c listen_addresses=127.0.0.1' start" >/dev/null
psql -h 127.0.0.1 -p $PG_PORT -U postgres -qc "create user lte password 'lte'" -c "create database lte owner lte"

# MariaDB: database lte, user lte (password lte)
mkdir -p "$run/mariadb" && chown mysql "$run/mariadb"
mariadb-install-db --user=mysql --datadir="$run/mariadb" --auth-root-authentication-method=normal >/dev/null
mariadbd --user=mysql --datadir="$run/mariadb" --port=$MARIADB_PORT --bind-address=127.0.0.1 \
	--socket="$run/mariadb/mariadb.sock" --pid-file="$run/mariadb/mariadb.pid" --skip-log-bin >"$run/mariadb/server.log" 2>&1 &
for i in $(seq 60); do mariadb --socket="$run/mariadb/mariadb.sock" -uroot -e "select 1" >/dev/null 2>&1 && break; sleep 1; done
mariadb --socket="$run/mariadb/mariadb.sock" -uroot -e "create database lte; create user 'lte'@'127.0.0.1' identified by 'lte'; grant all on lte.* to 'lte'@'127.0.0.1';"

mvn -B verify
