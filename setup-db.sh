#!/usr/bin/env bash
# Installs Debian's MariaDB when it is missing, starts it when it is not running, and creates the
# database, its user and the schema that the tests and the example use. A second run changes nothing.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadb-admin >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start || (mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS pelnorex;
CREATE USER IF NOT EXISTS 'pelnorex'@'localhost' IDENTIFIED BY 'pelnorex';
CREATE USER IF NOT EXISTS 'pelnorex'@'127.0.0.1' IDENTIFIED BY 'pelnorex';
GRANT ALL ON pelnorex.* TO 'pelnorex'@'localhost', 'pelnorex'@'127.0.0.1';
SQL
mariadb pelnorex < src/main/sql/securityfx.sql
