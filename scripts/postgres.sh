#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it and creates the project's
# database, whose server messages are in French. Runs as root. The database is the one of the
# default BACKEND_DB_URL: backend on localhost:5432, user postgres, password backend.
set -euo pipefail

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v locale-gen >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql locales
fi

if ! locale -a | grep -qx 'fr_FR.utf8'; then
  echo 'fr_FR.UTF-8 UTF-8' >> /etc/locale.gen
  locale-gen
fi

read -r version cluster status < <(pg_lsclusters -h | awk 'NR == 1 { print $1, $2, $4 }')
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

as_postgres() { su postgres -c "psql -q -v ON_ERROR_STOP=1 -c \"$1\""; }
as_postgres "ALTER USER postgres PASSWORD 'backend'"
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'backend'\"" | grep -q 1 \
  || su postgres -c "createdb backend"
as_postgres "ALTER DATABASE backend SET lc_messages TO 'fr_FR.UTF-8'"
